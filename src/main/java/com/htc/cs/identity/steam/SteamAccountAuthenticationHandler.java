/*
 * Answers auth-token requests for a Steam-linked HTC account with an intent that opens
 * ReSignInWithSteamActivity instead of a token. getAuthToken acts only when the stored account
 * subtype is the Steam package name and the requested token type is "default"; then
 * getReSignInBundle packs the authenticator response, the request options and a failure message.
 * Any other request gets null. A missing HTC account is rethrown as IllegalStateException.
 */
package com.htc.cs.identity.steam;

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
import com.htc.cs.identity.activity.ReSignInWithSteamActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.logging.HtcLogger;

public class SteamAccountAuthenticationHandler implements AuthenticationHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private Context mContext;
    private SteamAuthenticatorHelper mAccountHelper;

    public SteamAccountAuthenticationHandler(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        mContext = context;
        mAccountHelper = new SteamAuthenticatorHelper(context);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException,
            IdentityAuthenticatorInternalException {
        // Stays null, and is returned as null, when either the subtype or the token type does not
        // match.
        Bundle data = null;
        try {
            if ("com.valvesoftware.android.steam".equals(mAccountHelper.getUserDataHelper().getSubType())
                    && "default".equals(authTokenType)) {
                mLogger.info("Getting authtoken from Steam associated HTC Account...");
                data = getReSignInBundle(response, options);
            }
        } catch (HtcAccountNotExistsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return data;
    }

    private Bundle getReSignInBundle(AccountAuthenticatorResponse response, Bundle options) {
        Bundle result = new Bundle();
        Intent intent = new Intent(mContext, ReSignInWithSteamActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // Mutates the caller's options by copying androidPackageName into integratedAppId before
        // the bundle is attached to the intent; a null options bundle throws NullPointerException
        // here.
        options.putString("integratedAppId",
                options.getString("androidPackageName"));
        intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", options);
        ServiceNameUtils.passSourceService2Intent(intent,
                options.getString("androidPackageName"));
        // With KEY_INTENT set, AccountManager hands the intent back to the caller to launch, and
        // the response stored in the intent lets the activity report the final result.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        result.putString("authFailedMessage",
                mContext.getString(R.string.notification_des_auth_fail));
        return result;
    }

}
