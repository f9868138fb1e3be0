// Stand-in for Google Play services' GoogleSignInOptions (Play services auth is not served by the
// package registries used here).
package com.google.android.gms.auth.api.signin;

/**
 * What a Google sign-in asks for.
 */
public class GoogleSignInOptions {

    /** The user's id and basic profile. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    final boolean mRequestEmail;

    private GoogleSignInOptions(boolean requestEmail) {
        mRequestEmail = requestEmail;
    }

    /** Builds options. */
    public static final class Builder {
        private boolean mRequestEmail;

        /**
         * Starts from other options.
         */
        public Builder(GoogleSignInOptions options) {
            mRequestEmail = options.mRequestEmail;
        }

        /**
         * Asks for the user's e-mail too.
         */
        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mRequestEmail);
        }
    }
}
