package locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.core.AppPreferences;

import java.util.Locale;

/**
 * Applies the locale the user chose (AppPreferences "ulocale") to the app's resources.
 */
public final class LocaleHelper {
    private LocaleHelper() {}

    /**
     * Leaves the device locale in place while none is stored, and returns the context it was given.
     */
    public static Context attach(Context context) {
        String code = AppPreferences.getUlocale(context);
        if (code == null || code.isEmpty()) {
            return context;
        }
        Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
