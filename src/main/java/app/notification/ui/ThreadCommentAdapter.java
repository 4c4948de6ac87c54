/*
 * Adapter for a pinned-section list that mixes headers, a notice and its comments, and chooses
 * each row's layout from the runtime class of the ListItem. getView sends headers to bindHeader, a
 * NotificationItem to bindPost through its Notice, and a CommentItem to either a deleted
 * placeholder or bindPost through its Comment. bindPost renders both notices and comments,
 * switching layout and controls on isNotice. Delete and open gestures reach an optional
 * ThreadListener through private notify helpers. The caller must set currentUserId for the
 * ownership checks that reveal delete buttons.
 */
package app.notification.ui;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.halfbit.pinnedsection.PinnedSectionListView;

import app.core.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import jp.co.akademia.missionjapanese.R;

import notification.Comment;
import notification.FeedItem;
import notification.Notice;
import notification.ListItem;
import notification.CommentItem;
import notification.HeaderItem;
import notification.NotificationItem;

public class ThreadCommentAdapter extends ArrayAdapter<ListItem>
        implements PinnedSectionListView.PinnedSectionListAdapter {
    private static final String TAG = ThreadCommentAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private ThreadListener listener;
    /**
     * Compared through isPostedBy to decide whether delete buttons appear. As an int field it
     * stays 0 until the caller assigns it.
     */
    public int currentUserId;

    public ThreadCommentAdapter(
            Activity context,
            ArrayList<ListItem> objects
        ) {
        // getView is overridden, so this resource is not used to build list rows.
        super(context, R.layout.notification_thread_comment, objects);

        this.inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        );
    }

    /**
     * Like the other notify helpers, this returns silently when no listener is set.
     */
    private void notifyCommentDelete(Comment item) {
        if (listener == null) {
            return;
        }

        this.listener.onCommentDelete(item);
    }

    private void notifyNotificationDelete(Notice item) {
        if (listener == null) {
            return;
        }

        this.listener.onNotificationDelete(item);
    }

    /**
     * Notices supply their display message and subtitle through Notice-specific getters; other
     * FeedItems use the generic getMessage and getTitle.
     */
    private String getBodyText(FeedItem item) {
        if (item instanceof Notice) {
            Notice notice = (Notice) item;

            return notice.getDisplayMessage(getContext());
        } else {
            return item.getMessage(getContext());
        }
    }

    private String getTitleText(FeedItem item) {
        if (item instanceof Notice) {
            Notice notice = (Notice) item;

            return notice.getSubtitle(getContext());
        } else {
            return item.getTitle(getContext());
        }
    }

    private View bindItem(View contentView, final CommentItem item) {
        // A deleted comment gets a fixed placeholder layout with nothing bound; any other comment
        // is rendered like a post.
        if (item.getComment().isDeleted()) {
            return this.inflateDeletedComment(contentView, item);
        } else {
            return this.bindPost(contentView, item.getComment());
        }
    }

    private View bindPost(View contentView, final FeedItem item) {
        View content = contentView;
        // Computed once, this flag chooses the layout and masking, and decides whether the delete,
        // link and members controls apply.
        final boolean isNotice = item instanceof Notice;

        // Inflation happens only when no view is passed in. getView always passes null, so every
        // call builds a fresh view, and a notice layout is never reused for a comment.
        if (content == null) {
            content = inflater.inflate(
                isNotice
                    ? R.layout.notification_thread_notification
                    : R.layout.notification_thread_comment,
                null
            );
        }

        View maskingView = content.findViewById(R.id.masking_view);
        TextView titleText = (TextView) content.findViewById(R.id.title_text);
        ImageView iconImage = (ImageView) content.findViewById(R.id.icon_image);
        TextView datetimeText = (TextView) content.findViewById(R.id.post_datetime_text);
        TextView posterText = (TextView) content.findViewById(R.id.poster_text);
        TextView messageText = (TextView) content.findViewById(R.id.message_text);
        TextView membersText = (TextView) content.findViewById(R.id.members_text);
        ImageButton deleteButton = (ImageButton) content.findViewById(R.id.delete_button);
        ImageButton linkButton = (ImageButton) content.findViewById(R.id.link_button);

        // The masking view is visible over notices and INVISIBLE over comments, where it still
        // takes up space.
        if (isNotice) {
            maskingView.setVisibility(View.VISIBLE);
        } else {
            maskingView.setVisibility(View.INVISIBLE);
        }

        item.loadIcon(getContext(), iconImage);

        String title = this.getTitleText(item);

        // A null or empty title hides the view entirely; otherwise leading and trailing whitespace
        // is trimmed.
        if (TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title.trim());
        }

        datetimeText.setText(formatTimestamp(item.getCreatedAt()));
        // LinkMovementMethod is needed for the ClickableSpan from formatTimestamp to receive taps.
        datetimeText.setMovementMethod(LinkMovementMethod.getInstance());

        // With no poster the line is hidden; otherwise it shows the poster's name through the
        // notification_thread_posted_by format string.
        if (item.getPoster() == null) {
            posterText.setVisibility(View.GONE);
        } else {
            posterText.setText(
                    this.getContext().getResources().getString(
                            R.string.notification_thread_posted_by,
                            item.getPoster().getName()
                    )
            );
            posterText.setVisibility(View.VISIBLE);
        }

        messageText.setText(this.getBodyText(item).trim());

        // Delete is offered only on comments posted by currentUserId. The cast below holds because
        // the only non-notice caller, bindItem, passes item.getComment().
        if (isNotice || !item.isPostedBy(currentUserId)) {
            deleteButton.setVisibility(View.GONE);
        } else {
            final Comment comment = (Comment) item;

            deleteButton.setVisibility(View.VISIBLE);
            // A short tap only shows a toast asking for a long press. The delete request is sent
            // on long click, which returns true to consume the gesture.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(
                        getContext(),
                        R.string.notification_thread_delete_comment_long_press,
                        Toast.LENGTH_SHORT
                    ).show();
                }
            });

            deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    notifyCommentDelete(comment);
                    return true;
                }
            });
        }

        // The null checks let this code run with layouts that have no link button or members view.
        if (linkButton != null) {
            // An openable notice shows the button with a launch icon when isForSelectedApp holds
            // and a warning icon otherwise; tapping it reports onNotificationOpened.
            if (!isNotice) {
                linkButton.setVisibility(View.GONE);
            } else {
                final Notice notice = (Notice) item;

                if (notice.isOpenable()) {
                    linkButton.setVisibility(View.VISIBLE);

                    if (notice.isForSelectedApp()) {
                        linkButton.setImageResource(R.drawable.baseline_launch_black_36);
                    } else {
                        linkButton.setImageResource(R.drawable.baseline_warning_black_36);
                    }

                    linkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "link button clicked!");
                            notifyOpen(notice);
                        }
                    });
                } else {
                    linkButton.setVisibility(View.GONE);
                }
            }
        }

        if (membersText != null) {
            if (!isNotice) {
                membersText.setVisibility(View.GONE);
            } else {
                final Notice notice = (Notice) item;
                // Member details are bound and shown only for private notices.
                if (notice.isPrivate()) {
                    membersText.setVisibility(View.VISIBLE);
                    notice.bindDetail(getContext(), membersText);
                } else {
                    membersText.setVisibility(View.GONE);
                }
            }
        }

        // Binds the notice's link button again with the same visible result as above, and also
        // clears its click handler when the notice is not openable.
        if (isNotice && linkButton != null) {
            final Notice notice = (Notice) item;

            if (notice.isOpenable()) {
                linkButton.setVisibility(View.VISIBLE);

                if (notice.isForSelectedApp()) {
                    linkButton.setImageResource(R.drawable.baseline_launch_black_36);
                } else {
                    linkButton.setImageResource(R.drawable.baseline_warning_black_36);
                }

                linkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "link button clicked!");
                        notifyOpen(notice);
                    }
                });
            } else {
                linkButton.setVisibility(View.GONE);
                linkButton.setOnClickListener(null);
            }
        }

        return content;
    }

    private View bindCommentHeader(View contentView, HeaderItem headerItem) {
        View content = contentView;

        if (content == null) {
            content = inflater.inflate(R.layout.notification_thread_header_for_comments, null);
        }

        // Only the header's title is bound in this layout.
        TextView commentCountText = (TextView) content.findViewById(R.id.title_text);
        commentCountText.setText(headerItem.getTitle());

        return content;
    }

    private View inflateDeletedComment(View contentView, CommentItem item) {
        View content = contentView;

        if (content == null) {
            content = inflater.inflate(R.layout.notification_thread_deleted_comment, null);
        }

        return content;
    }

    private View bindHeader(View contentView, HeaderItem headerItem) {
        // Expanded headers use the plain comments header; all other headers become a section
        // header with a subtitle and a delete button.
        if (headerItem.isExpanded()) {
            return bindCommentHeader(contentView, headerItem);
        } else {
            return this.bindSectionHeader(contentView, headerItem);
        }
    }

    private View bindSectionHeader(View contentView, HeaderItem headerItem) {
        View content = contentView;

        if (content == null) {
            content = inflater.inflate(R.layout.notification_thread_header, null);
        }

        // The notice may be null, so both the click handler and the visibility check guard against
        // it, and in that case the button stays hidden.
        final Notice notice = headerItem.getNotice();
        TextView title = (TextView) content.findViewById(R.id.title_text);
        TextView subtitle = (TextView) content.findViewById(R.id.subtitle_text);
        Button delete = (Button) content.findViewById(R.id.delete_button);

        title.setText(headerItem.getTitle());

        if (TextUtils.isEmpty(headerItem.getSubtitle())) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(headerItem.getSubtitle());
        }

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "delete button is clicked");
                if (notice != null) {
                    notifyNotificationDelete(notice);
                }
            }
        });

        // The button is hidden first and shown only when the header's notice was posted by
        // currentUserId.
        delete.setVisibility(View.GONE);

        if (notice != null && notice.isPostedBy(currentUserId)) {
            delete.setVisibility(View.VISIBLE);
        }

        return content;
    }

    private View bindContent(View contentView, NotificationItem contentItem) {
        return this.bindPost(contentView, contentItem.getNotice());
    }

    /**
     * Builds text holding only the relative distance from now, made into one clickable span;
     * tapping it shows a toast with the full local date-time.
     */
    private SpannableStringBuilder formatTimestamp(Date date) {
        final String dateString = AppUtils.formatLocalDateTime(date);
        String distanceText = AppUtils.describeDaysFromNow(getContext(), date);
        SpannableStringBuilder sb = new SpannableStringBuilder();

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d(TAG, "click timestamp distance text");
                Toast.makeText(
                    getContext(),
                    dateString,
                    Toast.LENGTH_SHORT
                ).show();
            }
        };

        sb.append(distanceText);
        // The span covers exactly the appended text, from 0 to its length.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is later inserted at either
        // edge.
        sb.setSpan(
            clickableSpan,
            0,
            distanceText.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return sb;
    }

    private void notifyOpen(Notice item) {
        if (listener == null) {
            return;
        }

        this.listener.onNotificationOpened(item);
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // View types are ListItem.ItemType ordinals, so only rows whose type equals the Header
        // ordinal are pinned.
        return viewType == ListItem.ItemType.Header.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the item's ItemType ordinal, which always falls between 0 and getViewTypeCount()
        // minus one.
        return getItem(position).getType().ordinal();
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // Ignores the recycled contentView and builds a new view for every row. An unknown item
        // class is logged, and the unchanged contentView, which may be null, is returned.
        ListItem item = getItem(position);
        View content = contentView;

        if (item instanceof HeaderItem) {
            content = this.bindHeader(null, (HeaderItem) item);
        } else if (item instanceof NotificationItem) {
            content = this.bindContent(null, (NotificationItem) item);
        } else if (item instanceof CommentItem) {
            content = this.bindItem(null, (CommentItem) item);
        } else {
            Log.e(TAG, "Invalid List Item Instance: " + item.getClass().getName());
        }

        return content;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per ItemType constant, matching the ordinals that getItemViewType returns.
        return ListItem.ItemType.values().length;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable as a whole; users interact only through the buttons and spans
        // inside rows.
        return false;
    }

    /**
     * Replaces any previous listener; null turns every callback into a no-op.
     */
    public void setListener(ThreadListener listener) {
        this.listener = listener;
    }

    public interface ThreadListener {
        void onNotificationOpened(Notice item);
        void onCommentDelete(Comment item);
        void onNotificationDelete(Notice item);
    }
}
