// Stand-in for the Facebook Android SDK's AccessToken (the SDK is not served by the package
// registries used here). Tokens have the form "facebook-token-<user id>", e.g.
// "facebook-token-fb1001" for the test user of LoginManager.
package com.facebook;

/**
 * A Facebook access token of one user.
 */
public class AccessToken {

    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final long mExpiresAtMillis;
    private final long mDataAccessExpiresAtMillis;

    /**
     * @param token the token string
     * @param userId the user's Facebook id
     * @param expiresAtMillis when the token expires
     * @param dataAccessExpiresAtMillis when the app's access to the user's data expires
     */
    public AccessToken(String token, String userId, long expiresAtMillis,
            long dataAccessExpiresAtMillis) {
        mToken = token;
        mUserId = userId;
        mExpiresAtMillis = expiresAtMillis;
        mDataAccessExpiresAtMillis = dataAccessExpiresAtMillis;
    }

    /**
     * @return the signed-in user's token, or null when nobody is signed in
     */
    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * Sets (or, with null, clears) the signed-in user's token.
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpiresAtMillis;
    }

    public boolean isDataAccessExpired() {
        return System.currentTimeMillis() >= mDataAccessExpiresAtMillis;
    }

    @Override
    public String toString() {
        return "{AccessToken userId=" + mUserId + "}";
    }
}
