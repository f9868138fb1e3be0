/*
 * Extends the invalid-credentials handler with the toast always on. After the parent handles an
 * invalid-credentials error, this handler clears the password field of the sign-in screen.
 * Clearing happens only when the parent returned true; otherwise false is returned.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;

import com.htc.cs.identity.activity.AddAccountActivity;
import com.htc.cs.identity.activity.SignInActivity;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.lib1.cs.workflow.ModelException;

public class SignInInvalidCredentialsClearPasswordHandler extends
        SignInInvalidCredentialsHandler {
    public SignInInvalidCredentialsClearPasswordHandler(NativeAccountSubType subType) {
        super(subType, true);
    }

    @Override
    public boolean onException(Activity activity, ModelException exception) {
        boolean isConsumed = false;

        if (super.onException(activity, exception)) {
            // Only AddAccountActivity and SignInActivity are recognized. For any other activity
            // nothing is cleared, yet true is still returned.
            if (activity instanceof AddAccountActivity) {
                AddAccountActivity signinActivity = (AddAccountActivity) activity;
                signinActivity.clearPasswordField();
            } else if (activity instanceof SignInActivity) {
                SignInActivity signinActivity = (SignInActivity) activity;
                signinActivity.clearPasswordField();
            }

            isConsumed = true;
        }

        return isConsumed;
    }
}
