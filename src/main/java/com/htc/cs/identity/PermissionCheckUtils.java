/*
 * Static checks that decide whether another package may launch identity intents.
 * allowToLaunchIntent passes if the package holds either of two permissions or is a system app.
 * Each check queries PackageManager directly and logs what it finds.
 */
package com.htc.cs.identity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.htc.lib1.cs.logging.HtcLogger;

public class PermissionCheckUtils {

    private static HtcLogger sLogger = new IdentityLoggerFactory(PermissionCheckUtils.class).create();

    /**
     * Tests FLAG_SYSTEM in the package's ApplicationInfo; an unknown package raises
     * NameNotFoundException, which is logged and counts as not system.
     */
    public static boolean isSystemApp(Context context, String androidPackage) {
        boolean isSystem = false;
        final PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(
                    androidPackage, 0);
            isSystem = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            sLogger.debug(isSystem);
        } catch (PackageManager.NameNotFoundException e) {
            sLogger.warning("Get application info failed.");
        }
        return isSystem;
    }

    /**
     * PackageManager.checkPermission reports on the named package, not on the calling app.
     */
    public static boolean hasPermission(Context context, String androidPackage, String permission) {
        PackageManager pkgManager = context.getPackageManager();
        boolean holdPermission = pkgManager.checkPermission(permission, androidPackage) == PackageManager.PERMISSION_GRANTED;
        sLogger.debug("Hold ", permission, ": ", holdPermission);
        return holdPermission;
    }

    /**
     * The checks short-circuit in order, so the system-app lookup runs only when neither
     * permission is held.
     */
    public static boolean allowToLaunchIntent(Context context, String androidPackage) {
        sLogger.debug("Testing on package ", androidPackage);
        return hasPermission(context, androidPackage, "com.htc.cs.identity.permission.LAUNCH_AUTH_INTENT") ||
               hasPermission(context, androidPackage, "android.permission.GET_ACCOUNTS") ||
               isSystemApp(context, androidPackage);
    }
}
