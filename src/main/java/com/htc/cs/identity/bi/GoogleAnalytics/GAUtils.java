/*
 * Sends Google Analytics hits through one shared static Tracker. initTracker must run first: it
 * either opts the whole app out of analytics or builds the tracker, and every send method does
 * nothing while mTracker is null. setAccountType and setChannelSource store their value in static
 * fields and also send it as custom dimensions 1 and 2. sendEventToGA() later reads those fields
 * and isSignUpStatus to build a sign-up or sign-in event, and upload pushes queued hits out on
 * demand.
 */
package com.htc.cs.identity.bi.GoogleAnalytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.htc.cs.identity.AccConfigHelper;
import com.htc.cs.identity.R;

public class GAUtils {

    /**
     * Set only on the non-China path of initTracker, so upload does nothing on the China SKU or
     * before init.
     */
    private static GoogleAnalytics mAnalytics = null;
    private static Tracker mTracker = null;

    /**
     * Chooses the action of the no-argument sendEventToGA: true gives "Sign Up", false gives "Sign
     * In".
     */
    public static boolean isSignUpStatus = false;
    public static String mAccountType = null;
    public static String mChannelSource = null;

    /**
     * Synchronized so two first calls can't both build a tracker. The China branch runs on every
     * call and never sets mTracker, so all sends stay no-ops; the other branch runs only once,
     * because later calls see a non-null mTracker.
     */
    public static synchronized void initTracker(Context context) {
        //*****************           STOP to log traffic for China SKU                        *****************
    	if (AccConfigHelper.getInstance().isChinaSku()) {
    	    Log.d("MyHTC", "GAUtils: China SKU");

    		// Disable all GA to stop logging traffic
    		GoogleAnalytics.getInstance(context.getApplicationContext()).setAppOptOut(true);

    	} else if (mTracker == null) {
    		Log.d("MyHTC", "GAUtils: none China SKU");

    		mAnalytics = GoogleAnalytics.getInstance(context.getApplicationContext());

    		//*****************           Initialize the GA tracker.           *****************
    		mTracker = mAnalytics.newTracker(R.xml.global_tracker);

    		// Set time-out
    		mTracker.setSessionTimeout(600L);

    		// This method enables automatic exception reporting.
    		mTracker.enableExceptionReporting(true);
    	}
    }

    public static void setScreenName(final String screenName) {
        if (mTracker != null) {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void setAccountType(final String accountType) {
        Log.d("GAUtils", "Account type = " + accountType);
        // Stored even when no tracker exists, so sendEventToGA() can still use it as the event
        // category once a tracker is set.
        mAccountType = accountType;
        if (mTracker != null) {
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, accountType).build());
        }
    }

    /**
     * Maps the int code to a fixed label and delegates to the String overload; for example, 8
     * sends its label as dimension 1. Codes outside the six cases, including 0, throw
     * IllegalArgumentException before anything is stored.
     */
    public static void setAccountType(int accountType) {
        switch (accountType) {
            case 1:
                setAccountType("HTC");
                break;
            case 2:
                setAccountType("SINA");
                break;
            case 16:
                setAccountType("QQ");
                break;
            case 8:
                setAccountType("Google");
                break;
            case 4:
                setAccountType("Facebook");
                break;
            case 64:
                setAccountType("Steam");
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public static void setChannelSource(final String appId) {
        Log.d("GAUtils", "appId = " + appId);
        mChannelSource = appId;
        if (mTracker != null) {
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, appId).build());
        }
    }

    public static void sendEventToGA() {
        Log.d("GAUtils", "isSignUpStatus is " + isSignUpStatus);
        // If setAccountType or setChannelSource was never called, the category or label sent here
        // is null.
        sendEventToGA(mAccountType, (isSignUpStatus ? "Sign Up" : "Sign In"), mChannelSource);
    }

    public static void sendEventToGA(final String category, final String action, final String label) {
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    /**
     * Forces queued hits out now instead of waiting for the library's periodic dispatch.
     */
    public static void upload() {
        if (mAnalytics != null) {
            mAnalytics.dispatchLocalHits();
        }
    }
}
