// Stand-in for Google Play services' Api (Play services is not served by the package registries
// used here).
package com.google.android.gms.common.api;

/**
 * A Play services API a client can use.
 */
public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
