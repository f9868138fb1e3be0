// Stand-in for the Facebook Android SDK's LoginResult (the SDK is not served by the package
// registries used here).
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Outcome of a successful login.
 */
public class LoginResult {

    private final AccessToken mAccessToken;
    public LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * @return the signed-in user's new token
     */
    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
