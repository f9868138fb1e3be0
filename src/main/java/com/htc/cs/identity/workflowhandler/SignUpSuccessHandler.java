/*
 * Shows a non-cancelable sign-up-completed dialog that carries the workflow result as its
 * arguments. Pressing OK dismisses the dialog and hands those arguments to SignInSuccessHandler,
 * which sets RESULT_OK and finishes the activity. The result travels only through the fragment
 * arguments, which the nested dialog reads back when it builds itself.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.dialog.HtcStyleDialogFragment;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

public class SignUpSuccessHandler implements Workflow.ResultHandler<Bundle> {
    private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    @Override
    public boolean onResult(Activity activity, Bundle result) {
        mLogger.verbose();

        SignUpSuccessDialog signupDialog = new SignUpSuccessDialog();

        signupDialog.setArguments(result);
        // Because the dialog cannot be cancelled, OK is the only way out, and OK is what sets the
        // activity result.
        signupDialog.setCancelable(false);

        DialogFragmentUtils.showDialog(activity, signupDialog);

        return true;
    }

    public static class SignUpSuccessDialog extends HtcStyleDialogFragment {

        @Override
        public Dialog createDialogInternal(Bundle savedInstanceState) {
            mLogger.verbose();

            // Falls back to an empty bundle, so with no arguments the OK path still finishes with
            // RESULT_OK and no extras.
            final Bundle result = (getArguments() != null) ? getArguments() : new Bundle();

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_title_sign_up_completed)
                    .setMessage(R.string.dialog_msg_sign_up_completed)
                    .setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            SignInSuccessHandler handler = new SignInSuccessHandler();

                            // getActivity() is read at click time, so the result goes to whichever
                            // activity hosts the fragment then.
                            handler.onResult(getActivity(), result);
                        }
                    })
                    .create();

            return dialog;
        }
    }
}
