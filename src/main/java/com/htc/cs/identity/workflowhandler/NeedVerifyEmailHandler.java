/*
 * Ends the account authenticator flow on a NeedVerifyEmailException with a result that leads to an
 * email-verification screen. It gathers the authenticator response, calling package and source
 * service from the authenticator activity's intent, and gets the result bundle from
 * EmailVerifyUtils. That bundle becomes the authenticator result and the activity is finished.
 */
package com.htc.cs.identity.workflowhandler;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.activity.AccountAuthenticatorActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.emailverification.EmailVerifyUtils;
import com.htc.cs.identity.exception.NeedVerifyEmailException;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

public class NeedVerifyEmailHandler implements Workflow.ModelExceptionHandler {

    /**
     * Supplies the intent extras, receives the result and is finished; it may differ from the
     * activity passed to onException.
     */
    private AccountAuthenticatorActivity mAuthActivity;

    public NeedVerifyEmailHandler(AccountAuthenticatorActivity authActivity) {
        if ( authActivity == null ) {
            throw new IllegalArgumentException("'authActivity' is null.");
        }

        mAuthActivity = authActivity;
    }

    @Override
    public boolean onException(Activity activity, ModelException e) {
        if( !(e instanceof NeedVerifyEmailException) ) {
            return false; // NOT handled
        }

        final AccountAuthenticatorResponse response = mAuthActivity.getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        final Bundle options = mAuthActivity.getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        final String packageName;
        // getCallingPackage is empty when the activity was not started for a result, so the
        // package name falls back to the "androidPackageName" entry of the add-account options.
        if (!TextUtils.isEmpty(mAuthActivity.getCallingPackage())) {
            packageName = mAuthActivity.getCallingPackage();
        } else {
            packageName = IdentityAuthenticatorHelper.getStringFromBundle(options, "androidPackageName");
        }
        final String sourceService = ServiceNameUtils.getSourceService(mAuthActivity.getIntent().getExtras());
        final android.os.Bundle result = EmailVerifyUtils.getUserEmailUnverifiedActivity(activity, response, packageName, sourceService);
        // The result is set before finish so it is in place when the authenticator activity ends.
        mAuthActivity.setAccountAuthenticatorResult(result);

        mAuthActivity.finish();

        return true; // HANDLED
    }
}
