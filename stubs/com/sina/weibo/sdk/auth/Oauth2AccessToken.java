// Stand-in for the Sina Weibo SDK's Oauth2AccessToken (the SDK is not served by the package
// registries used here). Tokens have the form "sina-token-<uid>", e.g. "sina-token-sina4004" for
// the test user of SsoHandler.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * A Weibo OAuth token of one user.
 */
public class Oauth2AccessToken {

    private final String mUid;
    private final String mToken;
    private final long mExpiresAtMillis;

    private Oauth2AccessToken(String uid, String token, long expiresAtMillis) {
        mUid = uid;
        mToken = token;
        mExpiresAtMillis = expiresAtMillis;
    }

    /**
     * Reads an authorization answer: "uid", "access_token" and "expires_in" (seconds, as text).
     *
     * @return the token; not valid when the answer lacks them
     */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        long expiresIn = 0;
        try {
            expiresIn = Long.parseLong(values.getString("expires_in", "0"));
        } catch (NumberFormatException e) {
            expiresIn = 0;
        }
        return new Oauth2AccessToken(values.getString("uid"), values.getString("access_token"),
                System.currentTimeMillis() + expiresIn * 1000L);
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * @return whether the token is present and has not expired
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresAtMillis;
    }

    @Override
    public String toString() {
        return "{Oauth2AccessToken uid=" + mUid + "}";
    }
}
