/*
 * Describes translation languages as code and name pairs and looks them up by code in the shared
 * static LANGUAGES list, which starts empty. fromJsonArray builds entries but does not add them to
 * LANGUAGES, so lookups succeed only after callers fill that list. AUTO has a null code, stands
 * for automatic source detection and takes its display name from a string resource.
 */
package app.translate;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.akademia.missionjapanese.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Language {
    public static List<Language> LANGUAGES = new ArrayList<>();
    public static Language AUTO = new Language(null, "auto");

    private String code;
    private String name;

    public Language(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public Language(JSONObject json) throws JSONException {
        this.code = json.getString("code");
        this.name = json.getString("name");
    }

    /**
     * A null code maps to AUTO. Otherwise this returns the first entry with an equal code, or null
     * when nothing matches, as happens before LANGUAGES is filled.
     */
    public static Language findByCode(String code) {
        if (code == null) {
            return AUTO;
        }
        for (Language language : LANGUAGES) {
            if (language.getCode().equals(code)) {
                return language;
            }
        }
        return null;
    }

    /**
     * Falls back to the raw code when lookup fails, so an unlisted code "xx" is displayed as "xx".
     */
    public static String resolveDisplayName(Context context, String code) {
        Language language = findByCode(code);
        return language == null ? code : language.getDisplayName(context);
    }

    /**
     * An element that is not an object or lacks a code or name is logged and skipped, so the
     * result can be shorter than the array.
     */
    public static List<Language> fromJsonArray(JSONArray json) {
        List<Language> languages = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject lang = json.getJSONObject(i);
                languages.add(new Language(lang));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return languages;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName(Context context) {
        if (isAuto()) {
            return context.getString(R.string.language_name_auto);
        }

        return name;
    }

    public boolean isAuto() {
        return code == null;
    }
}
