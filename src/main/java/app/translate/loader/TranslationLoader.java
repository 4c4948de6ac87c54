/*
 * Builds requests to a room's endpoints, each carrying the stored API key, and runs each one on a
 * new thread through the shared HTTP client, with run unpacking the JSON envelope.
 * Language.LANGUAGES holds the room's list only after load succeeds. translate reports through
 * onStart, then onSuccess or onError. A callback set after a request starts still gets that
 * request's result, because run reads the field only once the response arrives.
 */
package app.translate.loader;

import android.content.Context;
import android.util.Log;

import api.ApiClient;

import app.core.AppPreferences;
import app.core.AppUtils;
import app.translate.Language;
import app.translate.TranslationResult;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server of a live room for the languages it translates (which fill Language.LANGUAGES)
 * and for translations. Callbacks come on a worker thread.
 */
public class TranslationLoader {
    private static final String TAG = TranslationLoader.class.getSimpleName();

    public interface Callback {
        void onStart();
        void onSuccess(TranslationResult result);
        void onError(String message);
        void onLanguages(List<Language> result);
    }

    private final Context context;
    private final int appId;
    private final int roomId;
    /**
     * May stay null; run then drops responses and only logs failures.
     */
    private Callback callback;

    public TranslationLoader(Context context, int appId, int roomId) {
        // Keeps the application context, which outlives the caller's, for reading the API key.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.roomId = roomId;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Loads the room's languages into Language.LANGUAGES and hands them to onLanguages. */
    public void load() {
        Request request = new Request.Builder()
                .url(AppUtils.apiV2Url(appId, "/chat_rooms/" + roomId + "/languages.json"))
                .addHeader("apikey", AppPreferences.getApiKey(context))
                .build();
        run(request, data -> {
            List<Language> languages = Language.fromJsonArray(data.getJSONArray("languages"));
            Language.LANGUAGES = languages;
            // Reached only when a callback was set as the response arrived; the static list is
            // replaced before the callback hears of it, so onLanguages can already read it.
            callback.onLanguages(languages);
        });
    }

    /** Translates text into the target language from the source language (AUTO: detected). */
    public void translate(String text, Language target, Language source) {
        FormBody.Builder form = new FormBody.Builder().add("text", text).add("to", target.getCode());
        // Without a "from" field the server is left to pick the source; null is treated like AUTO.
        if (source != null && !source.isAuto()) {
            form.add("from", source.getCode());
        }
        Request request = new Request.Builder()
                .url(AppUtils.apiV2Url(appId, "/chat_rooms/" + roomId + "/translate.json"))
                .addHeader("apikey", AppPreferences.getApiKey(context))
                .post(form.build())
                .build();
        // onStart fires on the calling thread before the request leaves, while the outcome comes
        // later on the worker thread.
        if (callback != null) {
            callback.onStart();
        }
        run(request, data -> callback.onSuccess(new TranslationResult(data.getJSONObject("translation"))));
    }

    private interface DataHandler {
        void handle(JSONObject data) throws JSONException;
    }

    /**
     * Each call gets a fresh thread, so two requests may answer in either order. The response must
     * be a JSON object whose "success" is true and whose "data" object goes to handler. A false
     * success yields onError with its "message" or "failed". An I/O or parse failure yields
     * onError with the exception's message.
     */
    private void run(Request request, DataHandler handler) {
        new Thread(() -> {
            try {
                JSONObject answer = new JSONObject(ApiClient.getInstance().getClient().newCall(request).execute().body().string());
                if (callback == null) {
                    return;
                }
                if (!answer.getBoolean("success")) {
                    callback.onError(answer.optString("message", "failed"));
                    return;
                }
                handler.handle(answer.getJSONObject("data"));
            } catch (IOException | JSONException e) {
                Log.e(TAG, "translation request failed", e);
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
            }
        }).start();
    }
}
