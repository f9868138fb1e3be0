/*
 * Creates the single HTC Account of type "com.htc.cs" for a virtual sign-in, storing its user
 * data, auth tokens and visibility in one pass.
 */
package com.htc.cs.identity.virtualaccount;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workaround.AccountVisibilityHelper;

import java.util.Set;
import java.util.UUID;

public class VirtualAccountAuthenticatorHelper extends HtcAuthenticatorHelper {
    public VirtualAccountAuthenticatorHelper(Context context) {
        super(context);
    }
    
    /**
     * Refuses to run if any HTC Account already exists. The name, virtual uid, virtual token, auth
     * token and server URI must be non-empty and the account id non-null; the refresh token,
     * scopes and profile server URI are passed on unchecked.
     */
    public Account addAccount(String name, String vUid, String vToken, String authToken, String refreshToken, UUID accountId, boolean isEmailVerified, String cc, String serverUri, boolean autoBackup, Set<String> subTokenScopes, String profileServerUri) {
        mLogger.verbose();
        if (getAccount() != null) {
            throw new IllegalStateException("Only one HTC Account is allowed to store.");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("'accountName' is null or empty.");
        }
        if (TextUtils.isEmpty(vUid)) {
            throw new IllegalArgumentException("'virtualUid' is null or empty.");
        }
        if (TextUtils.isEmpty(vToken)) {
            throw new IllegalArgumentException("'virtualToken' is null or empty.");
        }
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("'authToken' is null or empty.");
        }
        if (TextUtils.isEmpty(serverUri)) {
            throw new IllegalArgumentException("'serverUri' is null or empty.");
        }
        if (accountId == null) {
            throw new IllegalArgumentException("'accountId' is null.");
        }
        Account account = new Account(name, "com.htc.cs");
        // The account is added without a password or initial bundle; all user data is written
        // afterwards, one key at a time, through the helper.
        mAccntManager.addAccountExplicitly(account, null, null);
        UserDataHelper.reset();
        UserDataHelper userData = UserDataHelper.get(mContext, account);
        userData.setUserData("accountId", accountId.toString());
        userData.setUserData("virtualAccountUid", vUid);
        userData.setUserData("virtualAccountToken", vToken);
        userData.setUserData("serverUri", serverUri);
        userData.setUserData("isEmailVerified", String.valueOf(isEmailVerified));
        // One timestamp string is used for both the auth and sign-in times, so the two always
        // match.
        String timestamp = String.valueOf(System.currentTimeMillis());
        userData.setUserData("authTimestamp", timestamp);
        userData.setSignInTimestamp(timestamp);
        // The sub-type marks this account as a virtual one, as opposed to other HTC Account kinds.
        userData.setUserData("accountSubType", "com.htc.cn.virtual");
        userData.setUserData("autoBackup", String.valueOf(autoBackup));
        userData.setTokenScopes(subTokenScopes);
        userData.setProfileServerUri(profileServerUri);
        mLogger.debugS("Adding account: ", account, ", authTokenType: ", "default", ", authToken: ", authToken,
                ", refreshToken: ", refreshToken, ", userData: ", userData.getBundle());
        // The auth token and refresh token are stored under the "default" and "refreshToken" types
        // after the user data is written. Making the account visible to whitelisted packages is
        // the last step.
        mAccntManager.setAuthToken(account, "default", authToken);
        mAccntManager.setAuthToken(account, "refreshToken", refreshToken);
        AccountVisibilityHelper.setWhiteListPackageAccountVisible(mContext, account);
        mLogger.debug("Account added.");
        return account;
    }
}
