/*
 * Wraps one server notice: its id, creation and read times, recipient user and optional target
 * apps, plus the typed Notification2 that Notification2.parse builds from the "request" object.
 * Most text, poster, comment-count and opening behaviour is handed to that notification, with
 * special cases for inquiries. The notice also holds per-screen state such as expansion and the
 * selected app id. NewestFirst orders notices by creation time, newest first, breaking ties by id.
 */
package notification;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

import exceptions.UnknownTypeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notice implements FeedItem {
    private Integer id;
    private Date createdAt;
    private Date readAt;
    private Notification2 notification;
    private List<TargetApp> targetApps;
    private User user;
    private boolean expanded = false;
    /**
     * Stays -1 until setSelectedAppId is called, and isForSelectedApp tests targeting against this
     * value.
     */
    private int selectedAppId = -1;

    public Notice(JSONObject obj) throws UnknownTypeException, JSONException, ParseException {
        this.id = obj.getInt("id");
        this.createdAt = AppUtils.parseDate(obj.getString("created_at"));
        // A missing or null read_at leaves readAt null, which isRead treats as unread.
        if (!obj.isNull("read_at")) {
            this.readAt = AppUtils.parseDate(obj.getString("read_at"));
        }
        this.notification = Notification2.parse(obj.getJSONObject("request"));
        this.user = new User(obj.getJSONObject("user"));

        // Without target_apps the list stays null, which isTargetedAt reads as targeting every
        // app.
        if (obj.has("target_apps")) {
            List<TargetApp> targetApps = new ArrayList<TargetApp>();
            JSONArray apps = obj.getJSONArray("target_apps");
            for (int i = 0; i < apps.length(); i++) {
                targetApps.add(new TargetApp(apps.getJSONObject(i)));
            }
            this.targetApps = targetApps;
        }
    }

    public void bindMessage(Context context, TextView messageView, boolean isTextForSummary) {
        String message;
        // Summary mode shows an inquiry's short preview instead of its full message; other types
        // use their normal message.
        if (isTextForSummary && this.notification instanceof InquiryNotification) {
            message = ((InquiryNotification) this.notification).getSummary();
        } else {
            message = notification.getMessage(context, user);
        }
        // In summary mode each run of newlines becomes one space, so "a\n\nb" shows as "a b" on
        // one line.
        messageView.setText(isTextForSummary
                ? message.replaceAll("[\n]+", " ")
                : message);
    }

    public void bindTitle(Context context, TextView titleView) {
        titleView.setText(notification.getTitle(context, user));
    }

    @Override
    public boolean isPostedBy(int userId) {
        // Compares against the notice's user, not the notification's poster.
        return this.user.id == userId;
    }

    @Override
    public User getPoster() {
        // For inquiry-comment notices, the poster shown is the poster of the original inquiry, not
        // of the wrapper.
        if (this.notification instanceof InquiryCommentedNotification) {
            InquiryCommentedNotification icn = (InquiryCommentedNotification) this.notification;
            return icn.inquiry.getPoster();
        }
        return this.notification.getPoster();
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getTitle(Context context) {
        return this.notification.getTitle(context, user);
    }

    @Override
    public String getMessage(Context context) {
        return this.notification.getMessage(context, user);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Notice)) {
            return false;
        }
        Notice other = (Notice) o;
        // Identity is the notice id alone, which matches hashCode.
        return this.id.equals(other.id);
    }

    @Override
    public void loadIcon(Context context, ImageView imageView) {
        int icon = R.drawable.baseline_info_24;
        // Forum invitations, chat-room invitations and both inquiry types get their own icons;
        // every other type keeps the info icon.
        if (this.notification instanceof ForumInvitedNotification) {
            icon = R.drawable.baseline_forum_24;
        } else if (this.notification instanceof ChatRoomInvitationNotification) {
            icon = R.drawable.baseline_headset_mic_24;
        } else if (this.notification instanceof InquiryNotification || this.notification instanceof InquiryCommentedNotification) {
            icon = R.drawable.baseline_contact_mail_24;
        }
        imageView.setImageResource(icon);
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    public boolean isTargetedAt(int appId) {
        if (this.targetApps == null) {
            return true;
        }

        // A list that is present but lacks the app id excludes the notice, so an empty list
        // matches no app.
        for (TargetApp targetApp : this.targetApps) {
            if (targetApp.getId() == appId) {
                return true;
            }
        }

        return false;
    }

    public boolean isForSelectedApp() {
        return isTargetedAt(getSelectedAppId());
    }

    public void collapse() {
        this.expanded = false;
    }

    public void expand() {
        this.expanded = true;
    }

    public int getCommentsCount() {
        return this.notification.getCommentsCount();
    }

    public int getSelectedAppId() {
        return selectedAppId;
    }

    public Integer getId() {
        return this.id;
    }

    public String getDisplayMessage(Context context) {
        // Inquiry-comment notices show the original inquiry's text instead of the new-comment
        // count message.
        if (this.notification instanceof InquiryCommentedNotification) {
            return ((InquiryCommentedNotification) this.notification).getInquiryMessage(context, user);
        }
        return getMessage(context);
    }

    public Notification2 getNotification() {
        return this.notification;
    }

    public List<TargetApp> getTargetApps() {
        return this.targetApps;
    }

    public String getSubtitle(Context context) {
        if (this.notification instanceof InquiryNotification) {
            // Returns the raw subject, which is null when the inquiry had none.
            return ((InquiryNotification) this.notification).subject;
        }
        if (this.notification instanceof InquiryCommentedNotification) {
            return ((InquiryCommentedNotification) this.notification).getInquiryTitle(context, user);
        }
        return getTitle(context);
    }

    public boolean isOpenable() {
        return this.notification.isOpenable();
    }

    public void incrementCommentsCount() {
        // Changes the count on the shared notification, so getCommentsCount reflects it at once.
        this.notification.incrementCommentsCount();
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public boolean isPrivate() {
        return this.notification.isPrivate();
    }

    public boolean isRead() {
        return this.readAt != null;
    }

    public void setSelectedAppId(int selectedAppId) {
        this.selectedAppId = selectedAppId;
    }

    public void bindDetail(Context context, TextView detailView) {
        this.notification.bindDetail(context, detailView);
    }

    static public class NewestFirst implements Comparator<Notice> {
        @Override
        public int compare(Notice a, Notice b) {
            if (a.createdAt.getTime() == b.createdAt.getTime()) {
                // Equal times fall back to descending id, so id 9 sorts before id 4.
                return b.id.compareTo(a.id);
            }
            // With distinct times, a created at 2000 ms and b at 1000 ms returns -1, putting a
            // first.
            return (a.createdAt.getTime() >= b.createdAt.getTime() ? -1 : 1);
        }
    }
}
