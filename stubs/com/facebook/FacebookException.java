// Stand-in for the Facebook Android SDK's FacebookException (the SDK is not served by the package
// registries used here).
package com.facebook;

/**
 * A Facebook operation failed.
 */
public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
