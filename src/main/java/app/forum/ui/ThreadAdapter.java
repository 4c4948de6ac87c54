/*
 * Turns a thread's ListItems into rows of a PinnedSectionListView: a header, the topic itself and
 * its comments. Header rows stay pinned while the list scrolls. getView picks a binder by item
 * class, and comments split further into system, deleted and user rows. The topic and user
 * comments share one post layout. Close, reopen and delete taps in the rows go through static
 * helpers to the notify methods, which forward them to the listener, or drop them when none is
 * set. The public userId decides which rows offer these controls, so it should be set before rows
 * are bound.
 */
package app.forum.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import android.widget.TextView;
import android.widget.Toast;

import de.halfbit.pinnedsection.PinnedSectionListView;

import app.core.AppUtils;
import app.forum.CommentItem;
import app.forum.ForumItem;
import app.forum.ForumTopic;
import app.forum.HeaderItem;
import app.forum.ListItem;
import app.forum.PostComment;
import app.forum.TopicItem;

import java.util.ArrayList;
import java.util.Date;

import jp.co.akademia.missionjapanese.R;

/**
 * Adapter for Forum Thread
 * Display the header, the topic item and its comments
 */
public class ThreadAdapter extends ArrayAdapter<ListItem> implements PinnedSectionListView.PinnedSectionListAdapter {
    private static final String TAG = ThreadAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    /**
     * Compared through isPostedBy to decide whether the header shows delete and close or reopen,
     * and whether a comment shows its delete button.
     */
    public int userId;
    /**
     * Stays null until setListener is called, and each notify method returns early in that case.
     */
    private ThreadActionListener listener;

    /**
     * The adapter only reports these actions. It never changes its own items, so any update to the
     * list is left to the receiver.
     */
    public interface ThreadActionListener {
        void onThreadClose(ForumTopic topic);

        void onThreadReopen(ForumTopic topic);

        void onThreadDelete(ForumTopic topic);

        void onCommentDelete(PostComment comment);
    }

