package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.DialogSystemUiUtils;
import com.htc.lib1.cs.app.SelfLogDialog;

import java.util.ArrayList;

/**
 * A HTC styled dialog fragment.
 */
public abstract class HtcStyleDialogFragment extends SelfLogDialog {

	private DialogInterface.OnDismissListener mOnDismissListener;

    private ArrayList<DialogInterface.OnShowListener> mAllOnShowListeners = new ArrayList<DialogInterface.OnShowListener>();

    /**
     * Final so every subclass gets the system UI alignment, the margin and the show listeners.
     * Subclasses supply their dialog through createDialogInternal instead.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
    	super.onCreateDialog(savedInstanceState);
        Dialog dialog = createDialogInternal(savedInstanceState);

        // adjust with system UI sizes
    	DialogSystemUiUtils.alignSystemUI(getActivity(), dialog);

    	// apply HTC specific margin
    	DialogSystemUiUtils.applyHtcMargin(dialog);

    	// add all listeners together to the listener
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The list is read when the dialog is shown, not when it is built. Listeners added
				// after onCreateDialog but before show still run, in the order they were added.
				for (DialogInterface.OnShowListener listener : mAllOnShowListeners) {
					listener.onShow(dialog);
				}
			}
        });

        if (dialog instanceof AlertDialog) {
            // apply HTC specific buttons
            addOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // This cast holds because the listener is registered only when the dialog is
                    // an AlertDialog.
                    DialogSystemUiUtils.applyHtcAlertDialogButtons((AlertDialog) dialog);
                }
            });
        }

        return dialog;
    }

    /**
     * Return an unstyled dialog. The caller adds HTC styling and the show listeners afterwards.
     */
    public abstract Dialog createDialogInternal(Bundle savedInstanceState);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// adjust with new dialog margins etc.
    	DialogSystemUiUtils.applyConfigChange(getDialog());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
    	// Only one dismiss listener is kept. Setting a new one replaces the old one, and null
    	// means none.
    	if (mOnDismissListener != null) {
    		mOnDismissListener.onDismiss(dialog);
    	}
    }

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

    /**
     * if we needed to add any OnShowListener to Dialog right in here,
     * don't override onCreateDialog(), use this mechanism to add your
     * {@link DialogInterface.OnShowListener} to the dialog
     */
    public void addOnShowListener(DialogInterface.OnShowListener listener) {
        mAllOnShowListeners.add(listener);
    }

}
