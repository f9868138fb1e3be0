/*
 * Shows a given phone number in a disabled text field and asks the user to confirm it. newInstance
 * rejects null or empty numbers and stores the number in the arguments. onAttach keeps the host
 * activity as the context and, if it implements OnPhoneNumberConfirmedListener, as the receiver.
 * OK passes the field's text to that receiver and Cancel only dismisses.
 */
package com.htc.cs.identity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.lib1.cs.logging.HtcLogger;

public class PhoneNumberConfirmDialog extends HtcStyleDialogFragment {

    public interface OnPhoneNumberConfirmedListener {
    	public void onPhoneNumberConfirmed(final String PhoneNumber);
    }

    private OnPhoneNumberConfirmedListener mOnPhoneNumberConfirmedListener;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Context mContext = null;
    private EditText mEditPhoneNumber = null;

    public static PhoneNumberConfirmDialog newInstance(final String phoneNumber) {

        // Both null and "" throw before any fragment is created.
        if ((phoneNumber == null) || TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("'phoneNumber' is null or empty.");
        }

        PhoneNumberConfirmDialog me = new PhoneNumberConfirmDialog();
        Bundle args = new Bundle();
        args.putString("phonenumber", phoneNumber);
        me.setArguments(args);
        me.setCancelable(false);
        return me;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, OK still dismisses but reports nothing.
        if (activity instanceof OnPhoneNumberConfirmedListener) {
            mOnPhoneNumberConfirmedListener = (OnPhoneNumberConfirmedListener) activity;
        }
        // onAttach runs before onCreateDialog in the fragment lifecycle, so mContext is set by the
        // time the EditText is built.
        mContext = activity;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Keeps the soft keyboard hidden each time the dialog starts, since the field cannot be
        // edited.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        String phoneNumber = getArguments().getString("phonenumber");

        int paddingValue = getActivity().getResources().getDimensionPixelOffset(R.dimen.margin_m);

        mEditPhoneNumber = new EditText(mContext);
        mEditPhoneNumber.setText(phoneNumber);
        // Disabled, so the text read back on OK is the number passed to newInstance.
        mEditPhoneNumber.setEnabled(false);
        mEditPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        // Places the cursor after the last digit.
        mEditPhoneNumber.setSelection(mEditPhoneNumber.length());
        mEditPhoneNumber.setPadding(paddingValue, 0, paddingValue, 0);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_confirm_phone_number)
                .setMessage(R.string.dialog_msg_confirm_phone_number)
                .setView(mEditPhoneNumber)
                .setNegativeButton(R.string.va_cancel, onCancelledListener)
                .setPositiveButton(R.string.va_ok, onConfirmedListener)
                .create();

        return dialog;
    }

    /**
     * An instance field initializer, so it is already non-null when createDialogInternal passes it
     * to the builder.
     */
    private DialogInterface.OnClickListener onConfirmedListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mLogger.verbose("which = ", which);
            if (mOnPhoneNumberConfirmedListener != null) {
            	// Falls back to an empty string if the field was never created.
            	mOnPhoneNumberConfirmedListener.onPhoneNumberConfirmed(mEditPhoneNumber != null ? mEditPhoneNumber.getText().toString() : "");
            }
            dismiss();
        }
    };

    /**
     * Closes the fragment without calling the receiver.
     */
    private DialogInterface.OnClickListener onCancelledListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mLogger.verbose("which = ", which);
            dismiss();
        }
    };
}
