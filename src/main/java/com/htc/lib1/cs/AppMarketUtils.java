package com.htc.lib1.cs;

import android.net.Uri;

/**
 * Utilities functions for AppMarket
 *
 */
public class AppMarketUtils {

    /**
     * Gets the intent uri of showing application details in AppMarket.
     * @param packageName Package name of the application.
     * @return The intent uri of showing application details in AppMarket.
     */
    public static Uri getShowDetailsUri( String packageName ) {
        // The package name is appended unencoded; a null name yields the literal text "null".
        return Uri.parse( "market://details?id=" + packageName );
    }
}
