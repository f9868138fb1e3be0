/*
 * Handles unexpected workflow failures by logging them, showing a toast that tells network
 * problems apart from other failures, and optionally finishing the activity. On the account
 * creation screen it also reloads the captcha.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.activity.CreateAccountActivity;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

public class GeneralErrorHandler implements Workflow.UnexpectedExceptionHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    /**
     * Defaults to false, so the no-argument constructor leaves the activity open.
     */
    private boolean mFinishActivity = false;

    public GeneralErrorHandler() {
    }

    /**
     * @param finishActivity true if you want to finish() the passing activity on error, false otherwise.
     */
    public GeneralErrorHandler( boolean finishActivity ) {
        mFinishActivity = finishActivity;
    }

    @Override
    public boolean onException(Activity activity, UnexpectedException e) {
        mLogger.error(e);
        // Only UnexpectedNetworkException gets the network-unavailable text; every other
        // unexpected exception gets the general failure text.
        if(e instanceof UnexpectedNetworkException) {
            ToastUtils.showText(activity, R.string.toast_txt_error_network_unavailable);
        } else {
            ToastUtils.showText(activity, R.string.toast_txt_error_general_failure);
        }

        // After any failure on the account creation screen, loadCaptcha is called with two null
        // arguments.
        if(activity instanceof CreateAccountActivity){
            ((CreateAccountActivity)activity).loadCaptcha(null, null);
        }

        if ( mFinishActivity ) {
            activity.finish();
        }

        // Always reports the exception as handled, whatever its type.
        return true;
    }
}
