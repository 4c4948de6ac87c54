/*
 * System entry showing a welcome message, which can be translated through a TranslationLoader much
 * as a text message entry is. loadReactions sends the trimmed message, and the loader callbacks
 * set the pending flag before passing start, success and error on to the current WelcomeListener.
 * The loading, fetched and result fields change only through their setters, so the caller decides
 * when a result is stored and displayed.
 */
package app.chat.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.List;

import app.translate.Language;
import app.translate.TranslationResult;
import app.translate.loader.TranslationLoader;

public class WelcomeMessageItem extends SystemItem {
    private static String TAG = "j";
    private TranslationResult result;
    private boolean loading;
    private boolean pending;
    private boolean fetched;

    public interface WelcomeListener {
        void onStart();
        void onSuccess(TranslationResult result);
        void onError(String message);
    }

    private WelcomeListener listener;

    /**
     * The listener is read at each callback, so the one in place when an event arrives is the one
     * notified.
     */
    static WelcomeListener getListener(WelcomeMessageItem item) {
        return item.listener;
    }

    private String message;

    public WelcomeMessageItem(Date date, String message) {
        super(ItemType.SYSTEM_WELCOME_MESSAGE, date);

        this.message = message;
    }

    /**
     * Returns the untranslated message; the Context is not used.
     */
    public String getDisplayText(Context context) {
        return this.message;
    }

    public TranslationResult getResult() {
        return this.result;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isPending() {
        return pending;
    }

    public void setFetched(boolean fetched) {
        this.fetched = fetched;
    }

    public void setListener(WelcomeListener listener) {
        this.listener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setResult(TranslationResult result) {
        this.result = result;
    }

    public void loadReactions(Context context, int appId, int roomId, Language sourceLanguage, Language targetLanguage) {
        Log.d(TAG, "app ID: " + String.valueOf(appId) + ", room ID: " + String.valueOf(roomId));

        // Non-positive ids end the call without contacting the loader or the listener.
        if (appId <= 0 || roomId <= 0) {
            return;
        }

        // Whitespace-only messages are skipped, and the trimmed copy is what gets translated.
        String message = this.message.trim();

        if (TextUtils.isEmpty(message)) {
            return;
        }

        TranslationLoader translationLoader = new TranslationLoader(context, appId, roomId);
        translationLoader.setCallback(new TranslationLoader.Callback() {
            @Override
            public void onSuccess(TranslationResult result) {
                // These callbacks change pending, not loading, so isPending tracks the request
                // here while loading stays as its setter left it.
                setPending(false);

                if (getListener(WelcomeMessageItem.this) == null) {
                    return;
                }

                getListener(WelcomeMessageItem.this).onSuccess(result);
            }

            @Override
            public void onError(String message) {
                setPending(false);

                if (getListener(WelcomeMessageItem.this) == null) {
                    return;
                }

                getListener(WelcomeMessageItem.this).onError(message);
            }

            @Override
            public void onLanguages(List<Language> labels) {
            }

            @Override
            public void onStart() {
                // pending turns true before the listener's onStart, so the listener can already
                // read it.
                setPending(true);

                if (getListener(WelcomeMessageItem.this) == null) {
                    return;
                }

                getListener(WelcomeMessageItem.this).onStart();
            }
        });
        translationLoader.translate(message, sourceLanguage, targetLanguage);
    }
}
