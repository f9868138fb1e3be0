/*
 * Serves HTC auth-token requests for an HTC account created from a Google account. For the
 * "default" token type on an account whose subtype is "com.google", it checks that the linked
 * Google account is still on the device, runs ReSignInWithGoogleWorkflow for a fresh token and
 * returns it with the account name, type, social account name and account id. A missing Google
 * account, missing user data or a re-sign-in demand yields a bundle carrying an intent to
 * ReSignInWithGoogleActivity instead of a token. Network, sign-up confirmation, HTTP and
 * unexpected failures are thrown, and any other subtype or token type gets a null bundle.
 */
package com.htc.cs.identity.googleplus;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.identity.AuthenticationHandler;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.activity.ReSignInWithGoogleActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.ReSignInRequiredException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workflow.ReSignInWithGoogleWorkflow;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.UnexpectedException;

public class GoogleAccountAuthenticationHandler implements AuthenticationHandler {
	
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	private Context mContext;
	/**
	 * Supplies the stored user data and the device's Google account lookup.
	 */
	private GoogleAuthenticatorHelper mAccntHelper;
	
	public GoogleAccountAuthenticationHandler(Context context) {
		// The context is needed for the helper, the workflow and the re-sign-in intent, so null is
		// rejected up front.
		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}
		mContext = context;
		mAccntHelper = new GoogleAuthenticatorHelper(context);
	}

	@Override
	public Bundle getAuthToken(
		AccountAuthenticatorResponse response,
		Account account,
		String authTokenType,
		Bundle options) throws NetworkErrorException, IdentityAuthenticatorInternalException {
		
		try {
			// Workflow failures are only recorded in these locals inside the inner try and mapped
			// to results after it; the if-chain below fixes their precedence, with re-sign-in
			// first.
			ReSignInRequiredException reSignInException = null;
			UnexpectedNetworkException networkException = null;
			NeedSignupConfirmException signupConfirmException = null;
			UnexpectedHttpException httpException = null;
			UnexpectedException unexpectedException = null;
			MissingUserDataException missingUserDataException = null;
			Bundle bundle = null;
			
			UserDataHelper userData = mAccntHelper.getUserDataHelper();
			if ("com.google".equals(userData.getSubType()) && 
				"default".equals(authTokenType))  {
				mLogger.info("Getting HTC authtoken from Google associated HTC Account...");
				// options must be non-null; the package name, client id and scope are read from it
				// without checks.
				String packageName = options.getString("androidPackageName");
				String clientId = options.getString("integratedAppClientId");
				String scope = options.getString("integratedAppScope");
				// The source service name passed to the workflow is the calling package name.
				String sourceServiceName = packageName;
				try {
					String googleUid = userData.getGoogleUid();
					String socialAccountName = null;
					try {
						socialAccountName = userData.getSocialAccountName();
					} catch (MissingUserDataException e) {
						// no name has been stored initially,
						// use the default Google account name
						socialAccountName = account.name;
						// The first call falls back to the name of the passed account and stores
						// it, so later calls read it from user data.
						userData.setSocialAccountName(socialAccountName);
					}
					
					if (!mAccntHelper.googleAccountExists(socialAccountName)) {
						mLogger.info("The associated Google account not exist, select account again.");
						// No Google intent is passed here, since no Google call has failed yet.
						return getReSignInWithGoogleBundle(response, authTokenType, options, null);
					} else {
						// execute() may throw any of the exceptions caught below; a token is only
						// put in the bundle when it returns.
						String authToken = new ReSignInWithGoogleWorkflow(
									mContext, socialAccountName, googleUid, clientId, packageName, scope, sourceServiceName
						).execute();
						// succeed to get authtoken
						bundle = new Bundle();
						bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
						bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
						bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
						bundle.putString("socialAccountName", socialAccountName);
						
						java.util.UUID accntId;
						try {
							accntId = mAccntHelper.getUserDataHelper().getAccountId();
							bundle.putString("accountId", accntId.toString());
						} catch (MissingUserDataException e) {
							// A token was obtained but the account id is missing; this becomes an
							// internal error with code 4.
							throw new IdentityAuthenticatorInternalException(4, e.getMessage());
						}
					}
				} catch (ReSignInRequiredException e) {
					reSignInException = e;
				} catch (MissingUserDataException e) {
					missingUserDataException = e;
					
					mLogger.warning(missingUserDataException);
					Bundle reSignInBundle = getReSignInWithGoogleBundle(response, authTokenType, options, null);
					return reSignInBundle;
				} catch (UnexpectedNetworkException e) {
					networkException = e;
				} catch (NeedSignupConfirmException e) {
					signupConfirmException = e; 
				} catch (UnexpectedHttpException e) {
					httpException = e;
				} catch (UnexpectedException e) {
					unexpectedException = e;
				}
			} 
			
			// re-check if need to error handling
			if (reSignInException != null) {
				mLogger.warning(reSignInException);
				// The exception's own intent is handed to the re-sign-in activity as its Google
				// intent.
				bundle = getReSignInWithGoogleBundle(response, authTokenType, options, reSignInException.getIntent());
			} else if (networkException != null) {
				// cannot verify if HTC auth token is available, throws exception
				mLogger.error(networkException);
				// Wrapped as the AccountManager NetworkErrorException this method declares.
				throw new NetworkErrorException(networkException.getMessage(), networkException);
			} else if (signupConfirmException != null) {
				throw new IdentityAuthenticatorInternalException(
					1, signupConfirmException.getMessage(), signupConfirmException);
			} else if (httpException != null) {
				throw new IdentityAuthenticatorInternalException(
						1, httpException.getMessage(), httpException);
			} else if (unexpectedException != null) {
				throw new IdentityAuthenticatorInternalException(
						4, unexpectedException.getMessage(), unexpectedException);
			}
			return bundle;
		} catch (HtcAccountNotExistsException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * Builds an AccountManager result carrying an intent to ReSignInWithGoogleActivity plus a
	 * failure message; the intent holds the authenticator response so the activity can answer the
	 * original caller. It also writes "integratedAppId" into the caller's options bundle before
	 * attaching that bundle to the intent.
	 */
	private Bundle getReSignInWithGoogleBundle(AccountAuthenticatorResponse response, String authTokenType, Bundle options, Intent onExceptionIntent) {
		Bundle result = new Bundle();
		Intent intent = new Intent(mContext, ReSignInWithGoogleActivity.class);
		intent.putExtra("com.htc.cs.identity.REQUEST_TYPE", "requestHtcAuthToken");
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		intent.putExtra("com.htc.cs.identity.GOOGLE_INTENT", onExceptionIntent);
		options.putString("integratedAppId", options.getString("androidPackageName"));
		intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", options);
		ServiceNameUtils.passSourceService2Intent(intent, options.getString("androidPackageName"));
		
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		result.putString(AccountManager.KEY_AUTH_FAILED_MESSAGE, mContext.getString(R.string.notification_des_auth_fail));
		return result;
	}

}
