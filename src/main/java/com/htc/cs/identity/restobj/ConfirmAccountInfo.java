package com.htc.cs.identity.restobj;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Body of the error that asks the user to confirm which existing account to use: the account the
 * request matched, the accounts associated with it and the captcha nonce for the confirmed retry.
 * Gson fills each field from the JSON key in its annotation.
 */
public class ConfirmAccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("account")
    public AccountInfo account;
    /**
     * The server sends the list under either key; the error reader copies "associatedAccounts"
     * here when this one is absent.
     */
    @SerializedName("associatedAccount")
    public List<AccountInfo> associatedAccount;
    @SerializedName("associatedAccounts")
    public List<AccountInfo> associatedAccounts;
    @SerializedName("captchaNonce")
    public String captchaNonce;

    /**
     * One existing account: its address (under "email" or "emailAddress") and its provider, such as
     * "google".
     */
    public static class AccountInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("email")
        public String email;
        @SerializedName("emailAddress")
        public String emailAddress;
        @SerializedName("provider")
        public String provider;
    }
}
