package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

import java.util.List;
import java.util.UUID;

/**
 * Request body for signing in or up with a social account's token (Facebook, Google, virtual
 * account). Sign-in sends only the token, client id and scopes; sign-up adds the account block and
 * the confirm flags. Gson writes each field under the JSON key in its annotation and skips null
 * ones.
 */
public class SigninWithSocialPayload extends RestObject {

    private static final long serialVersionUID = 1L;

    @SerializedName("socialAccessToken")
    public String socialAccessToken;
    @SerializedName("clientId")
    public String clientId;
    @SerializedName("account")
    public AccountDetail account;
    @SerializedName("scopes")
    public List<String> scopes;
    @SerializedName("confirm")
    public Boolean confirm;
    @SerializedName("enableMultipleBlocker")
    public Boolean enableMultipleBlocker;

    /**
     * All fields are optional, and this block never fails validation.
     */
    public static class AccountDetail extends RestObject {

        private static final long serialVersionUID = 1L;

        @SerializedName("regionId")
        public UUID regionId;
        @SerializedName("languageCode")
        public String languageCode;
        @SerializedName("secondEmail")
        public String secondEmail;

        @Override
        public boolean isValid() {
            return true;
        }
    }

    /**
     * Needs the social token and clientId. scopes must be non-null but may be empty. The account
     * block is not consulted.
     */
    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(socialAccessToken) && !TextUtils.isEmpty(clientId) && scopes != null;
    }
}
