// Stand-in for Google Play services' GoogleSignInAccount (Play services auth is not served by the
// package registries used here).
package com.google.android.gms.auth.api.signin;

/**
 * The Google user who signed in.
 */
public class GoogleSignInAccount {

    private final String mId;
    private final String mEmail;

    /**
     * @param id the user's Google id
     * @param email the user's e-mail, or null when the sign-in did not ask for it
     */
    public GoogleSignInAccount(String id, String email) {
        mId = id;
        mEmail = email;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }
}
