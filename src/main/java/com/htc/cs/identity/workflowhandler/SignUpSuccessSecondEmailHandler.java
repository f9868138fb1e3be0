/*
 * Handles a sign-up result only when a second email address was given. In that case it sets the
 * sign-up tracking flag and shows a non-cancelable dialog. The dialog's OK button passes the
 * result to SignInSuccessHandler, which sets RESULT_OK and finishes the activity. With no second
 * email the handler does nothing and returns false. The address is only tested for emptiness; it
 * is neither added to the result nor shown.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.bi.GoogleAnalytics.GAUtils;
import com.htc.cs.identity.dialog.HtcStyleDialogFragment;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

public class SignUpSuccessSecondEmailHandler implements
        Workflow.ResultHandler<Bundle> {
    private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * May be null or empty; in that case onResult declines the result.
     */
    private final String mSecondEmail;

    public SignUpSuccessSecondEmailHandler(String secondEmail) {
        mSecondEmail = secondEmail;
    }

    @Override
    public boolean onResult(Activity activity, Bundle result) {
        mLogger.verbose();

        boolean isConsumed = false;

        if (!TextUtils.isEmpty(mSecondEmail)) {
            // Tracker: sign-up completed
            GAUtils.isSignUpStatus = true;

            SignUpSuccessSecondEmailDialog signupSecondEmailDialog = new SignUpSuccessSecondEmailDialog();

            signupSecondEmailDialog.setArguments(result);
            // The dialog closes only through OK, which is the step that sets the activity result.
            signupSecondEmailDialog.setCancelable(false);

            DialogFragmentUtils.showDialog(activity, signupSecondEmailDialog);

            isConsumed = true;
        }

        return isConsumed;
    }

    public static class SignUpSuccessSecondEmailDialog extends HtcStyleDialogFragment {

        @Override
        public Dialog createDialogInternal(Bundle savedInstanceState) {
            mLogger.verbose();

            // The empty fallback bundle lets OK still finish with RESULT_OK when no arguments were
            // set.
            final Bundle result = (getArguments() != null) ? getArguments() : new Bundle();

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_title_sign_up_success_with_second_email)
                    .setMessage(R.string.dialog_msg_sign_up_success_with_second_email)
                    .setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            SignInSuccessHandler handler = new SignInSuccessHandler();

                            // Uses the same step as plain sign-in, so both paths end with the same
                            // kind of result Intent.
                            handler.onResult(getActivity(), result);
                        }
                    })
                    .create();

            return dialog;
        }
    }
}
