/*
 * Holds the uid and access token of a virtual account taken from a web response.
 */
package com.htc.cs.identity.virtualaccount;

import android.text.TextUtils;

import com.htc.cs.identity.restservice.IdentityJsonClasses;

public class VirtualAccountToken {
    private String mUid;
    private String mAccessToken;
    
    /**
     * The constructor rejects a null response or an empty uid or v_token, so both getters always
     * return non-empty strings.
     */
    public VirtualAccountToken(IdentityJsonClasses.WVirtualAccountToken webToken) {
        if (webToken == null) throw new IllegalArgumentException("'webToken' is null.");
        if (TextUtils.isEmpty(webToken.uid)) throw new IllegalArgumentException("'uid' is null or empty.");
        if (TextUtils.isEmpty(webToken.v_token)) throw new IllegalArgumentException("'v_token' is null or empty.");
        mUid = webToken.uid;
        mAccessToken = webToken.v_token;
    }
    
    public String getUid() {
        return mUid;
    }
    
    public String getAccessToken() {
        return mAccessToken;
    }
}
