package customtabs;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.Collections;

/**
 * Finds the browser that opens the app's Custom Tabs.
 */
public final class CustomTabsHelper {
    private CustomTabsHelper() {}

    /**
     * The default browser's package when it offers the Custom Tabs service, else null.
     */
    public static String getPackageNameToUse(Context context) {
        return CustomTabsClient.getPackageName(context, Collections.emptyList());
    }
}