    public ThreadAdapter(Activity activity, ArrayList<ListItem> items) {
        super(activity, R.layout.forum_thread_user_comment, items);

        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each notify method silently ignores the event when no listener is registered.
     */
    private void notifyCommentDeleted(PostComment comment) {
        if (listener == null) {
            return;
        }
        listener.onCommentDelete(comment);
    }

    private void notifyThreadClosed(ForumTopic thread) {
        if (listener == null) {
            return;
        }
        listener.onThreadClose(thread);
    }

    private void notifyThreadReopened(ForumTopic thread) {
        if (listener == null) {
            return;
        }
        listener.onThreadReopen(thread);
    }

    private void notifyThreadDeleted(ForumTopic thread) {
        if (listener == null) {
            return;
        }
        listener.onThreadDelete(thread);
    }

    @Override
    public boolean isEnabled(int position) {
        // no row is selectable
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per ItemType constant, so the ordinal returned by getItemViewType always
        // lies between zero and the count minus one, as the list requires.
        return ListItem.ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only header rows are pinned to the top while scrolling. Topic and comment rows scroll
        // normally.
        return viewType == ListItem.ItemType.Header.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItem item = getItem(position);
        View view = convertView;
        // Each binder gets null as the row, so a fresh view of the item's own layout is inflated
        // on every call. An item of any other class is logged and the given convertView is
        // returned unchanged, which may be null.
        if (item instanceof HeaderItem) {
            view = bindHeaderRow(null, (HeaderItem) item);
        } else if (item instanceof TopicItem) {
            view = bindItemRow(null, (TopicItem) item);
        } else if (item instanceof CommentItem) {
            view = bindCommentRow(null, (CommentItem) item);
        } else {
            Log.e(TAG, "Invalid List Item Instance: " + item.getClass().getName());
        }

        return view;
    }

    /**
     * Bind data to the Item View
     *
     * @param row  pass null to get a new widget instance
     * @param item the ListItem bind from
     * @return the view with the data bind
     */
    private View bindItemRow(View row, final TopicItem item) {
        final ForumTopic topic = item.getTopic();
        return bindPostRow(row, topic);
    }

    /**
     * Bind data to the Comment View
     *
     * @param row  pass null to get a new widget instance
     * @param item the ListItem bind from
     * @return the view with the data bind
     */
    private View bindCommentRow(View row, final CommentItem item) {
        // The status-change check runs first, so a status-change comment that is also marked
        // deleted still shows as a system row.
        if (item.getComment().isStatusChange()) {
            return bindSystemCommentView(row, item);
        } else if (item.getComment().isDeleted()) {
            return createDeletedCommentView(row, item);
        } else {
            return bindUserCommentView(row, item);
        }
    }

    /**
     * Shows only the deleted-comment placeholder layout. Nothing from the comment is bound.
     */
    private View createDeletedCommentView(View row, final CommentItem item) {
        View view = row;
        if (view == null) {
            view = inflater.inflate(R.layout.forum_thread_deleted_comment, null);
        }

        return view;
    }

    /**
     * Bind data to the user comment View
     *
     * @param row  pass null to get a new widget instance
     * @param item the ListItem bind from
     * @return the view with the data bind
     */
    private View bindUserCommentView(View row, final CommentItem item) {
        return bindPostRow(row, item.getComment());
    }

    /**
     * Bind data to a system comment View
     *
     * @param row  pass null to get a new widget instance
     * @param item the ListItem bind from
     * @return the view with the data bind
     */
    private View bindSystemCommentView(View row, final CommentItem item) {
        View view = row;
        if (view == null) {
            view = inflater.inflate(R.layout.forum_thread_system_comment, null);
        }

        TextView postDate = (TextView) view.findViewById(R.id.post_datetime_text);
        TextView poster = (TextView) view.findViewById(R.id.poster_text);

        PostComment comment = item.getComment();
        postDate.setText(buildTimestampText(comment.getCreatedTime()));
        // The link movement method is what lets the ClickableSpan in the timestamp receive taps.
        postDate.setMovementMethod(LinkMovementMethod.getInstance());

        // Zero means the comment is neither a closing nor a reopening one, and the poster text
        // keeps whatever the layout holds.
        int msgResId = 0;

        if (comment.isClosingComment()) {
            msgResId = R.string.forum_thread_closed_by;
        } else if (comment.isReopeningComment()) {
            msgResId = R.string.forum_thread_reopened_by;
        }
        if (msgResId != 0) {
            poster.setText(getContext().getResources().getString(
                    msgResId, comment.getPoster().getDisplayName()));
        }

        return view;
    }

    /**
     * Binds the pinned header: the display title, an optional subtitle hidden when empty, the
     * closed mark, and owner-only controls wired to this header's topic.
     */
    private View bindHeaderRow(View row, HeaderItem item) {
        View view = row;
        if (view == null) {
            view = inflater.inflate(R.layout.forum_thread_header, null);
        }

        final ForumTopic topic = item.getTopic();

        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        TextView subtitleText = (TextView) view.findViewById(R.id.subtitle_text);
        final TextView closedMarkText = (TextView) view.findViewById(R.id.closed_mark_text);
        final Button reopenButton = (Button) view.findViewById(R.id.reopen_button);
        final Button closeButton = (Button) view.findViewById(R.id.close_button);
        final Button deleteButton = (Button) view.findViewById(R.id.delete_button);

        titleText.setText(item.getDisplayTitle());
        if (TextUtils.isEmpty(item.getSubtitle())) {
            subtitleText.setVisibility(View.GONE);
        } else {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText(item.getSubtitle());
        }
        if (topic.isClosed()) {
            closedMarkText.setVisibility(View.VISIBLE);
        } else {
            closedMarkText.setVisibility(View.GONE);
        }
        // Each listener captures the topic bound here, so a tap reports the thread this header was
        // built for.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "delete button is clicked");
                onDeleteThreadClicked(ThreadAdapter.this, topic);

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "close button is clicked");
                onCloseClicked(ThreadAdapter.this, topic);
            }
        });

        reopenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "reopen button is clicked");
                onReopenClicked(ThreadAdapter.this, topic);
            }
        });

        // All three buttons are hidden first, and then only the poster sees delete plus one
        // toggle. For example, the owner of a closed thread sees delete and reopen, the owner of
        // an open thread sees delete and close, and any other user sees none.
        deleteButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        reopenButton.setVisibility(View.GONE);

        if (topic.isPostedBy(userId)) {
            deleteButton.setVisibility(View.VISIBLE);
            if (topic.isClosed()) {
                reopenButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Static entry points from the row click listeners, each routing to the adapter's matching
     * notify method.
     */
    static void onDeleteThreadClicked(final ThreadAdapter adapter, final ForumTopic thread) {
        adapter.notifyThreadDeleted(thread);
    }


    static void onCloseClicked(final ThreadAdapter adapter, final ForumTopic thread) {
        adapter.notifyThreadClosed(thread);
    }

    static void onReopenClicked(final ThreadAdapter adapter, final ForumTopic thread) {
        adapter.notifyThreadReopened(thread);
    }

    static void onDeleteCommentClicked(final ThreadAdapter adapter, final PostComment comment) {
        adapter.notifyCommentDeleted(comment);
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * The row shows the relative days-from-now text, and tapping it pops a short toast with the
     * full local date and time. The span covers the whole relative text.
     */
    private SpannableStringBuilder buildTimestampText(Date date) {
        final String fullDate = AppUtils.formatLocalDateTime(date);
        String delta = AppUtils.describeDaysFromNow(getContext(), date);
        SpannableStringBuilder fmtText = new SpannableStringBuilder();

        ClickableSpan clz = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.d(TAG, "click timestamp distance text");
                Toast.makeText(getContext(), fullDate, Toast.LENGTH_SHORT).show();
            }
        };
        fmtText.append(delta);
        fmtText.setSpan(clz, 0, delta.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return fmtText;
    }

    /**
     * Binds both the main topic and user comments into forum_thread_user_comment. Whether the post
     * is a ForumTopic decides the masking view, the delete button and the member list.
     */
    private View bindPostRow(View row, ForumItem post) {
        View view = row;
        if (view == null) {
            view = inflater.inflate(R.layout.forum_thread_user_comment, null);
        }

        boolean isMainTopic = post instanceof ForumTopic;

        View maskingView = view.findViewById(R.id.masking_view);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        TextView postDate = (TextView) view.findViewById(R.id.post_datetime_text);
        TextView poster = (TextView) view.findViewById(R.id.poster_text);
        TextView message = (TextView) view.findViewById(R.id.message_text);
        TextView membersText = (TextView) view.findViewById(R.id.members_text);
        final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_button);

        // INVISIBLE keeps the masking view's space in the layout for comments, while GONE would
        // remove it.
        if (isMainTopic) {
            maskingView.setVisibility(View.VISIBLE);
        } else {
            maskingView.setVisibility(View.INVISIBLE);
        }

        // An empty or null title hides the title view. Otherwise the trimmed title is shown.
        if (TextUtils.isEmpty(post.getTitle())) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(post.getTitle().trim());
        }

        postDate.setText(buildTimestampText(post.getCreatedAt()));
        postDate.setMovementMethod(LinkMovementMethod.getInstance());
        poster.setText(getContext().getResources().getString(
                R.string.forum_thread_posted_by, post.getPoster().getDisplayName()));
        message.setText(post.getMessage().trim());
        // Callers in this class pass either a ForumTopic or a PostComment, so a non-topic post can
        // be cast to PostComment. Only comments by the current user get a delete button.
        if (!isMainTopic && post.isPostedBy(userId)) {
            final PostComment comment = (PostComment) post;
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A single tap only shows a hint toast. Deletion needs a long press.
                    Toast.makeText(getContext(), R.string.forum_thread_delete_comment_long_press,
                            Toast.LENGTH_SHORT).show();
                }
            });
            deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onDeleteCommentClicked(ThreadAdapter.this, comment);
                    // Returning true consumes the long press, so the single-tap hint is not shown
                    // as well.
                    return true;
                }
            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // Member names appear only on the main topic of a private thread, joined with commas into
        // the forum_members string. Comments always hide the member list.
        if (isMainTopic) {
            final ForumTopic topic = (ForumTopic) post;
            if (topic.isPrivate()) {
                membersText.setVisibility(View.VISIBLE);
                String members = TextUtils.join(",", topic.getMemberNames());
                membersText.setText(getContext().getResources().getString(
                        R.string.forum_members, members));
            } else {
                membersText.setVisibility(View.GONE);
            }
        } else {
            membersText.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Replaces any earlier listener. Passing null turns off all action callbacks.
     */
    public void setListener(ThreadActionListener listener) {
        this.listener = listener;
    }
}
