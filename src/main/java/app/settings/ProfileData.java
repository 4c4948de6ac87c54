package app.settings;

/**
 * The locale and display language of the user's profile.
 */
public class ProfileData {
    private final String locale;
    private final String language;

    public ProfileData(String locale, String language) {
        this.locale = locale;
        this.language = language;
    }

    public String getLocale() {
        return locale;
    }

    public String getLanguage() {
        return language;
    }
}
