package mission;

import java.io.Serializable;

/**
 * The locale and display language chosen at the start of sign-up: name is the locale's display
 * name, code the locale code the server knows, language the display language's code.
 */
public class AppLocale implements Serializable {
    private final String name;
    private final String code;
    private final String language;

    public AppLocale(String name, String code, String language) {
        this.name = name;
        this.code = code;
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getLanguage() {
        return language;
    }
}
