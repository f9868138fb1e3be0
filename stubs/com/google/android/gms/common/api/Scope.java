// Stand-in for Google Play services' Scope (Play services is not served by the package registries
// used here).
package com.google.android.gms.common.api;

/**
 * An OAuth scope.
 */
public final class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
