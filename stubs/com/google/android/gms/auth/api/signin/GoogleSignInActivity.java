// Stand-in for Google Play services' sign-in screen (Play services auth is not served by the
// package registries used here). Works offline: the device's Google test user (see GoogleSignIn)
// grants the sign-in at once. The app's manifest declares this activity.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sign-in screen started by {@link GoogleSignInClient#getSignInIntent()}: it ends at once with
 * RESULT_OK and the test user's account.
 */
public class GoogleSignInActivity extends Activity {

    /** Whether the sign-in asks for the user's e-mail. */
    static final String EXTRA_REQUEST_EMAIL = "googleSignInRequestEmail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignIn.testUserAccount(
                getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false));
        Intent data = new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, account.getId())
                .putExtra(GoogleSignIn.EXTRA_EMAIL, account.getEmail());
        setResult(RESULT_OK, data);
        finish();
    }
}
