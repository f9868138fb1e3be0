/*
 * Shows the account-locked dialog when a sign-in fails with AccountSuspendedException, and returns
 * true. Any other model exception is only logged at info level, and false is returned.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dialog.AccountLockedDialog;
import com.htc.cs.identity.exception.AccountSuspendedException;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

public class SignInAccountSuspendedHandler implements Workflow.ModelExceptionHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    @Override
    public boolean onException(Activity activity, ModelException exception) {
        mLogger.info(exception);
        boolean isHandled = false;

        // isInstance also matches subclasses of AccountSuspendedException.
        if (AccountSuspendedException.class.isInstance(exception)) {
            AccountLockedDialog accountLockedDialog = AccountLockedDialog.newInstance(true);
            DialogFragmentUtils.showDialog(activity, accountLockedDialog, true);

            isHandled = true;
        }

        return isHandled;
    }
}
