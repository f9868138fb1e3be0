/*
 * Shows a notice that the service terms were updated and the user must sign in again, with a
 * single OK button. The listener given to newInstance is kept in a field and handed to the OK
 * button when the dialog is built.
 */
package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.R;

public class UpdateTermsInfoDialog extends HtcStyleDialogFragment {

    /**
     * Create a UpdateTermsInfoDialog fragment
     */
    public static UpdateTermsInfoDialog newInstance(DialogInterface.OnClickListener listener) {
        UpdateTermsInfoDialog dialog = new UpdateTermsInfoDialog();
        dialog.setListener(listener);
        // With cancel disabled, the back key and outside taps cannot close the dialog, so OK is
        // the only way out.
        dialog.setCancelable(false); // cannot be cancelled
        return dialog;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        // The two strings are joined with one space into a single message.
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.dialog_description_terms_updated))
                .append(" ")
                .append(getString(R.string.dialog_description_login_again_notice));

        // The listener gets the callback after tapping OK.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_update_service_terms_tip)
                .setMessage(message.toString())
                .setPositiveButton(R.string.va_ok, mListener)
                .create();

        return dialog;
    }

    private DialogInterface.OnClickListener mListener = null;
    private void setListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

}
