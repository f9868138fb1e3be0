// Stand-in for Google Play services' ConnectionResult (Play services is not served by the package
// registries used here).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Outcome of connecting to Google Play services.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int mStatusCode;
    private final PendingIntent mResolution;

    /**
     * @param statusCode the outcome's code
     * @param resolution what lets the user resolve a failure, or null
     */
    public ConnectionResult(int statusCode, PendingIntent resolution) {
        mStatusCode = statusCode;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mStatusCode;
    }

    /**
     * @return whether the failure can be resolved by {@link #startResolutionForResult}
     */
    public boolean hasResolution() {
        return mResolution != null;
    }

    /**
     * Starts the resolution; its result comes to the activity's onActivityResult.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode,
                    null, 0, 0, 0);
        }
    }

    @Override
    public String toString() {
        return "{ConnectionResult statusCode=" + mStatusCode + "}";
    }
}
