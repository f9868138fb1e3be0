/*
 * Treats every model exception from a social-account sign-in the same way: it logs the exception
 * as an error, shows the social-network access toast, finishes the activity and returns true. No
 * activity result is set before finishing.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

public class SignInWithSocialAccountErrorHandler implements Workflow.ModelExceptionHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    @Override
    public boolean onException(Activity activity, ModelException exception) {
        mLogger.error(exception);

        ToastUtils.showText(activity, R.string.toast_txt_error_access_social_networks_failed);
        activity.finish();

        return true;
    }
}
