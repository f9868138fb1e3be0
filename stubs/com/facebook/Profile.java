// Stand-in for the Facebook Android SDK's Profile (the SDK is not served by the package registries
// used here).
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Public profile of the signed-in Facebook user.
 */
public class Profile {

    private static Profile sCurrent;
    private static final List<ProfileTracker> sTrackers = new ArrayList<>();

    private final String mId;
    private final String mName;

    public Profile(String id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * @return the signed-in user's profile, or null when none is loaded
     */
    public static synchronized Profile getCurrentProfile() {
        return sCurrent;
    }

    /**
     * Sets the signed-in user's profile and tells the active trackers when it changed.
     */
    public static void setCurrentProfile(Profile profile) {
        Profile old;
        List<ProfileTracker> trackers;
        synchronized (Profile.class) {
            old = sCurrent;
            if (old == profile) {
                return;
            }
            sCurrent = profile;
            trackers = new ArrayList<>(sTrackers);
        }
        for (ProfileTracker tracker : trackers) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }

    static synchronized void addTracker(ProfileTracker tracker) {
        if (!sTrackers.contains(tracker)) {
            sTrackers.add(tracker);
        }
    }

    static synchronized void removeTracker(ProfileTracker tracker) {
        sTrackers.remove(tracker);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
