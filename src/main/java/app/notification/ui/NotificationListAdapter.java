/*
 * List adapter that shows each Notice as a row and passes row taps to one optional
 * NotificationListener. getView binds the date, comment count, icon, text and background from the
 * Notice. It then attaches click handlers that call private notify helpers, and each helper does
 * nothing until setListener supplies a listener. Tapping the info area reports an open only for
 * unread notices, refreshes the list and then reports a dismiss.
 */
package app.notification.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppUtils;

import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

import notification.Notice;

public class NotificationListAdapter extends ArrayAdapter<Notice> {
    private static final String TAG = NotificationListAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    /**
     * Stays null until setListener is called; while it is null, every row tap is ignored.
     */
    private NotificationListener listener;

    public NotificationListAdapter(Activity context, int resource, ArrayList<Notice> objects) {
        super(context, resource, objects);

        // Fetched once here and reused for every row that getView has to inflate.
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
    }

    private void notifyDelete(Notice item) {
        if (listener != null) {
            listener.onItemDeleted(item);
        }
    }

    private void notifyOpen(Notice item) {
        if (listener != null) {
            listener.onItemOpened(item);
        }
    }

    private void notifyLink(Notice item) {
        if (listener != null) {
            listener.onLinkClicked(item);
        }
    }

    private void notifyDismiss(Notice item) {
        if (listener != null) {
            listener.onItemDismissed(item);
        }
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        View content = contentView;
        final Notice item = getItem(position);

        // Recycled rows are reused as they are, so each widget state below is set on both branches
        // to avoid keeping values from a previous Notice.
        if (content == null) {
            // Inflated without a parent, so the layout parameters on the XML root are not applied.
            content = inflater.inflate(R.layout.notification_list_item, null);
        }

        // Sets the Notice id as the row's tag, replacing the old tag whenever a recycled row is
        // rebound.
        content.setTag(item.getId());

        ImageView iconImage = (ImageView) content.findViewById(R.id.iconImage);
        LinearLayout infoContainer = (LinearLayout) content.findViewById(R.id.infoContainer);
        TextView datetimeText = (TextView) content.findViewById(R.id.datetimeText);
        TextView commentsText = (TextView) content.findViewById(R.id.commentsText);
        TextView titleText = (TextView) content.findViewById(R.id.titleText);
        TextView messageText = (TextView) content.findViewById(R.id.messageText);
        TextView membersText = (TextView) content.findViewById(R.id.membersText);
        LinearLayout actionsBlock = (LinearLayout) content.findViewById(R.id.actionsBlock);
        ImageButton linkButton = (ImageButton) content.findViewById(R.id.linkButton);
        ImageButton deleteButton = (ImageButton) content.findViewById(R.id.deleteButton);

        View.OnClickListener infoClickListener = null;
        View.OnClickListener actionClickListener = null;

        String createdAtString = AppUtils.formatLocalDateTime(item.getCreatedAt());
        datetimeText.setText(createdAtString);

        // With 3 comments, the text is " , " followed by the notification_thread_comments string
        // formatted with 3, shown after the date. With zero comments the view is set to GONE, so
        // no separator appears.
        if (item.getCommentsCount() > 0) {
            commentsText.setText(
                " , " + getContext().getString(
                    R.string.notification_thread_comments,
                    item.getCommentsCount()
                )
            );
            commentsText.setVisibility(View.VISIBLE);
        } else {
            commentsText.setVisibility(View.GONE);
        }

        item.loadIcon(getContext(), iconImage);
        item.bindTitle(getContext(), titleText);
        item.bindMessage(getContext(), messageText, true);
        // Caps the message preview at two lines, however long the bound text is.
        messageText.setMaxLines(2);
        item.bindDetail(getContext(), membersText);

        infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An open is reported only for unread notices, so tapping a read notice only
                // refreshes the list and reports a dismiss.
                if (!item.isRead()) {
                    notifyOpen(item);
                }

                // Rebinds the visible rows so read state and background are recomputed from each
                // Notice; the dismiss is reported after this refresh.
                notifyDataSetChanged();
                notifyDismiss(item);
            }
        };

        // An empty click handler makes the actions block clickable, so it absorbs taps; the block
        // is then hidden with GONE.
        actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 何もしない
            }
        };

        actionsBlock.setOnClickListener(actionClickListener);
        actionsBlock.setVisibility(View.GONE);
        infoContainer.setOnClickListener(infoClickListener);

        // Read notices get a very light grey background; unread notices get white.
        content.setBackgroundResource(item.isRead()? R.color.very_light_grey : R.color.white);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click delete button");
                notifyDelete(item);
            }
        });

        // Only openable notices show the link button. Its icon is a launch arrow when
        // isForSelectedApp is true and a warning sign otherwise, and both report onLinkClicked.
        if (item.isOpenable()) {
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setImageResource(
                    item.isForSelectedApp()
                        ? R.drawable.baseline_launch_black_36
                        : R.drawable.baseline_warning_black_36
            );
            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "link button clicked!");
                    notifyLink(item);
                }
            });
        } else {
            linkButton.setVisibility(View.GONE);
            // The handler is cleared so that a recycled row cannot keep the link handler of a
            // previous openable notice.
            linkButton.setOnClickListener(null);
        }

        return content;
    }

    /**
     * Replaces any previous listener; passing null turns off all callbacks.
     */
    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    public interface NotificationListener {
        void onItemOpened(Notice item);
        void onItemDeleted(Notice item);
        void onItemDismissed(Notice item);
        void onLinkClicked(Notice item);
    }
}
