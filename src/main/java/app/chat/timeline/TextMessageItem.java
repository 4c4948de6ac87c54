/*
 * Timeline entry for a user's text message that can request a translation of its text and keep
 * translation results per language. loadReactions starts a TranslationLoader whose callbacks
 * update the loading flag and then pass start, success and error on to whatever ReactionListener
 * is set when each callback runs. The loader callback stores no results; callers record them
 * through addReaction or setLatestResult. addReaction also marks the item as reacted when a result
 * has low concordance.
 */
package app.chat.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.translate.Language;
import app.translate.TranslationResult;
import app.translate.loader.TranslationLoader;

public class TextMessageItem extends UserItem {
    private static String TAG = "f";
    private boolean loading;
    /**
     * Receives translation progress for this item, always after the loading flag has been updated
     * for that event.
     */
    public interface ReactionListener {
        void onStart();
        void onSuccess(TranslationResult result);
        void onError(String message);
    }
    private ReactionListener listener;

    /**
     * This lets the anonymous callback read the current listener, so a listener that is replaced
     * or cleared after the request started gets the later events, or none.
     */
    static ReactionListener getListener(TextMessageItem item) {
        return item.listener;
    }

    private String text;
    private TranslationResult latestResult;
    /**
     * LinkedHashMap keeps languages in the order they were first added. Adding a language again
     * replaces its result but keeps its position.
     */
    private Map<Language, TranslationResult> reactions;
    private boolean reacted;
    private boolean pendingFetch;

    public TextMessageItem(Date date, String userId, String text, String name, String avatar) {
        super(ItemType.MESSAGE, date, userId, name, avatar);

        this.text = text;
        this.latestResult = null;
        this.reactions = new LinkedHashMap<Language, TranslationResult>();
        this.reacted = false;
        this.pendingFetch = false;
    }

    public boolean isSameItem(TimelineItem item) {
        if (!(item instanceof TextMessageItem)) {
            return false;
        }

        if (!super.isSameItem(item)) {
            return false;
        }

        TextMessageItem userItem = (TextMessageItem)item;

        // Items match only with the same user and the same text; two null texts count as equal.
        return TextUtils.equals(getText(), userItem.getText());
    }

    public String getText() {
        return text;
    }

    public Map<Language, TranslationResult> getReactions() {
        return reactions;
    }

    public TranslationResult getLatestResult() {
        return latestResult;
    }

    public boolean isPendingFetch() {
        return pendingFetch;
    }

    public boolean isReacted() {
        return reacted;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setPendingFetch(boolean pendingFetch) {
        this.pendingFetch = pendingFetch;
    }

    public void setListener(ReactionListener listener) {
        this.listener = listener;
    }

    public void setReacted(boolean reacted) {
        this.reacted = reacted;
    }

    /**
     * reacted only ever becomes true here, never false; setReacted is the way to clear it.
     */
    public void addReaction(Language language, TranslationResult result) {
        this.reactions.put(language, result);

        if (result.isLowConcordance()) {
            this.reacted = true;
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setLatestResult(TranslationResult result) {
        this.latestResult = result;
    }

    /**
     * Requests a translation with Language.AUTO as the target.
     */
    public void loadReactionsWithDefault(Context context, int appId, int roomId, Language sourceLanguage) {
        loadReactions(context, appId, roomId, sourceLanguage, Language.AUTO);
    }

    public void loadReactions(Context context, int appId, int roomId, Language sourceLanguage, Language targetLanguage) {
        Log.d(TAG, "app ID: " + String.valueOf(appId) + ", room ID: " + String.valueOf(roomId));

        // Non-positive ids skip the request silently, so no listener event fires.
        if (appId <= 0 || roomId <= 0) {
            return;
        }

        // Whitespace-only text also skips the request, and the trimmed text is what gets sent.
        String message = text.trim();

        if (TextUtils.isEmpty(message)) {
            return;
        }

        TranslationLoader translationLoader = new TranslationLoader(context, appId, roomId);
        translationLoader.setCallback(new TranslationLoader.Callback() {
            @Override
            public void onSuccess(TranslationResult result) {
                // loading is cleared before the listener is notified, so the listener sees the
                // final state.
                setLoading(false);

                if (getListener(TextMessageItem.this) == null) {
                    return;
                }

                getListener(TextMessageItem.this).onSuccess(result);
            }

            @Override
            public void onError(String message) {
                setLoading(false);

                if (getListener(TextMessageItem.this) == null) {
                    return;
                }

                getListener(TextMessageItem.this).onError(message);
            }

            @Override
            public void onStart() {
                setLoading(true);

                if (getListener(TextMessageItem.this) == null) {
                    return;
                }

                getListener(TextMessageItem.this).onStart();
            }

            @Override
            public void onLanguages(List<Language> result) {
            }
        });
        translationLoader.translate(message, sourceLanguage, targetLanguage);
    }
}
