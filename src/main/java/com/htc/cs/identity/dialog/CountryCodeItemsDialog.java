/*
 * Lets the user choose a country calling code from a radio list and returns the chosen
 * CountryCallingCode to a listener. newInstance turns the codes into display names, finds the
 * position of the current code, and stores both in the arguments. A click maps the chosen name
 * back to a code through CountryCallingCodesHelper. Both a list tap and cancel notify the
 * listener, cancel with null, and then close the dialog.
 */
package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.CountryCallingCode;
import com.htc.cs.identity.CountryCallingCodesHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.List;

public class CountryCodeItemsDialog extends HtcStyleDialogFragment {

    public interface OnCountryCodeSelectedListener{
        void onCountryCodeSelected(CountryCallingCode countryCallingCode);
    }

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private String[] mCountryList;
    private int mIndex;
    private OnCountryCodeSelectedListener mOnCountryCodeSelectedListener;
    private DialogInterface.OnClickListener mDialogListener = countryCodeListener();

    public static CountryCodeItemsDialog newInstance(List<CountryCallingCode> countryCodeList, CountryCallingCode currentCountryCode, OnCountryCodeSelectedListener listener) {

        if (countryCodeList == null || countryCodeList.size() == 0) {
            throw new IllegalArgumentException("'country code' is null or empty.");
        }

        // Stays -1 when currentCountryCode matches no entry, which leaves no radio item checked;
        // if several entries match, the last one wins.
        int index = -1;
        CountryCallingCode country;
        final String[] countryNames = new String[countryCodeList.size()];
        for (int i = 0 ; i < countryNames.length ; i++) {
            country = countryCodeList.get(i);
            countryNames[i] = country.toFullName();
            if (country.equals(currentCountryCode)) {
                index = i;
            }
        }

        CountryCodeItemsDialog dialog = new CountryCodeItemsDialog();
        Bundle args = new Bundle();
        // Only the names are stored, not the codes, so a selection is rebuilt from its name and
        // depends on findCallingCodeByFullName matching the output of toFullName.
        args.putStringArray("countryNames", countryNames);
        args.putInt("index", index);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.setOnCountryCodeSelectedListener(listener);
        return dialog;
    }

    /**
     * Held only in a field, not in the arguments, so only this instance carries it.
     */
    public void setOnCountryCodeSelectedListener(OnCountryCodeSelectedListener listener) {
        mOnCountryCodeSelectedListener = listener;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        Bundle b = getArguments();
        mCountryList = b.getStringArray("countryNames");
        mIndex = b.getInt("index");

        Dialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.dialog_title_choose_region)
                                            .setSingleChoiceItems(mCountryList, mIndex, mDialogListener)
                                            .setNegativeButton(R.string.va_cancel, mDialogListener)
                                            .create();

        return dialog;
    }

    private DialogInterface.OnClickListener countryCodeListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLogger.verbose();

                CountryCallingCode selection = null;

                // Cancel passes DialogInterface.BUTTON_NEGATIVE, which is negative, so selection
                // stays null and the listener learns that nothing was picked.
                if (which >= 0) {
                    selection = CountryCallingCodesHelper.get(getActivity()).findCallingCodeByFullName(mCountryList[which]);
                }

                mLogger.debug("Selected country code: ", selection);

                if (mOnCountryCodeSelectedListener != null) {
                    mOnCountryCodeSelectedListener.onCountryCodeSelected(selection);
                }

                dismiss();
            }
        };
    }


}
