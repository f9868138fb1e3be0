/*
 * Shows a non-cancelable account-locked message whose buttons depend on a flag kept in the
 * fragment arguments. With the flag set, it offers reset-password and cancel, and reset-password
 * is forwarded to the host activity when that activity implements
 * DialogResetPasswordClickedListener. Without the flag, there is only OK. Every button dismisses
 * the dialog.
 */
package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.R;

public class AccountLockedDialog extends HtcStyleDialogFragment {

    /**
     * Implemented by the host activity rather than passed in, so the callback is looked up through
     * getActivity at click time, even after the activity is recreated.
     */
    public interface DialogResetPasswordClickedListener{
        public void onDialogBtnResetPassword();
    }

    /**
     * The flag goes into the arguments rather than a field so it survives fragment recreation;
     * setCancelable(false) leaves the buttons as the only way to close the dialog.
     */
    public static AccountLockedDialog newInstance(boolean showResetPasswordBtn){
        AccountLockedDialog dialog = new AccountLockedDialog();
        Bundle args = new Bundle();;
        args.putBoolean("showResetPassword", showResetPasswordBtn);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }


    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        Dialog dialog;
        boolean showResetPasswordBtn = false;

        // Missing arguments fall back to false, which gives the single OK button.
        Bundle bundle = getArguments();
        if (bundle != null){
            showResetPasswordBtn = bundle.getBoolean("showResetPassword");
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.dialog_title_account_locked)
                                                    .setMessage(R.string.dialog_msg_account_locked);

        if (showResetPasswordBtn){

            dialogBuilder.setPositiveButton(R.string.dialog_btn_reset_password, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Dismissed before the callback, so the host acts after the dialog is gone; a
                    // host without the interface only sees the dismissal.
                    dialog.dismiss();

                    if (getActivity() instanceof DialogResetPasswordClickedListener){
                        DialogResetPasswordClickedListener callback = (DialogResetPasswordClickedListener)getActivity();
                        callback.onDialogBtnResetPassword();
                    }

                }

            });

            dialogBuilder.setNegativeButton(R.string.va_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.dismiss();
                }
            });
        } else{
            dialogBuilder.setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.dismiss();
                }
            });
        }

        dialog = dialogBuilder.create();

        return dialog;
    }
}
