/*
 * Shows a non-cancelable prompt to sign in again, with a single retry button. Retry calls
 * autoSignIn on the host only when the host is VerifyPhoneNumberAccountActivity; on any other host
 * it just closes the dialog.
 */
package com.htc.cs.identity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.R;
import com.htc.cs.identity.activity.VerifyPhoneNumberAccountActivity;

public class AutoSigninRetryDialog extends HtcStyleDialogFragment{

    /**
     * No arguments are needed; setCancelable(false) blocks the back button and outside taps, so
     * retry is the only way to close the dialog.
     */
    public static AutoSigninRetryDialog newInstance(){
        AutoSigninRetryDialog dialog = new AutoSigninRetryDialog();

        dialog.setCancelable(false);
        return dialog;
    }


    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                                              .setTitle(R.string.dialog_title_sign_in_again)
                                              .setMessage(R.string.dialog_msg_sign_in_again)
                                              .setPositiveButton(R.string.dialog_btn_retry, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                        Activity activity = getActivity();

                                                        if (activity instanceof VerifyPhoneNumberAccountActivity){
                                                            VerifyPhoneNumberAccountActivity verifyPhoneNumberAccountActivity = (VerifyPhoneNumberAccountActivity)activity;
                                                            verifyPhoneNumberAccountActivity.autoSignIn();
                                                        }

                                                        // Dismissed only after autoSignIn returns, so the
                                                        // sign-in call starts while the dialog is still
                                                        // shown.
                                                        dialog.dismiss();
                                                    }

                                                })
                                                .create();
        return dialog;

    }

}
