/*
 * Reads this app's own version name from the package manager.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The installed versionName, or "unknown" when the package manager does not know this app.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup gives fixed text rather than an exception, so callers can show the
            // result directly.
            return "unknown";
        }
    }
}
