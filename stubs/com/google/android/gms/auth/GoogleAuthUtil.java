// Stand-in for Google Play services' GoogleAuthUtil (Play services auth is not served by the
// package registries used here). Works offline: every Google account on the device is signed in
// and gets a token at once.
//
// Token form: "google-token-<account e-mail>", e.g. "google-token-g2002@gmail.com" for the test
// user of GoogleSignIn.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Gets OAuth tokens of the device's Google accounts.
 */
public final class GoogleAuthUtil {

    /** Prefix of every token; the account's e-mail follows. */
    public static final String TOKEN_PREFIX = "google-token-";

    private GoogleAuthUtil() {
    }

    /**
     * Gets a token of a Google account on the device.
     *
     * @param context the context
     * @param accountName the account's e-mail
     * @param scope the OAuth scope asked for
     * @return the token
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return TOKEN_PREFIX + accountName;
    }
}
