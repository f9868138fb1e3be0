/*
 * Answers account manager token requests for an HTC account that signed in through Sina Weibo
 * using a virtual account. getAuthToken serves only the "default" type. It renews the HTC token,
 * and if the virtual account token has expired it first renews that with the cached Sina token. If
 * Sina is rejected too, it returns a re-sign-in intent. getChinaSocialAuthToken returns the cached
 * Sina uid, token and name, or a re-sign-in intent when they are missing or the caller invalidated
 * the token. A missing HTC account becomes IllegalStateException.
 */
package com.htc.cs.identity.sinaweibo;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.R;
import com.htc.cs.identity.activity.ReSignInSinaActivity;
import com.htc.cs.identity.activity.ReSignInWithSinaActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.SinaAccountTokenExpiredException;
import com.htc.cs.identity.exception.VirtualAccountSocialTokenAuthFailedException;
import com.htc.cs.identity.exception.VirtualAccountTokenExpiredException;
import com.htc.cs.identity.legacy.vac.LocalStore;
import com.htc.cs.identity.restservice.VirtualAccountResource;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.virtualaccount.AbstractVirtualAccountAuthenticationHandler;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;

public class SinaAccountAuthenticationHandler extends AbstractVirtualAccountAuthenticationHandler {

	public SinaAccountAuthenticationHandler(Context context) {
		super(context);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, final Bundle options) throws NetworkErrorException,
			IdentityAuthenticatorInternalException {
		// Stays null, meaning this handler does not answer, when the account is not Sina-backed or
		// the type is not "default".
		Bundle bundle = null;

		if (isSignInWithSinaAccount() && "default".equals(authTokenType)) {
			mLogger.info("Getting authtoken from Sina associated HTC Account...");

			try {
				String authToken = renewHtcAccountToken(options);
				bundle = new Bundle();
				bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.htc.cs");
				bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
				bundle.putString("accountId", getAccountId());
				bundle.putString("socialAccountName", getSocialAccountName());
			} catch (VirtualAccountTokenExpiredException e) {
				// Renewal is tried only once. If the virtual account token still counts as expired
				// afterwards, it is reported as internal error 4.
				mLogger.warning(e.getMessage());
				// Renew VAC token.
				try {
					renewVirtualAccountToken(options);
					String authToken = renewHtcAccountToken(options);
					bundle = new Bundle();
					bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
					bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.htc.cs");
					bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
					bundle.putString("accountId", getAccountId());
					bundle.putString("socialAccountName", getSocialAccountName());
				} catch (SinaAccountTokenExpiredException e1) {
					// The Sina token is missing or was rejected, so the caller gets an intent to
					// sign in with Sina again instead of a token.
					bundle = getReSignInWithSinaBundle(response, options);
				} catch (VirtualAccountTokenExpiredException e1) {
					throw new IdentityAuthenticatorInternalException(4, e1.getMessage(), e1);
				}
			}
		}

		return bundle;
	}

