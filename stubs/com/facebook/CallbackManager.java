// Stand-in for the Facebook Android SDK's CallbackManager (the SDK is not served by the package
// registries used here).
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

/**
 * Holds the login callback registered through LoginManager. The stand-in's login needs no
 * activity result: LoginManager delivers the outcome to this manager directly.
 */
public class CallbackManager {

    private FacebookCallback<LoginResult> mLoginCallback;

    /** Creates callback managers. */
    public static class Factory {
        /**
         * @return a new callback manager
         */
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    CallbackManager() {
    }

    /**
     * For the login library: sets the callback told of login outcomes.
     */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        mLoginCallback = callback;
    }

    /**
     * For the login library: the callback told of login outcomes, or null.
     */
    public FacebookCallback<LoginResult> getLoginCallback() {
        return mLoginCallback;
    }

    /**
     * Passes an activity result to the SDK. Logins of this stand-in never start an activity, so
     * no result belongs to it.
     *
     * @return whether the result was the SDK's
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
