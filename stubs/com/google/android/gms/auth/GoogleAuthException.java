// Stand-in for Google Play services' GoogleAuthException (Play services auth is not served by the
// package registries used here).
package com.google.android.gms.auth;

/**
 * Getting a Google token failed.
 */
public class GoogleAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public GoogleAuthException(String message) {
        super(message);
    }
}
