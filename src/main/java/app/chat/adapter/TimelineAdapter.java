/*
 * Shows chat timeline items in a RecyclerView, choosing one of four layouts per item.
 * getItemViewType compares user ids to sort stackable items into the current user's talk or
 * another user's talk. It marks a welcome-message item as welcome talk and everything else as
 * system talk. onCreateViewHolder turns that code back into a TalkType and builds the matching
 * holder, and onBindViewHolder fills the holder according to its class. The TimelineListener
 * supplies members and settings, and it receives translation results and language changes from the
 * message and welcome holders.
 */
package app.chat.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.holder.BalloonViewHolder;
import app.chat.holder.ChatItemViewHolder;
import app.chat.holder.MessageViewHolder;
import app.chat.holder.TextMessageViewHolder;
import app.chat.holder.TranslatableMessageViewHolder;
import app.chat.holder.TranslationViewHolder;
import app.chat.timeline.SystemItem;
import app.chat.timeline.TimelineItem;
import app.chat.timeline.UserItem;
import app.chat.timeline.WelcomeMessageItem;
import member.Member;
import app.translate.Language;
import app.translate.TranslationResult;

import java.util.List;

import jp.co.akademia.missionjapanese.R;

/*
 * Adapter for the chat timeline; each talk type is shown with its own view holder.
 */
public class TimelineAdapter extends RecyclerView.Adapter<BalloonViewHolder> {

    /**
     * Answers members and settings while rows are bound, and receives translation results and
     * language changes from the holders.
     */
    public interface TimelineListener {
        Member findMember(String userId);
        int getAvatarSize();
        int getMaxItems();
        boolean canLoadMore();
        Language getLeftAction();
        Language getRightAction();
        void onReplyClicked(TimelineItem item, TranslationResult speech);
        void onItemActionClicked(Language language);
    }

    /**
     * The code is the view type that getItemViewType returns and onCreateViewHolder receives;
     * fromCode maps a code back to its constant.
     */
    public enum TalkType {
        MY_TALK(0),
        OTHERS_TALK(1),
        SYSTEM_TALK(2),
        WELCOME_TALK(3);

        private final int code;

        TalkType(int code) {
            this.code = code;
        }

        /**
         * Scans the four constants in order, so fromCode(2) returns SYSTEM_TALK; a code outside 0
         * to 3 throws.
         */
        public static TalkType fromCode(int code) {
            for (TalkType item : TalkType.values()) {
                if (item.getCode() == code) {
                    return item;
                }
            }
            throw new IllegalArgumentException("undefined : " + code);
        }

        public int getCode() {
            return code;
        }
    }

    private String currentUserId;
    private List<TimelineItem> items;
    private RecyclerView recyclerView;
    private TimelineListener listener;

    public TimelineAdapter(List<TimelineItem> items, TimelineListener listener) {
        this.items = items;
        this.listener = listener;
    }

