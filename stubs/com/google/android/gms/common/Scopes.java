// Stand-in for Google Play services' Scopes (Play services is not served by the package registries
// used here).
package com.google.android.gms.common;

/**
 * OAuth scope names.
 */
public final class Scopes {

    public static final String PROFILE = "profile";
    public static final String EMAIL = "email";

    private Scopes() {
    }
}
