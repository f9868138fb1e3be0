/*
 * Shows a non-cancelable tip with a title and message whose single OK button dismisses it. The two
 * string resource ids travel in the arguments under Intent.EXTRA_TITLE and Intent.EXTRA_TEXT.
 */
package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.R;

public class SingleMessageTipsDialog extends HtcStyleDialogFragment {
    
    private int mTitleId = 0;
    private int mMessageId = 0;

    public static SingleMessageTipsDialog newInstance(int titleId, int msgId) {
        final SingleMessageTipsDialog f = new SingleMessageTipsDialog();
        final Bundle args = new Bundle();
        args.putInt(Intent.EXTRA_TITLE, titleId);
        args.putInt(Intent.EXTRA_TEXT, msgId);
        f.setArguments(args);
        f.setCancelable(false);
        return f;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // Without arguments, both ids keep their initial value of 0.
        if (bundle != null) {
        	mTitleId = bundle.getInt(Intent.EXTRA_TITLE);
        	mMessageId = bundle.getInt(Intent.EXTRA_TEXT);
        }

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(mTitleId)
                .setMessage(mMessageId)
                .setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismissing is the button's only action; no result goes back to the host.
                        dialog.dismiss();
                    }
                })
                .create();

        return dialog;
    }
}
