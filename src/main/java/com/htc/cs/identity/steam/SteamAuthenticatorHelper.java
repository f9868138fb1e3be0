/*
 * Creates the one HTC account of type "com.htc.cs" for a Steam sign-in and records its profile as
 * account user data. addAccount refuses to run when an account already exists, validates the
 * required arguments, and adds the account with no password. It then clears the UserDataHelper
 * cache and writes each field through a fresh helper. Finally it stores the access and refresh
 * tokens under "default" and "refreshToken" and makes the account visible to whitelisted packages.
 */
package com.htc.cs.identity.steam;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workaround.AccountVisibilityHelper;

import java.util.Set;
import java.util.UUID;

public class SteamAuthenticatorHelper extends HtcAuthenticatorHelper {

    public SteamAuthenticatorHelper(Context context) {
        super(context);
    }

    public Account addAccount(String accountName, String steamAccountName, String authToken,
            String refreshToken, UUID accountId, boolean isEmailVerified, String countryCode,
            UUID regionId, String serverUri, boolean autoBackup, Set<String> tokenScopes,
            String profileServerUri) {
        mLogger.verbose();
        // Checked before argument validation, so a second call fails with IllegalStateException
        // even when its arguments are valid.
        if (getAccount() != null) {
            throw new IllegalStateException("Only one HTC Account is allowed to store.");
        }
        if (TextUtils.isEmpty(accountName)) {
            throw new IllegalArgumentException("'accountName' is null or empty.");
        }
        if (TextUtils.isEmpty(steamAccountName)) {
            throw new IllegalArgumentException("'steamAccountName' is null or empty.");
        }
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("'authToken' is null or empty.");
        }
        // countryCode and profileServerUri are not checked here; they go to setUserData, which
        // throws on null or empty after the account has already been added.
        if (TextUtils.isEmpty(serverUri)) {
            throw new IllegalArgumentException("'serverUri' is null or empty.");
        }
        if (regionId == null) {
            throw new IllegalArgumentException("'regionId' is null.");
        }
        if (accountId == null) {
            throw new IllegalArgumentException("'accountId' is null.");
        }
        Account account = new Account(accountName, "com.htc.cs");
        mAccntManager.addAccountExplicitly(account, null, null);

        // Clearing the cache forces get to build a new helper that loads the keySet of this
        // freshly added account instead of reusing a cached one under the same hash key.
        UserDataHelper.reset();
        UserDataHelper helper = UserDataHelper.get(mContext, account);
        helper.setUserData("accountId", accountId.toString());
        helper.setSocialAccountName(steamAccountName);
        helper.setUserData("serverUri", serverUri);
        helper.setUserData("isEmailVerified", String.valueOf(isEmailVerified));
        helper.setUserData("regionId", regionId.toString());
        helper.setCountryCode(countryCode);
        // One timestamp is written to both authTimestamp and the sign-in tag, so the two values
        // match at creation.
        String now = String.valueOf(System.currentTimeMillis());
        helper.setUserData("authTimestamp", now);
        helper.setSignInTimestamp(now);
        // SteamAccountAuthenticationHandler compares against this value to decide whether to
        // return the Steam re-sign-in intent.
        helper.setUserData("accountSubType", "com.valvesoftware.android.steam");
        helper.setUserData("autoBackup", String.valueOf(autoBackup));
        // A null or empty scope set removes authTokenScopes instead of storing it.
        helper.setTokenScopes(tokenScopes);
        helper.setProfileServerUri(profileServerUri);
        mLogger.debugS("Adding account: ", account, ", authTokenType: ",
                "default", ", authToken: ", authToken, ", refreshToken: ", refreshToken,
                ", userData: ", helper.getBundle());
        mAccntManager.setAuthToken(account, "default", authToken);
        mAccntManager.setAuthToken(account, "refreshToken", refreshToken);

        // Set visibility
        AccountVisibilityHelper.setWhiteListPackageAccountVisible(mContext, account);

        mLogger.debug("Account added.");
        return account;
    }
}
