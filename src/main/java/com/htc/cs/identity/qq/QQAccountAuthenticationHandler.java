/*
 * Answers auth-token requests for an HTC account that was created by signing in with QQ.
 * getAuthToken reads the account subtype and virtual-account login method, then renews the HTC
 * token through the inherited virtual-account helpers. If the virtual-account token has expired,
 * it renews that token with the cached QQ token and tries once more. If the QQ token is missing or
 * rejected, it returns a bundle whose intent sends the user to sign in to QQ again.
 */
package com.htc.cs.identity.qq;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.R;
import com.htc.cs.identity.activity.ReSignInWithQQActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.QQAccountTokenExpiredException;
import com.htc.cs.identity.exception.VirtualAccountSocialTokenAuthFailedException;
import com.htc.cs.identity.exception.VirtualAccountTokenExpiredException;
import com.htc.cs.identity.legacy.vac.LocalStore;
import com.htc.cs.identity.restservice.VirtualAccountResource;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.virtualaccount.AbstractVirtualAccountAuthenticationHandler;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;

/**
 * A {@link QQAccountAuthenticationHandler} handles how to get QQ auth token.
 * 
 */
public class QQAccountAuthenticationHandler extends AbstractVirtualAccountAuthenticationHandler {

    public QQAccountAuthenticationHandler(Context context) {
        super(context);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle getAuthTokenOptions) throws NetworkErrorException, IdentityAuthenticatorInternalException {
        Bundle ret = null;

        UserDataHelper udHelper = null;
        String acntSubType = null, vacSubType = null;
        try {
            // If getSubType throws, acntSubType stays null, so the empty check in the catch below
            // returns null even when LocalStore holds a login method.
            udHelper = mAccntHelper.getUserDataHelper();
            acntSubType = udHelper.getSubType();
            vacSubType = udHelper.getVirtualAccountSubType();
        } catch (HtcAccountNotExistsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (MissingUserDataException e) {
            // Falls back to the login method kept in the "virtual" LocalStore and writes it back
            // into user data, so later calls find it there.
            vacSubType = new LocalStore(mContext, "virtual").getString("login_method", null);
            mLogger.debugS("VAC Login method=", vacSubType);
            if (TextUtils.isEmpty(vacSubType) || TextUtils.isEmpty(acntSubType)) {
                mLogger.info(e);
                return null;
            } else {
                udHelper.setVirtualAccountSubType(vacSubType);
            }
        }

        // Only the QQ virtual subtype with the "default" token type is handled here; any other
        // combination leaves ret null and returns null.
        if ("com.htc.cn.virtual".equals(acntSubType) == true && "qq".equals(vacSubType) == true && "default".equals(authTokenType) == true) {
            mLogger.info("Getting authtoken from QQ associated HTC Account...");

            try {
                // renewHtcAccountToken throws VirtualAccountTokenExpiredException when the
                // virtual-account token behind it has expired, which leads to the renew-and-retry
                // path below.
                String authToken = renewHtcAccountToken(getAuthTokenOptions);
                ret = new Bundle();
                ret.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                ret.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.htc.cs");
                ret.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                ret.putString("accountId", getAccountId());
                ret.putString("socialAccountName", getSocialAccountName());
            } catch (VirtualAccountTokenExpiredException e) {
                mLogger.warning(e.getMessage());
                try {
                    // The virtual-account token must be renewed before the HTC token is fetched
                    // again. If the second attempt also reports expiry, it is raised as an
                    // internal exception and not retried.
                    renewVirtualAccountToken(getAuthTokenOptions);
                    String authToken = renewHtcAccountToken(getAuthTokenOptions);
                    ret = new Bundle();
                    ret.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    ret.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.htc.cs");
                    ret.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                    ret.putString("accountId", getAccountId());
                    ret.putString("socialAccountName", getSocialAccountName());
                } catch (QQAccountTokenExpiredException e1) {
                    // A missing or rejected QQ token cannot be renewed here, so the caller gets an
                    // intent that asks the user to act.
                    ret = getReSignInWithQQBundle(response, getAuthTokenOptions);
                } catch (VirtualAccountTokenExpiredException e1) {
                    throw new IdentityAuthenticatorInternalException(4, e1.getMessage(), e1);
                }
            }
        }

        return ret;
    }

    private void renewVirtualAccountToken(Bundle getAuthTokenOptions) throws QQAccountTokenExpiredException, NetworkErrorException, IdentityAuthenticatorInternalException {
        mLogger.debug("Renewing virtual account token with cached QQ account token...");
        String qqToken;
        try {
            // Missing cached QQ token data is reported as an expired QQ token, so getAuthToken
            // falls back to the re-sign-in intent.
            qqToken = mAccntHelper.getUserDataHelper().getQQToken();
        } catch (MissingUserDataException e) {
            throw new QQAccountTokenExpiredException(e.getMessage(), e);
        } catch (HtcAccountNotExistsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }

        try {
            // The server rejecting the social token is mapped to the same QQ-token-expired case.
            renewVirtualAccountTokenWithSocialAccount(getAuthTokenOptions, qqToken, VirtualAccountResource.AccountType.QQ);
        } catch (VirtualAccountSocialTokenAuthFailedException e) {
            throw new QQAccountTokenExpiredException(e.getMessage(), e); // Treat
                                                                         // "social
                                                                         // token
                                                                         // expired"
                                                                         // as
                                                                         // "QQ
                                                                         // token expired"
        }
    }

    /**
     * Follows the AccountManager convention of returning KEY_INTENT: the caller starts
     * ReSignInWithQQActivity, and the authenticator response passed in the intent lets that
     * activity deliver the final result. Note that getAuthTokenOptions is modified in place before
     * it is attached.
     */
    private Bundle getReSignInWithQQBundle(AccountAuthenticatorResponse response, Bundle getAuthTokenOptions) {
        Bundle ret = new Bundle();
        Intent actIntent = new Intent(mContext, ReSignInWithQQActivity.class);
        actIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // Pass the caller package on as the integrated app ID
        getAuthTokenOptions.putString("integratedAppId", getAuthTokenOptions.getString("androidPackageName"));
        actIntent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", getAuthTokenOptions);
        // Records the calling package as the source service on the intent.
        ServiceNameUtils.passSourceService2Intent(actIntent, getAuthTokenOptions.getString("androidPackageName"));
        ret.putParcelable(AccountManager.KEY_INTENT, actIntent);
        // Adds a user-facing failure message alongside the intent.
        ret.putString("authFailedMessage", mContext.getString(R.string.notification_des_auth_fail));
        return ret;
    }

}
