/*
 * After an email sign-up, sets the sign-up tracking flag and shows a non-cancelable success
 * dialog. The email address and the workflow result are packed into one arguments bundle under
 * emailAddress and result. When OK is pressed, the dialog unpacks them and runs
 * SignInSuccessUpdateEmailListHandler. That handler records the address, then sets RESULT_OK and
 * finishes the activity.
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

public class SignUpWithEmailSuccessHandler implements Workflow.ResultHandler<Bundle> {
    private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private final String mEmailAddress;

    public SignUpWithEmailSuccessHandler(String email) {
        // The address is later passed to SignInSuccessUpdateEmailListHandler, whose constructor
        // also rejects null or empty. Checking here raises the error before any dialog is shown.
        if (TextUtils.isEmpty(email)) {
            throw new IllegalArgumentException("'email' is null or empty.");
        }
        mEmailAddress = email;
    }

    @Override
    public boolean onResult(Activity activity, Bundle result) {
        mLogger.verbose();

        // Tracker: sign-up completed
        GAUtils.isSignUpStatus = true;

        SignUpWithEmailSuccessDialog signupDialog = new SignUpWithEmailSuccessDialog();

        // The result is nested as its own bundle, so its keys stay separate from emailAddress and
        // cannot collide with it.
        Bundle extras = new Bundle();
        extras.putString("emailAddress", mEmailAddress);
        extras.putBundle("result", result);

        signupDialog.setArguments(extras);
        signupDialog.setCancelable(false);

        DialogFragmentUtils.showDialog(activity, signupDialog);

        return true;
    }

    public static class SignUpWithEmailSuccessDialog extends HtcStyleDialogFragment {

        @Override
        public Dialog createDialogInternal(Bundle savedInstanceState) {
            mLogger.verbose();

            // With no arguments, both result and email are null, and pressing OK makes the update
            // handler's constructor throw IllegalArgumentException.
            final Bundle arguments = (getArguments() != null) ? getArguments() : new Bundle();
            final Bundle result = arguments.getBundle("result");
            final String email = arguments.getString("emailAddress");

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_title_sign_up_with_email_success)
                    .setMessage(R.string.dialog_msg_sign_up_with_email_success)
                    .setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            // Created at click time from the address read out of the arguments.
                            SignInSuccessUpdateEmailListHandler handler = new SignInSuccessUpdateEmailListHandler(email);

                            handler.onResult(getActivity(), result);
                        }
                    })
                    .create();

            return dialog;
        }
    }
}
