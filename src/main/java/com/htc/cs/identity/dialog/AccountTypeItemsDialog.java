/*
 * Lets the user pick one account type from a list of labels and reports the chosen index to a
 * listener. newInstance validates the labels and stores the title, labels and preselected index in
 * the arguments. createDialogInternal reads them back into fields and builds either a plain list
 * or a radio list. One shared click listener serves both the list items and the cancel button, and
 * it always dismisses.
 */
package com.htc.cs.identity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.lib1.cs.logging.HtcLogger;

public class AccountTypeItemsDialog extends HtcStyleDialogFragment {

    public interface OnAccountTypeSelectedListener{
        void onAccountTypeSelected(int selectedIndex);
    }

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private int mTitleId;
    private String[] mAccountTypes;
    private int mIndex;
    private OnAccountTypeSelectedListener mOnAccountTypeSelectedListener;
    /**
     * Built at construction, but it reads mAccountTypes and mOnAccountTypeSelectedListener only
     * when clicked, after createDialogInternal has filled them.
     */
    private DialogInterface.OnClickListener mDialogListener = accountTypeListener();

    /**
     * The listener is kept only in a field, not in the arguments, so only this instance carries
     * it. A selectedIndex of -1 means no preselection.
     */
    public static AccountTypeItemsDialog newInstance(int title_id, String[] accountTypes, int selectedIndex, OnAccountTypeSelectedListener listener) {
        if (accountTypes == null || accountTypes.length == 0) {
            throw new IllegalArgumentException("'accountTypes' is null or empty.");
        }

        AccountTypeItemsDialog dialog = new AccountTypeItemsDialog();
        Bundle args = new Bundle();
        args.putInt("titleid", title_id);
        args.putStringArray("accountTypes", accountTypes);
        args.putInt("index", selectedIndex);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setOnAccountTypeSelectedListener(listener);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void setOnAccountTypeSelectedListener(OnAccountTypeSelectedListener listener) {
        mOnAccountTypeSelectedListener = listener;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        Bundle b = getArguments();
        mTitleId = b.getInt("titleid");
        mAccountTypes = b.getStringArray("accountTypes");
        mIndex = b.getInt("index");

        Dialog dialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                                                    .setTitle(mTitleId)
                                                    .setNegativeButton(R.string.va_cancel, mDialogListener);

        // -1 gives a plain list where a tap selects at once; any other index gives radio items
        // with that entry checked, where a tap also selects and closes.
        if (mIndex == -1) {
            dialogBuilder.setItems(mAccountTypes, mDialogListener);
        } else {
            dialogBuilder.setSingleChoiceItems(mAccountTypes, mIndex, mDialogListener);
        }

        dialog = dialogBuilder.create();

        return dialog;
    }

    private DialogInterface.OnClickListener accountTypeListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLogger.verbose();

                // List taps pass the item index (0 or more), while the cancel button passes
                // DialogInterface.BUTTON_NEGATIVE, which is negative, so cancel closes without
                // notifying.
                if (which >= 0) {
                    mLogger.debug("Selected account type: ", mAccountTypes[which]);
                    if (mOnAccountTypeSelectedListener != null) {
                        mOnAccountTypeSelectedListener.onAccountTypeSelected(which);
                    }
                }

                dismiss();
            }
        };
    }


}