    private TimelineItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public BalloonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BalloonViewHolder holder;
        // viewType always comes from getItemViewType, so it is one of the four codes. The default
        // branch also keeps holder definitely assigned for the compiler.
        switch (TalkType.fromCode(viewType)) {
            case MY_TALK: {
                holder = new TranslationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item_timeline_my_talk, parent, false));
                break;
            }
            case OTHERS_TALK: {
                holder = new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item_timeline_other_talk, parent, false));
                break;
            }
            case SYSTEM_TALK: {
                holder = new TextMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item_timeline_system_talk, parent, false));
                break;
            }
            case WELCOME_TALK: {
                holder = new TranslatableMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item_timeline_welcome_talk, parent, false));
                break;
            }

            default:
                throw new IllegalArgumentException("undefined : " + viewType);
        }
        return holder;
    }

    public void setCurrentUserId(String userId) {
        this.currentUserId = userId;
    }

    @Override
    public void onBindViewHolder(BalloonViewHolder holder, int position)
    {
        final TimelineItem item = getItem(position);

        // The cast below relies on every stackable item being a UserItem, which is the same
        // assumption getItemViewType makes.
        if (item.isStackable() && holder instanceof ChatItemViewHolder)
        {
            final UserItem userItem = (UserItem) item;
            final ChatItemViewHolder chatItemHolder = (ChatItemViewHolder) holder;

            // Whatever findMember returns, including null, is passed unchanged to bindItem.
            final Member member = listener.findMember(userItem.getUserId());

            if (holder instanceof MessageViewHolder) {
                final MessageViewHolder messageHolder = (MessageViewHolder) holder;
                // These fields are set again on every bind, so a recycled holder always carries
                // the listener's current values.
                messageHolder.roomId = listener.getAvatarSize();
                messageHolder.messageId = listener.getMaxItems();
                messageHolder.translateEnabled = listener.canLoadMore();
                messageHolder.defaultTo = listener.getLeftAction();
                messageHolder.preferredFrom = listener.getRightAction();
                // A new listener is made per bind and captures this position's item, so a
                // translation result is reported against the item the row now shows.
                messageHolder.setTranslationListener(new MessageViewHolder.TranslationListener() {
                    @Override
                    public void onResult(TranslationResult result) {
                        listener.onReplyClicked(item, result);
                    }
                    @Override
                    public void onLanguageChanged(Language language) {
                        listener.onItemActionClicked(language);
                    }
                });
            }

            chatItemHolder.bindItem(userItem, member);

        } else if (holder instanceof TextMessageViewHolder) {

            // The cast assumes that a row given a TextMessageViewHolder always holds a SystemItem.
            SystemItem systemItem = (SystemItem) item;
            TextMessageViewHolder textMessageViewHolder = (TextMessageViewHolder) holder;

            textMessageViewHolder.setItem(systemItem);

        } else if (holder instanceof TranslatableMessageViewHolder) {

            WelcomeMessageItem welcomeMessageItem = (WelcomeMessageItem) item;
            TranslatableMessageViewHolder translatableMessageViewHolder = (TranslatableMessageViewHolder) holder;

            // The welcome holder gets the same listener values, in the same order, as message
            // holders do.
            translatableMessageViewHolder.sourceLanguageId = listener.getAvatarSize();
            translatableMessageViewHolder.targetLanguageId = listener.getMaxItems();
            translatableMessageViewHolder.translatable = listener.canLoadMore();
            translatableMessageViewHolder.preferredTarget = listener.getLeftAction();
            translatableMessageViewHolder.preferredSource = listener.getRightAction();
            translatableMessageViewHolder.setListener(new TranslatableMessageViewHolder.TranslationListener() {
                @Override
                public void onTranslated(TranslationResult result) {
                    listener.onReplyClicked(item, result);
                }
                @Override
                public void onLanguageChanged(Language language) {
                    listener.onItemActionClicked(language);
                }
            });

            translatableMessageViewHolder.setItem(welcomeMessageItem);

        } else {
            // Any other pairing of item and holder throws instead of leaving the row unbound.
            throw new IllegalArgumentException("undefined");
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Non-stackable items fall back to system talk unless they are the welcome message.
        TalkType type = TalkType.SYSTEM_TALK;

        TimelineItem item = getItem(position);
        if (item.isStackable()) {
            UserItem userItem = (UserItem) item;
            // If both ids are "u1", the type is MY_TALK (code 0); a different id gives OTHERS_TALK
            // (code 1). Until setCurrentUserId is called, no talk counts as the user's own.
            type = userItem.getUserId().equals(currentUserId) ? TalkType.MY_TALK : TalkType.OTHERS_TALK;

        } else {
            if (item.getType() == TimelineItem.ItemType.SYSTEM_WELCOME_MESSAGE) {
                type = TalkType.WELCOME_TALK;
            }
        }
        return type.getCode();
    }
}
