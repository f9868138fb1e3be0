// Stand-in for the Facebook Android SDK's ProfileTracker (the SDK is not served by the package
// registries used here).
package com.facebook;

/**
 * Told when the signed-in user's profile changes; tracks from construction until
 * {@link #stopTracking()}.
 */
public abstract class ProfileTracker {

    public ProfileTracker() {
        Profile.addTracker(this);
    }

    /**
     * Called when the current profile changes.
     */
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    /**
     * Stops telling this tracker of changes.
     */
    public void stopTracking() {
        Profile.removeTracker(this);
    }
}
