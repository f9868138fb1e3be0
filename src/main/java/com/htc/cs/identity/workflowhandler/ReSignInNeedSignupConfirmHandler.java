/*
 * For re-sign-in, turns a NeedSignupConfirmException into an Intent for
 * ReSignInConfirmAccountActivity carrying the confirm-account info, and hands it to the listener
 * instead of starting it. Unlike NeedSignupConfirmHandler, it always chooses the same screen
 * whatever the associated accounts are.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.identity.activity.ReSignInConfirmAccountActivity;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

public class ReSignInNeedSignupConfirmHandler implements Workflow.ModelExceptionHandler {

    public interface ConfirmListener {
        void signupConfirmCallback(final Intent intent);
    }

    private ConfirmListener mListener;

    /**
     * A listener is required because the handler never starts the activity itself.
     */
    public ReSignInNeedSignupConfirmHandler(ConfirmListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("'listener' is null");
        }

        mListener = listener;
    }

    @Override
    public boolean onException(final Activity activity, ModelException e) {
        // Other model exceptions return false so the next handler can try them.
        if (!(e instanceof NeedSignupConfirmException)) {
            return false; // NOT handled
        }

        Intent intent = new Intent(activity, ReSignInConfirmAccountActivity.class);
        Bundle extras = new Bundle();
        // Uses the same extra key as NeedSignupConfirmHandler for the confirm-account info.
        extras.putSerializable("com.htc.cs.identity.ASSOCIATED_ACCOUNT", ((NeedSignupConfirmException)e).getConfirmAccount());
        intent.putExtras(extras);
        mListener.signupConfirmCallback(intent);

        return true; // HANDLED
    }
}
