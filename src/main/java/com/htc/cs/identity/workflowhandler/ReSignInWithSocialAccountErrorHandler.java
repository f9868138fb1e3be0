/*
 * Handles failures of a re-sign-in through a social account. It shows a social-network access
 * toast, passes error code 1 and the exception message to the authenticator activity, and finishes
 * that activity. Every ModelException is handled this way. An UnexpectedException is handled only
 * when it is an UnexpectedSocialAccountException.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.activity.AccountAuthenticatorActivity;
import com.htc.cs.identity.exception.UnexpectedSocialAccountException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

public class ReSignInWithSocialAccountErrorHandler implements
        Workflow.ModelExceptionHandler, Workflow.UnexpectedExceptionHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private AccountAuthenticatorActivity mAuthActivity;

    public ReSignInWithSocialAccountErrorHandler(AccountAuthenticatorActivity authActivity) {
        if (authActivity == null) {
            throw new IllegalArgumentException("'authActivity' is null.");
        }
        this.mAuthActivity = authActivity;
    }

    @Override
    public boolean onException(Activity activity, ModelException exception) {
        mLogger.error(exception);

        ToastUtils.showText(activity, R.string.toast_txt_error_access_social_networks_failed);
        // The error is recorded before finish, while the activity is still running.
        mAuthActivity.setAccountAuthenticatorException(1,
                exception.getMessage());
        mAuthActivity.finish();

        return true;
    }

    @Override
    public boolean onException(Activity activity, UnexpectedException exception) {
        boolean isHandled = false;

        // Any other unexpected exception is neither logged nor shown, and false is returned.
        if (exception instanceof UnexpectedSocialAccountException) {
            mLogger.error(exception);

            ToastUtils.showText(activity, R.string.toast_txt_error_access_social_networks_failed);
            mAuthActivity.setAccountAuthenticatorException(1,
                    exception.getMessage());
            mAuthActivity.finish();

            isHandled = true;
        }

        return isHandled;
    }
}
