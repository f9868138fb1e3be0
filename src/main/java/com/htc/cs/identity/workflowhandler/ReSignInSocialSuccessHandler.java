/*
 * On a successful social re-sign-in, builds the account result from the returned token and the
 * stored social uid and account name. It sets the result as both the authenticator result and the
 * activity result, then finishes the authenticator activity. The constructor rejects a null
 * activity and an empty name or uid, so those result fields are never empty.
 */
package com.htc.cs.identity.workflowhandler;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.activity.AccountAuthenticatorActivity;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

public class ReSignInSocialSuccessHandler implements Workflow.ResultHandler<String> {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private AccountAuthenticatorActivity mAuthActivity;
    private String mSocialUid;
    private String mSocialAccountName;

    public ReSignInSocialSuccessHandler(final AccountAuthenticatorActivity authActivity, String socialAccountName, String socialUid) {
        if(authActivity == null) {
            throw new IllegalArgumentException("'authActivity' is null.");
        }

        if(TextUtils.isEmpty(socialAccountName)) {
            throw new IllegalArgumentException("'socialAccountName' is null or empty.");
        }

        if(TextUtils.isEmpty(socialUid)) {
            throw new IllegalArgumentException("'socialUid' is null or empty.");
        }

        mAuthActivity = authActivity;
        mSocialAccountName = socialAccountName;
        mSocialUid = socialUid;
    }

    @Override
    public boolean onResult(Activity activity, String socialToken) {
        mLogger.verboseS(socialToken);

        Bundle result = new Bundle();

        // The account name key and "socialAccountName" both hold the social uid under account type
        // "com.htc.cs", while the stored social account name goes under "user_email".
        result.putString(AccountManager.KEY_ACCOUNT_NAME, mSocialUid);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.htc.cs");
        result.putString(AccountManager.KEY_AUTHTOKEN, socialToken);
        result.putString("socialAccountName", mSocialUid);
        result.putString("user_email", mSocialAccountName );

        mLogger.debugS("Result: ", result);
        // The same bundle is delivered twice, as the authenticator result and, copied into an
        // intent, as the RESULT_OK data; both are set before finish.
        mAuthActivity.setAccountAuthenticatorResult(result);
        Intent intent = new Intent();
        intent.putExtras(result);
        mAuthActivity.setResult(Activity.RESULT_OK, intent);
        mAuthActivity.finish();

        // Always returns true, and the activity is finished in every case.
        return true;
    }
}
