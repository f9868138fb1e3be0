/*
 * Handles a sign-in model exception only when it is an InvalidCredentialsException, optionally
 * showing an incorrect-credentials toast whose wording depends on the native account subtype.
 * Every exception is logged at info level first. Any other exception returns false.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

public class SignInInvalidCredentialsHandler implements Workflow.ModelExceptionHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Chooses the toast text. SUB_TYPE_EMAIL gets the email message; any other value, including
     * null, gets the phone message.
     */
    private final NativeAccountSubType mSubType;
    private final boolean mShowToast;

    public SignInInvalidCredentialsHandler(NativeAccountSubType subType, boolean showToast) {
        mSubType = subType;
        mShowToast = showToast;
    }

    @Override
    public boolean onException(Activity activity, ModelException exception) {
        mLogger.info(exception);
        boolean isHandled = false;

        if (InvalidCredentialsException.class.isInstance(exception)) {
            // The exception counts as handled whether or not a toast is shown.
            isHandled = true;

            if (mShowToast) {
                ToastUtils.showText(activity,
                        mSubType == NativeAccountSubType.SUB_TYPE_EMAIL ? R.string.toast_txt_error_email_or_password_incorrect
                                : R.string.toast_txt_error_phone_or_password_incorrect);
            }
        }

        return isHandled;
    }
}
