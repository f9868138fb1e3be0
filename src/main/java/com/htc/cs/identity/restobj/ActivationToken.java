/*
 * Holds a Gson-mapped server response carrying an activation token, access and refresh tokens, a
 * jwt_token, granted scopes, the account record and SMS verification-code details. Each field is
 * filled from the JSON key in its SerializedName annotation. Keys absent from the response leave
 * reference fields null and primitive fields at 0 or false. isValid checks only the activation
 * token, the verification-code id and a nonzero expiry, so a response holding only access and
 * refresh tokens counts as invalid.
 */
package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

import java.util.UUID;

public class ActivationToken extends RestObject {

    private static final long serialVersionUID = -5944943813414786696L;

    @SerializedName("account")
    public AccountDetail account;
    @SerializedName("activationToken")
    public String activationToken;
    @SerializedName("accessToken")
    public String accessToken;
    @SerializedName("refreshToken")
    public String refreshToken;
    @SerializedName("jwt_token")
    public String jwt_token;
    @SerializedName("scopes")
    public String[] scopes;
    @SerializedName("expiresIn")
    public long expiresIn;
    @SerializedName("verificationCodeId")
    public String verificationCodeId;
    @SerializedName("verificationCodeIdentityId")
    public String verificationCodeIdentityId;
    @SerializedName("verificationCodeExpiresIn")
    public Integer verificationCodeExpiresIn;
    @SerializedName("verificationCodeIsReallySend")
    public Boolean verificationCodeIsReallySend;
    @SerializedName("profileServiceUri")
    public String profileServiceUri;
    @SerializedName("avatarServiceUri")
    public String avatarServiceUri;
    @SerializedName("serviceUri")
    public String serviceUri;


    /**
     * Account block read from the "account" key; it is valid once accountId has been parsed into a
     * UUID, with every other field optional.
     */
    public class AccountDetail extends RestObject{
        private static final long serialVersionUID = -2542447992317797256L;
        /**
         * The active account id
         */
        @SerializedName("accountId")
        public UUID accountId;
        @SerializedName("isVerified")
        public boolean isVerified;
        @SerializedName("countryCode")
        public String countryCode;
        @SerializedName("username")
        public String username;
        @SerializedName("emailAddress")
        public String emailAddress;
        @SerializedName("provider")
        public String provider;
        @SerializedName("legalDocsToSign")
        public Boolean legalDocsToSign;

        @Override
        public boolean isValid() {
            return accountId != null;
        }
    }

    @Override
    public boolean isValid() {
        // TextUtils.isEmpty is true for null or "", so a response with activationToken "abc",
        // verificationCodeId "" and expiresIn 3600 fails; the account block and the other tokens
        // are not checked.
        return !TextUtils.isEmpty(activationToken) && !TextUtils.isEmpty(verificationCodeId) && expiresIn != 0;
    }
}
