/*
 * Wraps the app's default SharedPreferences in static getters and setters for the signed-in user
 * (id, name, API key, avatar, locale), the current in-app item and group, the fcmToken value,
 * start flags and the first-run flag. Every method takes a Context and looks the preferences up
 * again on each call, so the class itself holds no state. Getters return fixed defaults when a key
 * is absent. The clear methods remove related keys in groups, and clearAll removes everything.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import app.apps.AppItem;
import app.settings.ProfileData;

/**
 * Every key lives in the one preferences object returned by
 * PreferenceManager.getDefaultSharedPreferences(context). Setters write with apply, except
 * setDisableAppExplain, which uses commit.
 */
public class AppPreferences {

    /**
     * Each accessor below goes through this method instead of caching the result, so any Context
     * of the app reaches the same stored keys.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Auth
    public static int getUserId(Context context) {
        // Returns -1 while no id is stored, for example before setUserId or after clearAll.
        return getPreferences(context).getInt("userid", -1);
    }

    public static void setUserId(Context context, int userId) {
        getPreferences(context).edit()
                .putInt("userid", userId)
                .apply();
    }

    public static String getUnlang(Context context) {
        return getPreferences(context).getString("unlang", null);
    }

    public static String getUlocale(Context context) {
        return getPreferences(context).getString("ulocale", null);
    }

    /**
     * Both values go into one editor batch, so they are applied together; putString with a null
     * value removes that key rather than storing null.
     */
    public static void setLocale(Context context, ProfileData profileData) {
        getPreferences(context).edit()
                .putString("ulocale", profileData.getLocale())
                .putString("unlang", profileData.getLanguage())
                .apply();
    }

    /** Stores the profile's locale and language; a missing profile stores neither. */
    public static void setUserLanguage(Context context, ProfileData profileData) {
        setLocale(context, profileData != null ? profileData : new ProfileData(null, null));
    }

    public static String getUsername(Context context) {
        return getPreferences(context).getString("username", null);
    }

    public static void setUsername(Context context, String userId) {
        getPreferences(context).edit()
                .putString("username", userId)
                .apply();
    }

    public static String getApiKey(Context context) {
        // The empty-string default means an absent key yields "" rather than null, and
        // requireNonNull lets that through.
        return Objects.requireNonNull(getPreferences(context).getString("apikey", ""));
    }

    public static void setApiKey(Context context, String apikey) {
        getPreferences(context).edit()
                .putString("apikey", apikey)
                .apply();
    }

    public static String getAvatar(Context context) {
        return getPreferences(context).getString("avatar", null);
    }

    public static void setAvatar(Context context, String avatar) {
        getPreferences(context).edit()
                .putString("avatar", avatar)
                .apply();
    }

    // Group
    public static AppItem getCurrentInApp(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // With nothing stored, the item has id 0, an empty name, splash URL and description, and a
        // null fifth argument; its explain URL is left unset.
        AppItem item = new AppItem(
                prefs.getInt("currentInAppId", 0),
                prefs.getString("currentInAppName", ""),
                prefs.getString("currentInAppImage", ""),
                prefs.getString("currentInAppDesc", ""),
                null
        );

        // The explain URL is optional because setCurrentInApp stores it only when it is non-empty,
        // so a missing key leaves the item's explain URL untouched.
        String explain = prefs.getString("currentInAppExplain", null);
        if (explain != null) {
            item.setExplainUrl(Uri.parse(explain));
        }
        return item;
    }

    /**
     * Writes in two separate apply batches: the four basic fields first, then the explain URL.
     */
    public static void setCurrentInApp(Context context, AppItem item) {
        getPreferences(context).edit()
                .putInt("currentInAppId", item.getId())
                .putString("currentInAppName", item.getName())
                .putString("currentInAppImage", item.getSplashUrl())
                .putString("currentInAppDesc", item.getDescription())
                .apply();

        Uri explainUrl = item.getExplainUrl();
        // A null or empty URL removes the key, so an explain URL from a previously stored item
        // cannot carry over to this one.
        if (explainUrl != null && !explainUrl.toString().isEmpty()) {
            getPreferences(context).edit()
                    .putString("currentInAppExplain", explainUrl.toString())
                    .apply();
        } else {
            getPreferences(context).edit()
                    .remove("currentInAppExplain")
                    .apply();
        }
    }

    public static void setCurrentGroupName(Context context, String groupName) {
        getPreferences(context).edit()
                .putString("currentGroupName", groupName)
                .apply();
    }

    /**
     * Removes exactly the five keys that setCurrentInApp writes; inAppId, currentGroupName and
     * currentAppGroupIds are left as they are.
     */
    public static void clearCurrentInApp(Context context) {
        getPreferences(context).edit()
                .remove("currentInAppId")
                .remove("currentInAppName")
                .remove("currentInAppImage")
                .remove("currentInAppDesc")
                .remove("currentInAppExplain")
                .apply();
    }

    /**
     * Also resets the disableAppExplain flag, so isAppExplainDisabled returns false after this
     * call until the flag is set again.
     */
    public static void clearCurrentGroup(Context context) {
        getPreferences(context).edit()
                .remove("currentGroupName")
                .remove("disableAppExplain")
                .apply();
    }

    public static int getInAppId(Context context) {
        // Returns 0 when no app id has been stored.
        return getPreferences(context).getInt("inAppId", 0);
    }

    public static void setInAppId(Context context, int appId) {
        getPreferences(context).edit()
                .putInt("inAppId", appId)
                .apply();
    }

    public static String getFcmToken(Context context) {
        return getPreferences(context).getString("fcmToken", "");
    }

    public static void setFcmToken(Context context, String token) {
        getPreferences(context).edit()
                .putString("fcmToken", token)
                .apply();
    }

    public static Set<String> getCurrentAppGroupIds(Context context) {
        // An absent key yields a new empty HashSet.
        return getPreferences(context).getStringSet("currentAppGroupIds", new HashSet<>());
    }

    public static void setCurrentAppGroupIds(Context context, Set<String> groupIds) {
        getPreferences(context).edit()
                .putStringSet("currentAppGroupIds", groupIds)
                .apply();
    }

    public static boolean shouldStartApp(Context context) {
        return getPreferences(context).getBoolean("shouldStartApp", false);
    }

    public static void setShouldStartApp(Context context, boolean appId) {
        getPreferences(context).edit()
                .putBoolean("shouldStartApp", appId)
                .apply();
    }

    // General
    public static boolean isFirstRun(Context context) {
        // Defaults to true, so it stays true until setFirstRun(context, false) has been stored.
        return getPreferences(context)
                .getBoolean("firstRun", true);
    }

    public static void setFirstRun(Context context, boolean isFirstRun) {
        getPreferences(context).edit()
                .putBoolean("firstRun", isFirstRun)
                .apply();
    }

    public static void setDisableAppExplain(Context context, boolean isDisabled) {
        // commit writes synchronously and blocks the calling thread until the value is on disk,
        // unlike the apply calls elsewhere in this class.
        getPreferences(context).edit()
                .putBoolean("disableAppExplain", isDisabled)
                .commit();
    }

    public static boolean isAppExplainDisabled(Context context) {
        return getPreferences(context).getBoolean("disableAppExplain", false);
    }

    /**
     * Removes every key in the default preferences, including the user id, API key, first-run flag
     * and in-app state; afterwards getUserId returns -1 and isFirstRun returns true.
     */
    public static void clearAll(Context context) {
        getPreferences(context).edit()
                .clear()
                .apply();
    }
}
