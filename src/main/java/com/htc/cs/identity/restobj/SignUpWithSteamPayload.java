/*
 * Request body for a sign-up made of a client id, requested scopes, a signupToken, an account
 * block with region and second email, and optional confirm, dryRun and enableMultipleBlocker
 * flags. isValid requires a non-empty clientId and signupToken and a non-null scopes list, and
 * does not consult the account block.
 */
package com.htc.cs.identity.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.htc.lib1.cs.RestObject;

import java.util.List;

public class SignUpWithSteamPayload extends RestObject {

    private static final long serialVersionUID = 1L;

    @SerializedName("clientId")
    public String clientId;
    @SerializedName("account")
    public AccountDetail account;
    @SerializedName("scopes")
    public List<String> scopes;
    @SerializedName("signupToken")
    public String signupToken;
    @SerializedName("confirm")
    public Boolean confirm;
    @SerializedName("dryRun")
    public Boolean dryRun;
    @SerializedName("enableMultipleBlocker")
    public Boolean enableMultipleBlocker;

    public static class AccountDetail extends RestObject {

        private static final long serialVersionUID = 1L;

        @SerializedName("regionId")
        public String regionId;
        @SerializedName("secondEmail")
        public String secondEmail;

        /**
         * Returns true for any instance, including one with both fields null.
         */
        @Override
        public boolean isValid(){
            return true;
        }
    }

    @Override
    public boolean isValid() {
        // An empty scopes list passes, since only null is rejected.
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(signupToken) && scopes != null;
    }
}
