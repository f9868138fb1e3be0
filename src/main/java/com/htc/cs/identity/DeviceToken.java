package com.htc.cs.identity;

import android.text.TextUtils;

import com.htc.cs.identity.restobj.AuthenticationToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The tokens and account facts of one sign-in, read once from the server's
 * {@link AuthenticationToken} (or one assembled locally) and checked on the way in.
 */
public class DeviceToken {
    private String mAuthToken;
    private String mRefreshToken;
    private UUID mAccountId;
    private String mCountryCode;
    private String mServerUri;
    private String mProfileServerUri;
    private Set<String> mTokenScopes;
    private boolean mEmailVerified;
    private boolean mPhoneVerified;
    private boolean mFirstLogin;

    /**
     * Both tokens, the account id and both service URIs are required; a missing one throws
     * {@link IllegalArgumentException}. Missing scopes give an empty set, and a missing
     * verified or first-login flag reads as false.
     */
    public DeviceToken(AuthenticationToken token) {
        if (token == null) throw new IllegalArgumentException("'token' is null.");
        if (TextUtils.isEmpty(token.accessToken)) throw new IllegalArgumentException("'accessToken' is null or empty.");
        if (TextUtils.isEmpty(token.refreshToken)) throw new IllegalArgumentException("'refreshToken' is null or empty.");
        if (token.account == null || token.account.accountId == null) throw new IllegalArgumentException("'accountId' is null.");
        if (TextUtils.isEmpty(token.serviceUri)) throw new IllegalArgumentException("'serviceUri' is null or empty.");
        if (TextUtils.isEmpty(token.profileServiceUri)) throw new IllegalArgumentException("'profileServiceUri' is null or empty.");

        mAuthToken = token.accessToken;
        mRefreshToken = token.refreshToken;
        mAccountId = token.account.accountId;
        mCountryCode = token.account.countryCode;
        mServerUri = token.serviceUri;
        mProfileServerUri = token.profileServiceUri;
        mTokenScopes = token.scopes == null ? Collections.<String>emptySet() : new HashSet<String>(token.scopes);
        mEmailVerified = Boolean.TRUE.equals(token.account.isEmailVerified);
        mPhoneVerified = Boolean.TRUE.equals(token.account.isPhoneVerified);
        mFirstLogin = Boolean.TRUE.equals(token.isFirstLogin);
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public UUID getAccountId() {
        return mAccountId;
    }

    /**
     * May be null when the token carries no country code.
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    public String getServerUri() {
        return mServerUri;
    }

    public String getProfileServerUri() {
        return mProfileServerUri;
    }

    public Set<String> getTokenScopes() {
        return mTokenScopes;
    }

    public boolean isEmailVerified() {
        return mEmailVerified;
    }

    public boolean isPhoneVerified() {
        return mPhoneVerified;
    }

    public boolean isFirstLogin() {
        return mFirstLogin;
    }
}
