// Stand-in for the Tencent QQ SDK's QQToken (the SDK is not served by the package registries used
// here).
package com.tencent.connect.auth;

/**
 * The QQ session of one app: app id, user's open id and access token.
 */
public class QQToken {

    private final String mAppId;
    private String mOpenId;
    private String mAccessToken;
    private long mExpiresAtMillis;

    public QQToken(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Sets the signed-in user's session.
     */
    public void setSession(String openId, String accessToken, long expiresAtMillis) {
        mOpenId = openId;
        mAccessToken = accessToken;
        mExpiresAtMillis = expiresAtMillis;
    }

    /**
     * @return whether a user is signed in and the token has not expired
     */
    public boolean isSessionValid() {
        return mAccessToken != null && System.currentTimeMillis() < mExpiresAtMillis;
    }
}
