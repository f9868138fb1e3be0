package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

import java.util.List;
import java.util.UUID;

/**
 * Sign-in and sign-up response holding the access and refresh tokens, the granted scopes, the
 * account's service URIs and account details. Gson fills each field from the JSON key in its
 * annotation.
 */
public class AuthenticationToken extends RestObject {

    private static final long serialVersionUID = 1L;

    @SerializedName("account")
    public AccountDetail account;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("refreshToken")
    public String refreshToken;
    @SerializedName("scopes")
    public List<String> scopes;
    /**
     * Lifetime of the access token in seconds; null when the response has none.
     */
    @SerializedName("expiresIn")
    public Long expiresIn;
    @SerializedName("serviceUri")
    public String serviceUri;
    @SerializedName("profileServiceUri")
    public String profileServiceUri;
    /**
     * True when this sign-in created the account or signed it in for the first time.
     */
    @SerializedName("isFirstLogin")
    public Boolean isFirstLogin;

    /**
     * Static, so a token can be assembled locally as well as parsed.
     */
    public static class AccountDetail extends RestObject {
        private static final long serialVersionUID = 1L;

        @SerializedName("accountId")
        public UUID accountId;
        @SerializedName("countryCode")
        public String countryCode;
        @SerializedName("isEmailVerified")
        public Boolean isEmailVerified;
        @SerializedName("isPhoneVerified")
        public Boolean isPhoneVerified;

        /**
         * Only accountId decides validity; the other fields may be missing.
         */
        @Override
        public boolean isValid() {
            return accountId != null;
        }
    }

    /**
     * Needs both tokens and a valid account block; scopes, expiry and the flags may be missing.
     */
    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)
                && account != null && account.isValid();
    }
}
