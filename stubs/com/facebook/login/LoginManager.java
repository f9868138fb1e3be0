// Stand-in for the Facebook Android SDK's LoginManager (the SDK is not served by the package
// registries used here). Works offline: the device's Facebook user is a fixed test user who
// grants every login at once.
//
// Test user: id "fb1001", name "Facebook Test User".
// Token: "facebook-token-fb1001" (form "facebook-token-<user id>"), valid for 60 days.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Logs the app's user in to Facebook.
 */
public class LoginManager {

    /** The test user's Facebook id. */
    public static final String TEST_USER_ID = "fb1001";
    /** The test user's name. */
    public static final String TEST_USER_NAME = "Facebook Test User";
    /** Prefix of every token; the user id follows. */
    public static final String TOKEN_PREFIX = "facebook-token-";

    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);

    private static LoginManager sInstance;

    private CallbackManager mCallbackManager;

    private LoginManager() {
    }

    /**
     * @return the login manager
     */
    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * Sets the callback told of login outcomes; it replaces any earlier one.
     */
    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
        mCallbackManager = callbackManager;
    }

    /**
     * Logs the test user in with the asked read permissions. On the main thread, the user's token
     * and profile become current and the registered callback gets {@code onSuccess}.
     *
     * @param activity the activity asking
     * @param permissions the read permissions asked for
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        long now = System.currentTimeMillis();
        final AccessToken token = new AccessToken(TOKEN_PREFIX + TEST_USER_ID, TEST_USER_ID,
                now + TOKEN_LIFETIME_MILLIS, now + TOKEN_LIFETIME_MILLIS);
        final LoginResult result = new LoginResult(token);
        final CallbackManager callbackManager = mCallbackManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(TEST_USER_ID, TEST_USER_NAME));
                if (callbackManager != null && callbackManager.getLoginCallback() != null) {
                    callbackManager.getLoginCallback().onSuccess(result);
                }
            }
        });
    }

    /**
     * Logs the user out: no token or profile is current afterwards.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
