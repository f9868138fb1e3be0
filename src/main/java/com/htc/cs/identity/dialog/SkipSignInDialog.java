/*
 * Builds the confirmation dialog shown when the user chooses to skip signing in, with a Skip
 * button and a Stay button over an inflated custom layout. The layout's companion section is
 * hidden unless a customization flag allows it and the package "com.htc.aiclient" is reported
 * available. A listener stored through setPositiveButton runs only when Skip is tapped, and then
 * the fragment dismisses itself; Stay has no listener.
 */
package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.cs.identity.PackageUpdateAvailableHelper;
import com.htc.cs.identity.R;
import com.htc.cs.identity.customization.ACCFlagReader;

public class SkipSignInDialog extends HtcStyleDialogFragment {

    public static SkipSignInDialog newInstance() {
        SkipSignInDialog dialog = new SkipSignInDialog();
        return dialog;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.specific_dialog_skip, null);

        // Hide the companion section when it is disabled or the companion app is not available.
        if (!ACCFlagReader.readBoolean("HTC Identity", "enable_sense_companion_display", true)
                || !PackageUpdateAvailableHelper.getInstance(getActivity()).isAppAvilible("com.htc.aiclient")) {
            view.findViewById(R.id.layout_skip_dialog_htc_companion).setVisibility(View.GONE);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_skip)
                .setNegativeButton(R.string.dialog_skip_txt_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is read at click time, so a listener set after the dialog was
                        // built still takes effect; with no listener the callback is skipped and
                        // the dialog still closes.
                        if (mListener != null) {
                            mListener.onClick(dialog, which);
                        }
                        // Dismissing through the fragment closes it whether or not a listener was
                        // set.
                        SkipSignInDialog.this.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialog_skip_txt_stay, null)
                .setView(view)
                .create();
        return dialog;
    }

    private DialogInterface.OnClickListener mListener = null;
    /**
     * The stored listener is attached to the Skip button, which the builder sets as the negative
     * button.
     */
    public void setPositiveButton(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

}
