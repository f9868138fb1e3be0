// Stand-in for Google Analytics' Tracker (Play services analytics is not served by the package
// registries used here): hits go to GoogleAnalytics' local list, nothing is sent over the network.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends hits for one tracking id. Parameters set on the tracker ("&tid" tracking id, "&cd"
 * screen name) are added to every hit.
 */
public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mParams = new HashMap<>();
    private long mSessionTimeoutSeconds;
    private boolean mExceptionReporting;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        if (trackingId != null) {
            mParams.put("&tid", trackingId);
        }
    }

    /**
     * Sets the screen name added to later hits.
     */
    public void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    /**
     * Sets after how many idle seconds a new session starts.
     */
    public void setSessionTimeout(long sessionTimeout) {
        mSessionTimeoutSeconds = sessionTimeout;
    }

    /**
     * Turns the reporting of uncaught exceptions on or off.
     */
    public void enableExceptionReporting(boolean enable) {
        mExceptionReporting = enable;
    }

    /**
     * Sends a hit built by {@link HitBuilders}.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mParams);
        hit.putAll(params);
        mAnalytics.keepHit(hit);
    }
}
