// Stand-in for Google Play services' ApiException (Play services is not served by the package
// registries used here).
package com.google.android.gms.common.api;

/**
 * A Play services call failed with a status code.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
