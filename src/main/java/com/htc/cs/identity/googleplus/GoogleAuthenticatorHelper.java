/*
 * Extends HtcAuthenticatorHelper with Google-specific account work: finding a Google account on
 * the device by name through the system AccountManager, getting a Google OAuth token for it,
 * checking Play services status, invalidating Google tokens and creating the one HTC account that
 * is linked to a Google account. addAccount checks its arguments, registers the account, writes
 * the link data and two tokens, then makes it visible to whitelisted packages.
 * mSystemAccountManager is this class's own handle, while mAccntManager, mContext and mLogger come
 * from the parent.
 */
package com.htc.cs.identity.googleplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workaround.AccountVisibilityHelper;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class GoogleAuthenticatorHelper extends HtcAuthenticatorHelper {
	
	/**
	 * Used only to list accounts of type "com.google".
	 */
	private AccountManager mSystemAccountManager;
	
	public GoogleAuthenticatorHelper(Context context) {
		super(context);
		mSystemAccountManager = AccountManager.get(context);
	}

	public boolean isGooglePlayServicesInstalled() {
		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		// Update-required and disabled also count as installed, so only statuses outside these
		// three, such as a missing service, give false.
		boolean result = (statusCode == ConnectionResult.SUCCESS) || (statusCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) || (statusCode == ConnectionResult.SERVICE_DISABLED);
		mLogger.debug("statusCode=", statusCode, ", result=", result);
		return result;
	}
	
	public Account getGoogleAccount(String socialAccountName) {
		// Linear scan with a case-sensitive exact name match; no match, or a null name, gives
		// null.
		Account[] googleAccnts = mSystemAccountManager.getAccountsByType("com.google");
		for (Account accnt : googleAccnts) {
			if (accnt.name.equals(socialAccountName)) {
				return accnt;
			}
		}
		return null;
	}
	
	public boolean googleAccountExists(String socialAccountName) {
		boolean result = (getGoogleAccount(socialAccountName) != null);
		mLogger.verbose(result);
		return result;
	}
	
	/**
	 * Asks for the "profile" and "email" OAuth2 scopes, and throws IllegalStateException when no
	 * Google account has that name.
	 */
	public String getGoogleAuthToken(String socialAccountName) throws UserRecoverableAuthException, GoogleAuthException, IOException {
		Account account = getGoogleAccount(socialAccountName);
		if (account != null) {
			String scopes = "oauth2:profile email";
			String token = GoogleAuthUtil.getToken(mContext, socialAccountName, scopes);
			return token;
		} else {
			throw new IllegalStateException("Google account with name '" + socialAccountName + "' does not exist.");
		}
	}

	/**
	 * Add new HTC Account with Google account info in system AccountManager
	 * @param htcAccntName HTC account name
	 * @param socialAccountName Google account name
	 * @param uid Google account UID
	 * @param authToken HTC auth token 
	 * @param refreshToken Refresh token
	 * @param accountId HTC internal account id
	 * @param isEmailVerified is email verified or not
	 * @param countryCode Country code
	 * @param regionId Region id
	 * @param serverUrl Server URI
	 * @return created Google based HTC Account instance
	 */
	public Account addAccount(String htcAccntName, String socialAccountName, String uid, 
	        String authToken, String refreshToken, java.util.UUID accountId, boolean isEmailVerified,
	        String countryCode, java.util.UUID regionId, String serverUrl, boolean autoBackup, 
			Set<String> tokenScopes, String profileServerUrl) {
		mLogger.verbose();
		// The single-account rule is checked before any argument, so an existing account wins over
		// bad input.
		if (getAccount() != null) {
			throw new IllegalStateException("Only one HTC Account is allowed to store.");
		}
		
		// refreshToken, tokenScopes and profileServerUrl are not checked; only the names, uid,
		// auth token, server URL and the two UUIDs are.
		if (TextUtils.isEmpty(htcAccntName)) {
			throw new IllegalArgumentException("'accountName' is null or empty.");
		}
		if (TextUtils.isEmpty(socialAccountName)) {
			throw new IllegalArgumentException("'googleAccountName' is null or empty.");
		}
		if (TextUtils.isEmpty(uid)) {
			throw new IllegalArgumentException("'uid' is null or empty.");
		}
		if (TextUtils.isEmpty(authToken)) {
			throw new IllegalArgumentException("'authToken' is null or empty.");
		}
		if (TextUtils.isEmpty(serverUrl)) {
			throw new IllegalArgumentException("'serverUri' is null or empty.");
		}
		if (regionId == null) {
			throw new IllegalArgumentException("'regionId' is null.");
		}
		if (accountId == null) {
			throw new IllegalArgumentException("'accountId' is null.");
		}
		
		Account account = new Account(htcAccntName, "com.htc.cs");

		// Registered with no password and no initial user data; the boolean result is not checked.
		mAccntManager.addAccountExplicitly(account, null, null);
		// Reset the userdata cache
		UserDataHelper.reset();
		
		// After the reset, get() builds the helper for the new account.
		UserDataHelper userData = UserDataHelper.get(mContext, account);
		userData.setUserData("accountId", accountId.toString());
		userData.setSocialAccountName(socialAccountName);
		userData.setUserData("googlePlusUid", uid);
		userData.setUserData("serverUri", serverUrl);
		userData.setUserData("isEmailVerified", String.valueOf(isEmailVerified));
		userData.setUserData("regionId", regionId.toString());
		// One timestamp serves both as the auth timestamp and the sign-in timestamp.
		String ts = String.valueOf(System.currentTimeMillis());
		userData.setUserData("authTimestamp", ts);
		userData.setSignInTimestamp(ts);
		// GoogleAccountAuthenticationHandler serves tokens only for accounts carrying this
		// "com.google" subtype.
		userData.setUserData("accountSubType", "com.google");
		userData.setUserData("autoBackup", String.valueOf(autoBackup));
		userData.setTokenScopes(tokenScopes);
		userData.setProfileServerUri(profileServerUrl);
		
		mLogger.debugS("Adding account: ", account,
			", authTokenType: ", "default",
			", authToken: ", authToken,
			", refreshToken: ", refreshToken,
			", userData: ", userData.getBundle());
		
		// The HTC token is stored under "default", the type the handler serves, and the refresh
		// token under its own type.
		mAccntManager.setAuthToken(account, "default", authToken);
		mAccntManager.setAuthToken(account, "refreshToken", refreshToken);
		
		// Runs last, once the account, its data and its tokens are all stored.
		AccountVisibilityHelper.setWhiteListPackageAccountVisible(mContext, account);
		
		mLogger.debug("Account added.");
		return account;
		
	}
	
	public void invalidateGoogleToken(String authToken) {
		mLogger.verboseS(authToken);
		// Removes the token from the cache for type "com.google", so a later getGoogleAuthToken
		// has to fetch a new one.
		mAccntManager.invalidateAuthToken("com.google", authToken);
	}
}
