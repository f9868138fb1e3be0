/*
 * Creates the single stored account for a phone number instead of an email address. It repeats the
 * parent's validation and storage steps rather than calling super.addAccount: it requires
 * phoneNumber, stores it as the social account name and sets the sub-type to "phone". Changes to
 * the parent's steps are not inherited here.
 */
package com.htc.cs.identity;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workaround.AccountVisibilityHelper;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class HtcPhoneAuthenticatorHelper extends HtcAuthenticatorHelper {

    public HtcPhoneAuthenticatorHelper(Context context) {
        super(context);
    }

    @Override
    public Account addAccount(String accountName, String authToken, String refreshToken, 
            UUID accountId, boolean isVerified, String countryCode, String serverUri, 
            String phoneNumber, boolean autoBackup, Set<String> tokenScopes, String profileServerUri) throws IOException {
        mLogger.verbose();
        // Same one-account rule as the parent, checked before anything is written.
        if (getAccount() != null) throw new IllegalStateException("Only one HTC Account is allowed to store.");

        if (TextUtils.isEmpty(accountName)) throw new IllegalArgumentException("'accountName' is null or empty.");
        if (TextUtils.isEmpty(authToken)) throw new IllegalArgumentException("'authKey' is null or empty.");
        if (TextUtils.isEmpty(serverUri)) throw new IllegalArgumentException("'serverUri' is null or empty.");
        if (TextUtils.isEmpty(phoneNumber)) throw new IllegalArgumentException("'phoneNumber' is null or empty.");
        if (accountId == null) throw new IllegalArgumentException("'accountId' is null.");

        Account account = new Account(accountName, "com.htc.cs");
        mAccntManager.addAccountExplicitly(account, null, null);

        UserDataHelper.reset();
        UserDataHelper userData = UserDataHelper.get(mContext, account);
        userData.setUserData("accountId", accountId.toString());
        userData.setUserData("serverUri", serverUri);
        // isVerified is stored under the "isEmailVerified" key, the same key the parent uses.
        userData.setUserData("isEmailVerified", String.valueOf(isVerified));
        // Use the current time as both the auth token timestamp and the sign-in timestamp.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        userData.setUserData("authTimestamp", timeStamp);
        userData.setSignInTimestamp(timeStamp);
        userData.setUserData("accountSubType", 
                "com.htc.cs");
        userData.setUserData("autoBackup", String.valueOf(autoBackup));
        // The phone number goes where the parent stores the email address.
        userData.setSocialAccountName(phoneNumber);
        userData.setTokenScopes(tokenScopes);
        userData.setProfileServerUri(profileServerUri);
        
        // Further specify to PHONE sub-type
        userData.setHtcNativeAccountSubType("phone");
        
        mLogger.debugS("Adding account: ", account, ", userData: ", userData.getBundle());
        // Token types match the parent's, so getDefaultAuthToken and getRefreshToken work the same
        // for phone accounts.
        mAccntManager.setAuthToken(account, "default", authToken);
        mAccntManager.setAuthToken(account, "refreshToken", refreshToken);
        AccountVisibilityHelper.setWhiteListPackageAccountVisible(mContext, account);

        // Remember the added account name for AccountAddRemoveHandler.
        new SharedPrefsHelper(mContext, "account_prefs",
                "com.htc.cs.identity.receivers.handlers.AccountAddRemoveHandler")
                .putString("accountName", accountName);
        
        mLogger.debug("Account added.");
    
        return account;
    }
}
