/*
 * Produces the AccountManager result for a "default" auth token on a regular HTC account.
 * getAuthToken runs a ReSignInWorkflow built from the caller package, client ID and scope found in
 * options. On success it returns the token together with the account name, account type and stored
 * account ID. Bad credentials or a suspended account give a bundle whose intent opens
 * ReSignInActivity, built by getReSignInBundle, and an unverified email gives the
 * email-verification bundle. Network, HTTP and other workflow failures are rethrown as
 * NetworkErrorException or IdentityAuthenticatorInternalException, and any other token type gets a
 * null result.
 */
package com.htc.cs.identity.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.identity.AuthenticationHandler;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.activity.ReSignInActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.emailverification.EmailVerifyUtils;
import com.htc.cs.identity.exception.AccountSuspendedException;
import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedVerifyEmailException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workflow.ReSignInWorkflow;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.UnexpectedException;

/**
 * The authentication handler for getting authentication token from HTC account (normal
 * account).
 */
public class HtcAccountAuthenticationHandler implements AuthenticationHandler {

    private Context mContext;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private HtcAuthenticatorHelper mHtcAuthenticatorHelper;

    public HtcAccountAuthenticationHandler(Context context) {
        if (context == null)
            throw new IllegalArgumentException("'context' is null.");

        mContext = context;

        mHtcAuthenticatorHelper = new HtcAuthenticatorHelper(mContext);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException,
            IdentityAuthenticatorInternalException {

        Bundle resultBundle = null;
        mLogger.info("Getting authtoken from regular HTC Account...");

        // Only the "default" token type is handled; for any other value no workflow runs and null
        // is returned.
        if ("default".equals(authTokenType)) {
            String packageName = options.getString("androidPackageName");
            // These client ID and scope keys are the same ones IdentityAuthenticator's auto-fill
            // writes from the caller package's OAuth2 config.
            String clientId = options.getString("integratedAppClientId");
            String scope = options.getString("integratedAppScope");

            ReSignInWorkflow workflow = new ReSignInWorkflow(mContext,
                    options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME), clientId,
                    packageName, scope);

            try {
                // Each workflow failure arrives as one of the exceptions caught below, so the
                // success bundle is only built when a token comes back.
                String token = workflow.execute();

                // Add the token to the bundle for logging in.
                resultBundle = new Bundle();
                resultBundle.putString(AccountManager.KEY_AUTHTOKEN, token);

                // Add account name, account type and accountId to the bundle.
                resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                try {
                    // A missing account ID is turned into an internal error instead of returning a
                    // token bundle without it, and the partly filled bundle is dropped.
                    UserDataHelper helper = UserDataHelper.get(mContext, account);
                    String accountId = helper.getAccountId().toString();
                    resultBundle.putString("accountId", accountId);
                } catch (MissingUserDataException e) {
                    throw new IdentityAuthenticatorInternalException(
                            4, e.getMessage());
                }
            } catch (InvalidCredentialsException e) {
                mLogger.warning(e);
                // Prompt user to input the password again.
                resultBundle = getReSignInBundle(response, options);
            } catch (AccountSuspendedException e) {
                mLogger.warning(e);
                // For suspended user, prompt user to sign in again.
                resultBundle = getReSignInBundle(response, options);
            } catch (NeedVerifyEmailException e) {
                mLogger.warning(e);
                // For user whose email is unverified, we need to prompt user to
                // verify the email.
                resultBundle = EmailVerifyUtils.getUserEmailUnverifiedActivity(mContext, response,
                        options);
            } catch (UnexpectedNetworkException e) {
                mLogger.error(e);
                // Network failures reach the framework as its own NetworkErrorException, keeping
                // the original cause.
                throw new NetworkErrorException(e.getMessage(), e);
            } catch (UnexpectedHttpException e) {
                // HTTP failures are reported with AccountManager's remote-exception error code and
                // the original cause.
                throw new IdentityAuthenticatorInternalException(
                        AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.getMessage(), e);
            } catch (UnexpectedException e) {
                // Any other workflow failure becomes an internal error with code 4, keeping the
                // message and cause.
                throw new IdentityAuthenticatorInternalException(
                        4, e.getMessage(), e);
            }
        }

        return resultBundle;
    }

    // Builds the result bundle that launches the re-sign-in page.
    private Bundle getReSignInBundle(AccountAuthenticatorResponse response, Bundle options) {

        Bundle b = new Bundle();
        Intent reSignInIntent = new Intent(mContext, ReSignInActivity.class);
        reSignInIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        // options is written in place, so the caller's own bundle also gains integratedAppId, a
        // copy of the caller package name, before it is attached as the intent's add-account
        // options.
        options.putString("integratedAppId",
                options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME));
        reSignInIntent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", options);

        // For notification service name.
        ServiceNameUtils.passSourceService2Intent(reSignInIntent,
                options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME));
        // The result holds the re-sign-in intent under KEY_INTENT plus a localized auth-failure
        // message under "authFailedMessage", and no token.
        b.putParcelable(AccountManager.KEY_INTENT, reSignInIntent);
        b.putString("authFailedMessage",
                mContext.getString(R.string.notification_des_auth_fail));
        return b;
    }
}
