// Stand-in for Google Analytics' GoogleAnalytics (Play services analytics is not served by the
// package registries used here). Works offline: hits are kept in memory; getSentHits() lists every
// hit sent, getDispatchedHits() those that dispatchLocalHits() has passed on.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's analytics: makes trackers and keeps their hits until dispatched.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private static final List<Map<String, String>> sSentHits = new ArrayList<>();
    private static final List<Map<String, String>> sDispatchedHits = new ArrayList<>();

    private final Context mContext;
    private final List<Map<String, String>> mLocalHits = new ArrayList<>();
    private boolean mAppOptOut;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    /**
     * @return the app's analytics
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @return every hit sent while not opted out, oldest first
     */
    public static List<Map<String, String>> getSentHits() {
        synchronized (GoogleAnalytics.class) {
            return Collections.unmodifiableList(new ArrayList<>(sSentHits));
        }
    }

    /**
     * @return the hits passed on by {@link #dispatchLocalHits()}, oldest first
     */
    public static List<Map<String, String>> getDispatchedHits() {
        synchronized (GoogleAnalytics.class) {
            return Collections.unmodifiableList(new ArrayList<>(sDispatchedHits));
        }
    }

    /**
     * Makes a tracker configured by an XML resource whose {@code <string name="ga_trackingId">}
     * gives the tracking id.
     *
     * @param configResId the XML resource
     * @return the tracker
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, readTrackingId(configResId));
    }

    private String readTrackingId(int configResId) {
        XmlResourceParser parser = mContext.getResources().getXml(configResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    return parser.nextText().trim();
                }
            }
            return null;
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unreadable tracker configuration.", e);
        } finally {
            parser.close();
        }
    }

    /**
     * While opted out, hits are dropped.
     */
    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    synchronized void keepHit(Map<String, String> hit) {
        if (mAppOptOut) {
            return;
        }
        mLocalHits.add(hit);
        synchronized (GoogleAnalytics.class) {
            sSentHits.add(hit);
        }
    }

    /**
     * Passes on the hits kept so far.
     */
    public synchronized void dispatchLocalHits() {
        synchronized (GoogleAnalytics.class) {
            sDispatchedHits.addAll(mLocalHits);
        }
        mLocalHits.clear();
    }
}
