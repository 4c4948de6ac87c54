/*
 * Turns one app's JSON object from the app list response into an AppItem, all inside the
 * constructor, so getApp has a value once construction succeeds. The constructor reads the id and
 * name, and a density-specific splash path appended to a fixed content base URL. It takes the
 * description for the user's saved locale, falling back to a string resource, and parses the
 * explanation URL. A missing or mistyped required key makes a JSONObject getter throw
 * JSONException, which propagates to the caller, and no object is produced.
 */
package app.apps;

import android.content.Context;
import android.net.Uri;

import com.talnenia.android.japaneseexercise.MJApp;

import app.core.AppPreferences;

import jp.co.akademia.missionjapanese.R;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppItemParser {
    @NotNull
    private AppItem app;

    @NotNull
    public final AppItem getApp() {
        return this.app;
    }

    public AppItemParser(@NotNull Context context, @NotNull JSONObject jsonObject) throws JSONException {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        // getInt and getString throw JSONException when the key is absent or not convertible, so a
        // bad entry fails as a whole rather than getting defaults.
        int id = jsonObject.getInt("id");
        String name = jsonObject.getString("name");
        JSONObject splashJson = jsonObject.getJSONObject("splash_screen");
        StringBuilder builder = new StringBuilder();
        builder.append("https://content.example/");
        // A fractional density is rounded up to the next density bucket. For
        // example, 2.625 uses the xxhdpi image and 3.5 uses the xxxdpi image.
        String splashPath = null;
        // Pick the splash image matching the screen density (density x 10)
        switch (densityBucket(context.getResources().getDisplayMetrics().density)) {
            case 40:
                if (splashJson != null) {
                    splashPath = splashJson.getString("android_xxxdpi");
                }
                break;
            case 30:
                if (splashJson != null) {
                    splashPath = splashJson.getString("android_xxhdpi");
                }
                break;
            case 20:
                if (splashJson != null) {
                    splashPath = splashJson.getString("android_xhdpi");
                }
                break;
            case 15:
                if (splashJson != null) {
                    splashPath = splashJson.getString("android_hdpi");
                }
                break;
            case 10:
            default:
                if (splashJson != null) {
                    splashPath = splashJson.getString("android_mdpi");
                }
        }

        builder.append(splashPath);
        String splashUrl = builder.toString();
        JSONObject descObj = jsonObject.getJSONObject("descriptions");
        // The lookup key comes from stored preferences rather than the device locale; if
        // descriptions has no entry for that key, the localized "no description" resource text is
        // used instead.
        String locale = AppPreferences.getUlocale(MJApp.Companion.requireContext());
        String description = descObj.has(locale) ? descObj.getString(locale) : MJApp.Companion.requireContext().getString(R.string.app_text_no_description);
        // Uri.parse does not validate its input, so a malformed explanation_url still yields a Uri
        // object.
        Uri explainUrl = Uri.parse(jsonObject.getString("explanation_url"));
        this.app = new AppItem(id, name, splashUrl, description, explainUrl);
    }

    /**
     * The thresholds use strict greater-than, so each standard density maps to its own bucket: 3.0
     * gives 30, 2.0 gives 20, 1.5 gives 15 and 1.0 gives 10. Anything at or below 1, such as 0.75,
     * also gives 10.
     */
    private static int densityBucket(float density) {
        if (density > 3f) return 40;
        if (density > 2f) return 30;
        if (density > 1.5f) return 20;
        if (density > 1f) return 15;
        return 10;
    }
}