	@Override
	public Bundle getChinaSocialAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, final Bundle options) throws IdentityAuthenticatorInternalException {
		Bundle bundle = null;

		if ("com.htc.cn.social.weibo".equals(authTokenType)) {
			try {
				// A missing option becomes an empty string, so the equals call below never sees
				// null.
				String invalidateToken = options.getString("invalidateToken", "");
				// If any of these three values is missing, the lookup throws
				// SinaAccountTokenExpiredException and the request falls through to the re-sign-in
				// bundle.
				String sinaUid = getSinaUid();
				String sinaToken = getSinaAuthToken();
				String sinaName = getSinaName();

				// Check if Sina token has been invalidated.
				if (invalidateToken.equals(sinaToken)) {
					mLogger.debugS("Invalidate Weibo socail token: ", sinaToken);
					try {
						// The cached token is cleared before throwing, so the catch below sends
						// the caller to re-sign-in.
						mAccntHelper.getUserDataHelper().clearSinaToken();
						throw new SinaAccountTokenExpiredException("Invalidated Weibo token and must be renewed.");
					} catch (HtcAccountNotExistsException e) {
						throw new IllegalStateException(e.getMessage(), e);
					}
				}

				bundle = new Bundle();
				// Both the account name and socialAccountName carry the Sina uid; the stored Sina
				// name goes under user_email.
				bundle.putString(AccountManager.KEY_ACCOUNT_NAME, sinaUid);
				bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.htc.cs");
				bundle.putString(AccountManager.KEY_AUTHTOKEN, sinaToken);
				bundle.putString("socialAccountName", sinaUid);
				bundle.putString("user_email", sinaName);
			} catch (SinaAccountTokenExpiredException e) {
				bundle = getReSignInSinaBundle(response, options);
			}
		}

		return bundle;
	}

	/**
	 * Missing data is reported as an expired Sina token so callers handle it with re-sign-in,
	 * while a missing HTC account counts as an illegal state.
	 */
	public String getSinaAuthToken() throws SinaAccountTokenExpiredException {
		try {
			return mAccntHelper.getUserDataHelper().getSinaToken();
		} catch (MissingUserDataException e) {
			throw new SinaAccountTokenExpiredException(e.getMessage(), e);
		} catch (HtcAccountNotExistsException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public String getSinaUid() throws SinaAccountTokenExpiredException {
		try {
			return mAccntHelper.getUserDataHelper().getSinaUid();
		} catch (MissingUserDataException e) {
			throw new SinaAccountTokenExpiredException(e.getMessage(), e);
		} catch (HtcAccountNotExistsException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public String getSinaName() throws SinaAccountTokenExpiredException {
		try {
			return mAccntHelper.getUserDataHelper().getSinaName();
		} catch (MissingUserDataException e) {
			throw new SinaAccountTokenExpiredException(e.getMessage(), e);
		} catch (HtcAccountNotExistsException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Returns true only when the subtype is "com.htc.cn.virtual" and the virtual account subtype
	 * is "weibo". If reading the virtual subtype fails after the subtype was read, the legacy
	 * "virtual" store's login_method is used and copied into user data. If the subtype itself is
	 * missing, type stays null and the result is false.
	 */
	private boolean isSignInWithSinaAccount() {
		boolean result = false;
		UserDataHelper userData = null;
		String type = null;
		String vacSubType = null;
		try {
			userData = mAccntHelper.getUserDataHelper();
			type = userData.getSubType();
			vacSubType = userData.getVirtualAccountSubType();
		} catch (HtcAccountNotExistsException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} catch (MissingUserDataException e) {
			LocalStore ls = new LocalStore(mContext, "virtual");
			vacSubType = ls.getString("login_method", null);
			mLogger.debugS("VAC Login method=", vacSubType);
			if (TextUtils.isEmpty(vacSubType) || TextUtils.isEmpty(type)) {
				mLogger.info(e);
				return false;
			}
			// Copied back so later calls find the subtype in user data without reading the legacy
			// store.
			userData.setVirtualAccountSubType(vacSubType);
		}

		if ("com.htc.cn.virtual".equals(type)
				&& VirtualAccountResource.AccountType.SINA.getValue().equals(vacSubType)) {
			result = true;
		}

		return result;
	}

	/**
	 * Takes the Sina token from user data. A social-token rejection from the virtual account
	 * server is rethrown as SinaAccountTokenExpiredException, which getAuthToken turns into a
	 * re-sign-in bundle.
	 */
	private void renewVirtualAccountToken(final Bundle getAuthTokenOptions)
			throws SinaAccountTokenExpiredException, NetworkErrorException,
			IdentityAuthenticatorInternalException {
		mLogger.debug("Renewing virtual account token with cached Sina account token...");
		String socialToken = getSinaAuthToken();
		try {
			renewVirtualAccountTokenWithSocialAccount(getAuthTokenOptions, socialToken,
					VirtualAccountResource.AccountType.SINA);
		} catch (VirtualAccountSocialTokenAuthFailedException e) {
			throw new SinaAccountTokenExpiredException(e.getMessage(), e);
		}
	}

	private Bundle getReSignInWithSinaBundle(AccountAuthenticatorResponse response, final Bundle getAuthTokenOptions) {
		Bundle result = new Bundle();

		Intent intent = new Intent(mContext, ReSignInWithSinaActivity.class);
		intent.putExtra("accountAuthenticatorResponse", response);
		// This writes integratedAppId, set to the caller's package name, into the caller's options
		// bundle, which then travels inside the intent.
		getAuthTokenOptions.putString("integratedAppId", getAuthTokenOptions.getString("androidPackageName"));
		intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", getAuthTokenOptions);
		ServiceNameUtils.passSourceService2Intent(intent, getAuthTokenOptions.getString("androidPackageName"));

		// Instead of a token, the result carries the intent to launch and a failure message for
		// the caller.
		result.putParcelable("intent", intent);
		result.putString("authFailedMessage", mContext.getString(R.string.notification_des_auth_fail));
		return result;
	}

	/**
	 * Unlike getReSignInWithSinaBundle, this opens ReSignInSinaActivity and leaves the options
	 * without integratedAppId.
	 */
	private Bundle getReSignInSinaBundle(AccountAuthenticatorResponse response, final Bundle getAuthTokenOptions) {
		Bundle result = new Bundle();

		Intent intent = new Intent(mContext, ReSignInSinaActivity.class);
		intent.putExtra("accountAuthenticatorResponse", response);
		intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", getAuthTokenOptions);
		ServiceNameUtils.passSourceService2Intent(intent, getAuthTokenOptions.getString("androidPackageName"));

		result.putParcelable("intent", intent);
		result.putString("authFailedMessage", mContext.getString(R.string.notification_des_auth_fail));
		return result;
	}
}
