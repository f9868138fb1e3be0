/*
 * Shows an account-locked dialog when a re-sign-in fails because the account is suspended, and
 * leaves every other model exception to other handlers.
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

public class ReSignInAccountSuspendedHandler implements Workflow.ModelExceptionHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    public ReSignInAccountSuspendedHandler() {
    }

    @Override
    public boolean onException(Activity activity, ModelException e) {
        // Every exception is logged at info level, including those this handler declines.
        mLogger.info(e);

        boolean bHandled = true;

        if(AccountSuspendedException.class.isInstance(e)) {
            AccountLockedDialog dialog = AccountLockedDialog.newInstance(false);
            // The dialog is shown on the activity given by the workflow; that activity is not
            // finished here.
            DialogFragmentUtils.showDialog(activity, dialog);
        } else {
            // Returning false lets the workflow pass the exception to its next handler.
            bHandled = false; // Not handled
        }

        return bHandled;
    }

}
