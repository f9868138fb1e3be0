// Stand-in for Google Play services' GoogleSignIn (Play services auth is not served by the package
// registries used here). Works offline: the device's Google user is a fixed test user who grants
// every sign-in at once.
//
// Test user: id "g2002", e-mail "g2002@gmail.com". Its token from GoogleAuthUtil is
// "google-token-g2002@gmail.com" (form "google-token-<account e-mail>"). A test that lets the app
// find the account adds a "com.google" account named "g2002@gmail.com" to the AccountManager.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Entry point of Google sign-in.
 */
public final class GoogleSignIn {

    /** The test user's Google id. */
    public static final String TEST_USER_ID = "g2002";
    /** The test user's e-mail. */
    public static final String TEST_USER_EMAIL = "g2002@gmail.com";

    /** Extras of the sign-in result intent. */
    static final String EXTRA_ID = "googleSignInAccountId";
    static final String EXTRA_EMAIL = "googleSignInAccountEmail";

    /** Status code of a sign-in the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount sLastSignedInAccount;

    private GoogleSignIn() {
    }

    /**
     * @return a sign-in client for the activity
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * @return the account of the last sign-in, or null when signed out
     */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastSignedInAccount;
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        sLastSignedInAccount = account;
    }

    /**
     * Reads the result of the sign-in activity started with
     * {@link GoogleSignInClient#getSignInIntent()}; a result holding an account becomes the last
     * signed-in account.
     *
     * @param data the result intent
     * @return the completed sign-in: the account, or an {@link ApiException} when the user
     *         cancelled
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled."));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL));
        setLastSignedInAccount(account);
        return Task.forResult(account);
    }

    /**
     * @return the test user's account, with the e-mail only when the options ask for it
     */
    static GoogleSignInAccount testUserAccount(boolean withEmail) {
        return new GoogleSignInAccount(TEST_USER_ID, withEmail ? TEST_USER_EMAIL : null);
    }
}
