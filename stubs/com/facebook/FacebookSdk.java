// Stand-in for the Facebook Android SDK's FacebookSdk (the SDK is not served by the package
// registries used here). Works offline; see LoginManager for the signed-in test user.
package com.facebook;

import android.content.Context;

/**
 * SDK set-up.
 */
public final class FacebookSdk {

    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    /**
     * Sets the SDK up for the app.
     *
     * @param applicationContext the application context
     */
    public static synchronized void sdkInitialize(Context applicationContext) {
        sApplicationContext = applicationContext.getApplicationContext();
    }
}
