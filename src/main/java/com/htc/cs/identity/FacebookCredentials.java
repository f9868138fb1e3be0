/*
 * Holds an account name, a user id and an access token, each checked non-empty at construction and
 * read back through getters; the token is stored with everything up to its first ':' removed.
 */
package com.htc.cs.identity;

import android.text.TextUtils;

public class FacebookCredentials {

    private String mFacebookAccountName;
    
    private String mUid;
    private String mToken;

    public FacebookCredentials(String accountName, String uid, String token) {
        if (TextUtils.isEmpty(accountName)) {
            throw new IllegalArgumentException("'accountName' is null or empty.");
        }
        
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("'uid' is null or empty.");
        }

        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("'token' is null or empty.");
        }

        mFacebookAccountName = accountName;
        mUid = uid;
        // Example: "pre:ab12" is stored as "ab12", and "a:b:c" as "b:c", since only the first ':'
        // is cut.
        mToken = removeAccessTokenPrefix(token);
    }

    private String removeAccessTokenPrefix(String token) {
        // The 'token' may carry a prefix separated by ':'.
        // Only the part after the first ':' is kept.
        if (token.contains(":")) {
            return token.substring(token.indexOf(":") + 1);
        }
        return token;
    }

    public String getFacebookAccountName() {
        return mFacebookAccountName;
    }

    public String getUid() {
        return mUid;
    }

    public String getAccessToken() {
        return mToken;
    }

    @Override
    public String toString() {
        // Built from the getters, so the printed token is the stripped one.
        StringBuilder buff = new StringBuilder(getClass().getSimpleName())
                .append(" {accountName=\"").append(getFacebookAccountName()).append(" {uid=\"")
                .append(this.getUid()).append("\", token=\"").append(getAccessToken()).append("\"}");
        return buff.toString();
    }

}
