package app.compat;

import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * Reads a PackageInfo's version code on every Android version.
 */
public final class PackageInfoUtils {
    private PackageInfoUtils() {
    }

    public static long getVersionCode(PackageInfo packageInfo) {
        return PackageInfoCompat.getLongVersionCode(packageInfo);
    }
}
