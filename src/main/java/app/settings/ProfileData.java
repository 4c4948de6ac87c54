/*
 * Holds the user's profile locale and display language, built from a server profile response, from
 * the values stored in AppPreferences, or directly. It goes through a Parcel as two strings
 * written and read in the same order.
 */
package app.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.AppPreferences;

import com.talnenia.android.japaneseexercise.support.client.webservice.WebServiceResponse;

/**
 * The locale and display language of the user's profile.
 */
public class ProfileData implements Parcelable {
    private final String locale;
    private final String language;

    public ProfileData(String locale, String language) {
        this.locale = locale;
        this.language = language;
    }

    /**
     * Takes the two fields of the server's profile response as they stand.
     */
    public ProfileData(WebServiceResponse.ProfileResponse.Profile profile) {
        this(profile.locale, profile.language);
    }

    /** The locale and language stored by AppPreferences.setLocale. */
    public ProfileData(Context context) {
        this(AppPreferences.getUlocale(context), AppPreferences.getUnlang(context));
    }

    public String getLocale() {
        return locale;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns the same language value as getLanguage, unchanged.
     */
    public String getLanguageCode() {
        return language;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here, locale then language, must match the read order in CREATOR.
        dest.writeString(locale);
        dest.writeString(language);
    }

    public static final Creator<ProfileData> CREATOR = new Creator<ProfileData>() {
        @Override
        public ProfileData createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString fills locale and the
            // second fills language, matching writeToParcel.
            return new ProfileData(source.readString(), source.readString());
        }

        @Override
        public ProfileData[] newArray(int size) {
            return new ProfileData[size];
        }
    };
}
