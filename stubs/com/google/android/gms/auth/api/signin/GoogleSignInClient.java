// Stand-in for Google Play services' GoogleSignInClient (Play services auth is not served by the
// package registries used here). See GoogleSignIn for the signed-in test user.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Signs the app's user in with Google.
 */
public class GoogleSignInClient {

    private final Activity mActivity;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        mActivity = activity;
        mOptions = options;
    }

    /**
     * @return the intent of the sign-in activity; start it for result and read the result with
     *         {@link GoogleSignIn#getSignedInAccountFromIntent(Intent)}
     */
    public Intent getSignInIntent() {
        return new Intent(mActivity, GoogleSignInActivity.class)
                .putExtra(GoogleSignInActivity.EXTRA_REQUEST_EMAIL, mOptions.mRequestEmail);
    }

    /**
     * Signs the device's Google user in without any screen.
     *
     * @return the completed sign-in
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.testUserAccount(mOptions.mRequestEmail);
        GoogleSignIn.setLastSignedInAccount(account);
        return Task.forResult(account);
    }

    /**
     * Signs out: no account is signed in afterwards.
     *
     * @return the completed sign-out
     */
    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(null);
        return Task.forResult(null);
    }
}
