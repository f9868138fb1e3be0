package com.htc.lib1.cs.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application information of the application's own package.
 */
public class ApplicationInfoHelper {

    private final Context mContext;

    /**
     * @param context A context of the application.
     */
    public ApplicationInfoHelper(Context context) {
        mContext = context;
    }

    /**
     * @return The {@code <meta-data>} entries of the {@code <application>} element of the
     *         manifest, or {@code null} if it has none.
     */
    public Bundle getApplicationMetaData() {
        try {
            return mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The package of a running application is always installed.
            throw new IllegalStateException(e);
        }
    }
}
