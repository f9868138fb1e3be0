package com.htc.lib1.cs;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Gives the version of the calling application's package.
 */
public class VersionHelper {

    private final Context mContext;

    private VersionHelper(Context context) {
        mContext = context;
    }

    /**
     * @param context A context of the application.
     * @return A helper for the application's package.
     */
    public static VersionHelper get(Context context) {
        return new VersionHelper(context);
    }

    /**
     * @return The version code of the application's package.
     */
    public int getVersionCode() {
        try {
            return mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The package of a running application is always installed.
            throw new IllegalStateException(e);
        }
    }
}
