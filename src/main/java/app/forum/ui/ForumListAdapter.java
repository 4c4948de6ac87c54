/*
 * Binds each ForumTopic in a list to a row from forum_list_item. Each row shows when and by whom
 * the topic was posted, the resource it belongs to, its title, its message and its comment count.
 * Optional parts are shown or hidden per topic: the closed mark, the latest comment and the member
 * list of a private topic. The list reuses rows it hands back, so every optional widget has its
 * visibility set in both branches, and no earlier topic's state can leak into a recycled row.
 */
package app.forum.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.core.AppUtils;
import app.forum.ForumTopic;
import app.forum.PostComment;

import java.util.ArrayList;

import jp.co.akademia.missionjapanese.R;

/**
 * The list passed to the constructor is what getItem reads by position, so changes to it show
 * after the adapter is notified.
 */
public class ForumListAdapter extends ArrayAdapter<ForumTopic> {
    private static final String TAG = ForumListAdapter.class.getSimpleName();

    /**
     * Obtained once from the activity and used only when the list offers no row to reuse.
     */
    private LayoutInflater inflater;
    private ItemClickListener listener;

    public interface ItemClickListener {
    }

    public ForumListAdapter(Activity activity, ArrayList<ForumTopic> topics) {
        super(activity, R.layout.forum_list_item, topics);

        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetches the topic at this position from the backing list.
        final ForumTopic topic = getItem(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.forum_list_item, null);
        }

        Log.d(TAG, "show item @ id: " + topic.getId().toString()
                + ", title: " + topic.getTitle()
                + ", post at: " + topic.getCreatedTime().toString());

        // Stores the topic id as the row's tag, replacing any tag left by the topic a reused row
        // showed before.
        view.setTag(topic.getId());

        TextView postInfoText = (TextView) view.findViewById(R.id.post_info_text);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        TextView messageText = (TextView) view.findViewById(R.id.message_text);
        TextView closedMarkText = (TextView) view.findViewById(R.id.closed_mark_text);
        TextView commentsText = (TextView) view.findViewById(R.id.comments_text);
        TextView latestCommentLabel = (TextView) view.findViewById(R.id.latest_comment_label);
        TextView latestCommentText = (TextView) view.findViewById(R.id.latest_comment_text);
        TextView membersText = (TextView) view.findViewById(R.id.members_text);

        // Built in two steps, so the text reads as the formatted created date, "by" and the
        // poster's display name, then "on" and the resource name.
        String postInfoMsg = String.format("%s by %s",
                AppUtils.formatLocalDateTime(topic.getCreatedTime()),
                topic.getPoster().getDisplayName());
        postInfoText.setText(String.format("%s on %s",
                postInfoMsg, topic.getResource().getName()));
        titleText.setText(topic.getTitle());
        messageText.setText(topic.getMessage());
        // The count is an object converted with toString, not a primitive passed to setText.
        commentsText.setText(topic.getCommentsCount().toString());

        if (topic.isClosed()) {
            closedMarkText.setVisibility(View.VISIBLE);
        } else {
            closedMarkText.setVisibility(View.GONE);
        }

        PostComment latestComment = topic.getLatestComment();
        // Without a latest comment, both label and text are hidden. With one, the text shows a
        // days-from-now phrase and the commenter's name.
        if(null != latestComment) {
            latestCommentLabel.setVisibility(View.VISIBLE);
            latestCommentText.setVisibility(View.VISIBLE);
            latestCommentText.setText(
                    String.format("%s by %s",
                            AppUtils.describeDaysFromNow(getContext(), latestComment.getCreatedTime()),
                            latestComment.getPoster().getDisplayName()));
        }
        else {
            latestCommentLabel.setVisibility(View.GONE);
            latestCommentText.setVisibility(View.GONE);
        }

        // Only private topics list members. The names are joined with commas and no spaces, then
        // placed into the forum_members string.
        if (topic.isPrivate()) {
            membersText.setVisibility(View.VISIBLE);
            String members = TextUtils.join(",", topic.getMemberNames());
            membersText.setText(getContext().getResources().getString(
                    R.string.forum_members, members));
        } else {
            membersText.setVisibility(View.GONE);
        }

        return view;
    }
}
