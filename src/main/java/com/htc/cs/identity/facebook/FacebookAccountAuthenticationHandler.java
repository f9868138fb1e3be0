/*
 * Serves auth tokens for an HTC account whose sub type is Facebook login and only for token type
 * "default"; every other case returns null. Client id, scopes and package name come from the
 * options bundle. They feed ReSignInWithFacebookWorkflow, whose token is returned in a standard
 * AccountManager bundle together with the account id and social account name. An invalid Facebook
 * token instead yields a bundle with an intent that opens ReSignInWithFacebookActivity. Network
 * and workflow errors are mapped to NetworkErrorException or
 * IdentityAuthenticatorInternalException codes.
 */
package com.htc.cs.identity.facebook;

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
import com.htc.cs.identity.activity.ReSignInWithFacebookActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;
import com.htc.cs.identity.exception.InvalidFacebookTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.workflow.ReSignInWithFacebookWorkflow;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.UnexpectedException;

public class FacebookAccountAuthenticationHandler implements AuthenticationHandler {

	/**
	 * Reads the sub type, social account name and account id from the stored account's user data.
	 */
	private FacebookAuthenticatorHelper mAccntHelper;
	private Context mContext;
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	public FacebookAccountAuthenticationHandler(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}

		mContext = context;
		mAccntHelper = new FacebookAuthenticatorHelper(context);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException, IdentityAuthenticatorInternalException {
		try {
			// Stays null unless the sub type and token type both match, and null is what the
			// caller then receives.
			Bundle resultBundle = null;

			if ("com.facebook.auth.login".equals(mAccntHelper.getUserDataHelper().getSubType())
					&& "default".equals(authTokenType)) {
				mLogger.info("Getting authtoken from Facebook associated HTC Account...");

				String clientId = options.getString("integratedAppClientId");
                String source = options.getString("androidPackageName");
                String service = options.getString("androidPackageName");
                String appScopes = options.getString("integratedAppScope");
                String socialAccountName = null;

				// When the social account name is missing, it is filled from the account name and
				// written back, so later calls find it stored.
				try {
					socialAccountName = mAccntHelper.getUserDataHelper().getSocialAccountName();
				} catch (MissingUserDataException e) {
					socialAccountName = mAccntHelper.getName();
					mAccntHelper.getUserDataHelper().setSocialAccountName(socialAccountName);
				}

				try {
					ReSignInWithFacebookWorkflow workflow = new ReSignInWithFacebookWorkflow(mContext, clientId, service, appScopes, source);
                    String FacebookAuthToken = workflow.execute();
					resultBundle = new Bundle();
					// The bundle carries the token plus the name and type of the account passed
					// in, as AccountManager expects.
					resultBundle.putString(AccountManager.KEY_AUTHTOKEN, FacebookAuthToken);
					resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
					resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

					try {
						resultBundle.putString("accountId", mAccntHelper.getUserDataHelper()
										.getAccountId().toString());
					} catch (MissingUserDataException e) {
						// A missing account id fails the whole request with code 4 rather than
						// returning a bundle without it.
						throw new IdentityAuthenticatorInternalException(4,
								e.getMessage());
					}

					resultBundle.putString("socialAccountName", socialAccountName);

				} catch (InvalidFacebookTokenException e) {
                    mLogger.warning(e);
					// Returning KEY_INTENT instead of KEY_AUTHTOKEN makes the AccountManager
					// caller prompt the user to sign in again.
					resultBundle = getReSignInWithFacebookBundle(response, options);

				} catch (UnexpectedNetworkException e) {
					mLogger.error(e);
					throw new NetworkErrorException(e.getMessage(), e);

				} catch (NeedSignupConfirmException e) {
					// Sign-up confirmation and HTTP errors both map to code 1, while the generic
					// workflow failure maps to code 4.
					throw new IdentityAuthenticatorInternalException(1, e.getMessage(),
							e);
				} catch (UnexpectedHttpException e) {
					throw new IdentityAuthenticatorInternalException(1, e.getMessage(),
							e);

				} catch (UnexpectedException e) {
					throw new IdentityAuthenticatorInternalException(4,
							e.getMessage(), e);

				}

			}

			return resultBundle;
		} catch (HtcAccountNotExistsException e) {
			// A missing HTC account becomes an unchecked IllegalStateException rather than a
			// declared error.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Puts the authenticator response into the intent so the activity can answer the original
	 * token request.
	 */
	private Bundle getReSignInWithFacebookBundle(AccountAuthenticatorResponse response, Bundle options) {
		Bundle result = new Bundle();

		Intent intent = new Intent(mContext, ReSignInWithFacebookActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		// This writes into the caller's options bundle itself, copying the package name under
		// "integratedAppId" before the bundle is attached to the intent.
		options.putString("integratedAppId",
                options.getString("androidPackageName"));
		intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", options);
		ServiceNameUtils.passSourceService2Intent(intent,
                options.getString("androidPackageName"));
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		result.putString("authFailedMessage", mContext.getString(R.string.notification_des_auth_fail));

		return result;
	}

}
