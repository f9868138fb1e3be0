/*
 * Creates the single HTC account for a Facebook sign-in. It checks that no account exists and the
 * required arguments are present, then adds the account with no password. It writes the user data,
 * including sub type "com.facebook.auth.login", which FacebookAccountAuthenticationHandler checks
 * before issuing tokens. It stores the default and refresh tokens and makes the account visible to
 * whitelisted packages. mAccntManager, mContext and mLogger are inherited from
 * HtcAuthenticatorHelper.
 */
package com.htc.cs.identity.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workaround.AccountVisibilityHelper;

import java.util.Set;
import java.util.UUID;

public class FacebookAuthenticatorHelper extends HtcAuthenticatorHelper {

	private AccountManager mSystemAccountManager;
	
	public FacebookAuthenticatorHelper(Context context) {
		super(context);
		mSystemAccountManager = AccountManager.get(context);
	}


	public Account addAccount(String accountName, String authToken, String refreshToken, UUID accountId, boolean isEmailVerified, String countryCode, UUID regionId, String serverUri, String facebookName, String facebookUid, boolean autoBackup, Set<String> tokenScopes, String profileServerUri) {
		mLogger.verbose();

		// The single-account check runs before argument validation, so an existing account yields
		// IllegalStateException even with bad arguments.
		if (getAccount() != null) {
			throw new IllegalStateException("Only one HTC Account is allowed to store.");
		}

		// refreshToken, tokenScopes and profileServerUri pass through unchecked; only the strings
		// and ids below are required.
		if (TextUtils.isEmpty(accountName)) {
			throw new IllegalArgumentException("'accountName' is null or empty.");
		}

		if (TextUtils.isEmpty(authToken)) {
			throw new IllegalArgumentException("'authToken' is null or empty.");
		}

		if (TextUtils.isEmpty(serverUri)) {
			throw new IllegalArgumentException("'serverUri' is null or empty.");
		}

        if (TextUtils.isEmpty(facebookName)) {
            throw new IllegalArgumentException("'facebookName' is null or empty.");
        }
        if (TextUtils.isEmpty(facebookUid)) {
            throw new IllegalArgumentException("'facebookUid' is null or empty.");
        }
		if (regionId == null) {
			throw new IllegalArgumentException("'regionId' is null.");
		}

		if (accountId == null) {
			throw new IllegalArgumentException("'accountId' is null.");
		}

		Account account = new Account(accountName, "com.htc.cs");

		// The account must exist before user data can be attached, so it is added first with a
		// null password and null user data, then filled key by key.
		mAccntManager.addAccountExplicitly(account, null, null);
		UserDataHelper.reset();

		UserDataHelper userDataHelper = UserDataHelper.get(mContext, account);
		userDataHelper.setUserData("accountId", accountId.toString());
		userDataHelper.setUserData("serverUri", serverUri);
		userDataHelper.setUserData("isEmailVerified",
				String.valueOf(isEmailVerified));
		userDataHelper.setUserData("regionId", regionId.toString());
		// One millisecond timestamp serves as both the auth timestamp and the sign-in timestamp.
		String now = String.valueOf(System.currentTimeMillis());
		userDataHelper.setUserData("authTimestamp", now);
		userDataHelper.setSignInTimestamp(now);
		userDataHelper.setUserData("accountSubType",
				"com.facebook.auth.login");
		
        userDataHelper.setSocialAccountName(facebookName);
        userDataHelper.setUserData("facebookUid", facebookUid);
        userDataHelper.setUserData("autoBackup", String.valueOf(autoBackup));
        userDataHelper.setTokenScopes(tokenScopes);
        userDataHelper.setProfileServerUri(profileServerUri);

		mLogger.debugS("Adding account: ", account, ", authTokenType: ",
                "default",
				", authToken: ", authToken, ", refreshToken: ", refreshToken, ", userData: ", userDataHelper.getBundle());

        // The token is stored under "default", the only type getAuthToken serves. The refresh
        // token goes under its own "refreshToken" type on the same account.
        mAccntManager.setAuthToken(account, "default", authToken);

        mAccntManager.setAuthToken(account, "refreshToken", refreshToken);

        AccountVisibilityHelper.setWhiteListPackageAccountVisible(mContext, account);

		mLogger.debug("Account added.");

		return account;
	}

}
