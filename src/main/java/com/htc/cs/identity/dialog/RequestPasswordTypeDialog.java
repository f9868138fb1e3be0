/*
 * Lets the user choose where a password-reset request goes: a backup email address or a phone
 * number. newInstance rejects an empty number or email and stores both as arguments.
 * createDialogInternal reads them back into fields that the anonymous ListAdapter uses to draw
 * three rows: a disabled title, then the email, then the phone number. If the host activity
 * implements OnRequestPasswordTypeSelectedListener, onAttach adopts it as the listener. Any click
 * reports its position minus one to that listener and then dismisses the dialog.
 */
package com.htc.cs.identity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.lib1.cs.logging.HtcLogger;

public class RequestPasswordTypeDialog extends HtcStyleDialogFragment {

    private HtcLogger mLogger;

    private Activity mActivity;

    private String mBackUpEmailAddress;

    private int mCountryCode;

    private String mNationalNumber;

    private OnRequestPasswordTypeSelectedListener mOnRequestPasswordTypeSelectedListener;

    /**
     * A fixed three-row adapter whose content comes from the fields. Those fields must be set in
     * createDialogInternal before the list is drawn. getItem returns null and every item id is 0.
     */
    private ListAdapter mRequestPasswordTypeListAdapter = new ListAdapter() {

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position != 0;  // the first item is the title, not enabled.
        }

        @Override
        public int getCount() {
            // Title, email and phone rows; changing this count needs matching cases in getView.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The title row uses view type 0 and the option rows use 1, matching the count of 2
            // below, so recycled views never mix the two.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so each call inflates a new row.
            View view = null;
            switch(position) {
                case 0:
                    view = getActivity().getLayoutInflater().inflate(R.layout.common_listitem_2linetext, null);
                    ((TextView) view.findViewById(R.id.text1)).setText(R.string.dialog_msg_choose_request_password_type);
                    view.findViewById(R.id.text2).setVisibility(View.GONE);
                    break;
                case 1:
                    view = getActivity().getLayoutInflater().inflate(R.layout.common_listitem_2linetext, null);
                    TextView text1 = (TextView) view.findViewById(R.id.text1);
                    text1.setText(mBackUpEmailAddress);
                    TextView text2 = (TextView) view.findViewById(R.id.text2);
                    text2.setText(R.string.dialog_description_backup_email);
                    break;
                case 2:
                    view = getActivity().getLayoutInflater().inflate(R.layout.common_listitem_2linetext, null);
                    TextView text3 = (TextView) view.findViewById(R.id.text1);
                    Phonenumber.PhoneNumber numberToValidate = new Phonenumber.PhoneNumber();
                    numberToValidate.setCountryCode(mCountryCode);
                    // parseLong throws NumberFormatException for non-digit input, because
                    // newInstance only checks for emptiness. For example, country code 44 with
                    // "7700900123" displays as "+447700900123".
                    numberToValidate.setNationalNumber(Long.parseLong(mNationalNumber));
                    text3.setText(PhoneNumberUtil.getInstance()
                            .format(numberToValidate, PhoneNumberUtil.PhoneNumberFormat.E164));
                    TextView text4 = (TextView) view.findViewById(R.id.text2);
                    text4.setText(R.string.dialog_description_phone_number);
                    break;
                default:
                    mLogger.error("Invalid position: ", position);
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    };

    public RequestPasswordTypeDialog() {
        mLogger = new IdentityLoggerFactory(this).create();
    }

    /**
     * Both strings are checked here, so a bad call fails at construction rather than when the list
     * is drawn.
     */
    public static RequestPasswordTypeDialog newInstance(int phoneNumberCountryCode,
            String nationalNumber, String backUpEmailAddress) {
        if (TextUtils.isEmpty(nationalNumber))
            throw new IllegalArgumentException("'nationalNumber' is null or empty.");
        if (TextUtils.isEmpty(backUpEmailAddress))
            throw new IllegalArgumentException("'backUpEmailAddress' is null or empty.");

        final RequestPasswordTypeDialog f = new RequestPasswordTypeDialog();
        final Bundle args = new Bundle();
        args.putInt("com.htc.cs.identity.PHONE_NUMBER_COUNTRY_CODE", phoneNumberCountryCode);
        args.putString("com.htc.cs.identity.PHONE_NUMBER", nationalNumber);
        args.putString("com.htc.cs.identity.EMAIL_ADDRESS", backUpEmailAddress);
        f.setArguments(args);
        f.setCancelable(false);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        if (activity instanceof OnRequestPasswordTypeSelectedListener) {
            mOnRequestPasswordTypeSelectedListener = (OnRequestPasswordTypeSelectedListener) activity;
        }
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        // obtain required data.
        Bundle args = getArguments();
        mCountryCode = args.getInt("com.htc.cs.identity.PHONE_NUMBER_COUNTRY_CODE");
        mNationalNumber = args.getString("com.htc.cs.identity.PHONE_NUMBER");
        mBackUpEmailAddress = args.getString("com.htc.cs.identity.EMAIL_ADDRESS");

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLogger.verbose("Selected request password type: ", which);
                // Shifts past the title row: position 1 (email) gives 0 and position 2 (phone)
                // gives 1. The Cancel button shares this listener, so its which of BUTTON_NEGATIVE
                // (-2) gives -3.
                int returnedValue = which - 1;
                if (mOnRequestPasswordTypeSelectedListener != null) {
                    mOnRequestPasswordTypeSelectedListener.onRequestPasswordTypeSelected(returnedValue);
                }

                dismiss();
            }

        };

        // Builds on mActivity, so onAttach must have run before this.
        Dialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.title_reset_password)
                .setSingleChoiceItems(mRequestPasswordTypeListAdapter, 0, onClickListener)
                .setNegativeButton(R.string.va_cancel, onClickListener)
                .create();
        return dialog;
    }

    public interface OnRequestPasswordTypeSelectedListener {

        /**
         * Called with the clicked item's position minus one (the title row is position zero).
         *
         * @param requestPasswordType the selected request password type
         */
        public void onRequestPasswordTypeSelected(int requestPasswordType);

    }

}
