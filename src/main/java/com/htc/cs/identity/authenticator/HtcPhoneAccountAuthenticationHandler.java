/*
 * Auth-token handler for HTC accounts registered by phone. It never fetches a token itself: for a
 * "default" request on such an account it returns a bundle that opens ReSignInActivity, and in
 * every other case getAuthToken returns null. Whether the account is phone-registered is read from
 * the user data exposed by HtcPhoneAuthenticatorHelper.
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
import com.htc.cs.identity.HtcPhoneAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.activity.ReSignInActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.logging.HtcLogger;

public class HtcPhoneAccountAuthenticationHandler implements AuthenticationHandler{

    private Context mContext;

    private HtcPhoneAuthenticatorHelper mAccntHelper;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    public HtcPhoneAccountAuthenticationHandler(Context context) {
        if (context == null)
            throw new IllegalArgumentException("'context' is null.");

        mContext = context;

        mAccntHelper = new HtcPhoneAuthenticatorHelper(mContext);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) throws NetworkErrorException,
            IdentityAuthenticatorInternalException {

        mLogger.info("Getting authtoken from regular HTC Account...");
        Bundle resultBundle = null;

        // The token-type test comes first, so the user-data lookup, which can throw, only runs for
        // "default" requests.
        if ("default".equals(authTokenType) && isPhoneRegisteredAccount())
            resultBundle = getReSignInBundle(response, options);

        return resultBundle;
    }

    private boolean isPhoneRegisteredAccount() {
        boolean result = false;
        try {
            UserDataHelper helper = mAccntHelper.getUserDataHelper();
            // The sub type must be "com.htc.cs" and the native account sub type must be "phone".
            // Because the literals are the receivers of equals, a null from either getter gives
            // false rather than an exception.
            result = ("com.htc.cs".equals(helper.getSubType()) && "phone"
                    .equals(helper.getHtcNativeAccountSubType()));
        } catch (HtcAccountNotExistsException e) {
            // A missing HTC account is not treated as a "no" answer: it escapes getAuthToken as an
            // unchecked IllegalStateException carrying the original cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return result;
    }


    private Bundle getReSignInBundle(AccountAuthenticatorResponse response, Bundle options) {

        Bundle b = new Bundle();
        Intent reSignInIntent = new Intent(mContext, ReSignInActivity.class);
        reSignInIntent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        // As in the regular handler, the caller's options bundle is changed in place to add
        // integratedAppId before it is attached to the intent.
        options.putString("integratedAppId",
                options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME));
        reSignInIntent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS",
                options);

        // For notification service name.
        ServiceNameUtils.passSourceService2Intent(reSignInIntent, options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME));
        // The result holds the re-sign-in intent under KEY_INTENT and a localized auth-failure
        // message, and no token.
        b.putParcelable(AccountManager.KEY_INTENT, reSignInIntent);
        b.putString("authFailedMessage", mContext.getString(R.string.notification_des_auth_fail));
        return b;
    }

}
