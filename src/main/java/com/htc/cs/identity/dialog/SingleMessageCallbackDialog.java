/*
 * Shows a non-cancelable title-and-message dialog whose OK and Cancel buttons forward clicks to
 * listeners supplied by the caller. Listeners live only in fields, so newInstance records in the
 * arguments whether each one is an Activity. After recreation leaves a field null,
 * createDialogInternal can then reattach the host activity as that listener. A listener that is
 * not an activity is lost in that case, and its button only closes the dialog.
 */
package com.htc.cs.identity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.R;

public class SingleMessageCallbackDialog extends HtcStyleDialogFragment {

    private int mTitleId = 0;
    private int mMessageId = 0;
    
    private DialogInterface.OnClickListener mPositiveCallback;
    private DialogInterface.OnClickListener mNegativeCallback;

    public static SingleMessageCallbackDialog newInstance(int titleId, int msgId, DialogInterface.OnClickListener callback1, DialogInterface.OnClickListener callback2) {
        final SingleMessageCallbackDialog f = new SingleMessageCallbackDialog();
        final Bundle args = new Bundle();
        args.putInt(Intent.EXTRA_TITLE, titleId);
        args.putInt(Intent.EXTRA_TEXT, msgId);
        // A listener that is the host activity is found again after a recreation.
        args.putBoolean("positiveByHost", callback1 instanceof Activity);
        args.putBoolean("negativeByHost", callback2 instanceof Activity);
        f.setArguments(args);
        f.setCancelable(false);
        f.setCallback(callback1, callback2);
        return f;
    }
    
    /**
     * Stored directly on the instance, since arbitrary listener objects do not go into the Bundle.
     */
    private void setCallback(DialogInterface.OnClickListener callback1, DialogInterface.OnClickListener callback2) {
    	mPositiveCallback = callback1;
        mNegativeCallback = callback2;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
        	mTitleId = bundle.getInt(Intent.EXTRA_TITLE);
        	mMessageId = bundle.getInt(Intent.EXTRA_TEXT);
        	// The field is null after recreation. The cast assumes the new host implements the
        	// listener, just as the original activity did.
        	if (mPositiveCallback == null && bundle.getBoolean("positiveByHost")) {
        		mPositiveCallback = (DialogInterface.OnClickListener) getActivity();
        	}
        	if (mNegativeCallback == null && bundle.getBoolean("negativeByHost")) {
        		mNegativeCallback = (DialogInterface.OnClickListener) getActivity();
        	}
        }

        // A null listener still shows its button; pressing it only closes the dialog.
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(mTitleId)
                .setMessage(mMessageId)
                .setPositiveButton(R.string.va_ok, mPositiveCallback)
                .setNegativeButton(R.string.va_cancel, mNegativeCallback)
                .create();

        return dialog;
    }
}
