/*
 * Picks a birthday month and day in a dialog that hosts a DatePicker with its year spinner hidden.
 * The start date comes from saved state first, then from the arguments, then from today. Neither
 * bundle ever holds "Year", so the bundle paths always use defaultYear(). OK reports the picker's
 * year, month and day to the listener set by setOnDateSetListener, and onSaveInstanceState keeps
 * month and day across recreation.
 */
package com.htc.cs.identity.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.htc.cs.identity.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BirthdayDatePickerDialog extends HtcStyleDialogFragment implements DatePicker.OnDateChangedListener {

    private DatePickerDialog.OnDateSetListener mListener = null;
    private DatePicker mDatePicker;

    /**
     * month is zero-based, like Calendar.MONTH and DatePicker, so 0 is January.
     */
    public static BirthdayDatePickerDialog newInstance(int month, int day){
        BirthdayDatePickerDialog newFragment = new BirthdayDatePickerDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("Month", month);
        bundle.putInt("Day", day);
        newFragment.setArguments(bundle);

        return newFragment;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        int year;
        int month;
        int day;
        if (savedInstanceState != null || getArguments() != null) {
            Bundle bundle;
            if (savedInstanceState != null) {
                bundle = savedInstanceState;
            }
            else {
                bundle = getArguments();
            }
            year = bundle.getInt("Year", defaultYear());
            month = bundle.getInt("Month");
            day = bundle.getInt("Day");
        }
        else {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        View layout = ((LayoutInflater)getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.specific_dialog_birthday_picker, null);
        mDatePicker = (DatePicker)layout.findViewById(R.id.picker_birthday);

        mDatePicker.init(year, month, day, this);

        mDatePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());

        // Hide the year spinner; only month and day are picked
        int yearSpinnerId = Resources.getSystem().getIdentifier("year", "id", "android");
        // 0 means the platform has no such id, and the picker may also lack that view; in both
        // cases the spinner stays visible.
        if (yearSpinnerId != 0) {
            View yearSpinner = mDatePicker.findViewById(yearSpinnerId);
            if (yearSpinner != null) {
                yearSpinner.setVisibility(View.GONE);
            }
        }

        Dialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.dialog_title_birthday)
                                            .setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Without a listener, OK only dismisses, the same as
                                                    // cancel, whose click listener is null.
                                                    if (mListener != null){
                                                        // Clearing focus commits a value still being typed
                                                        // into a spinner, so the getters read what the user
                                                        // sees.
                                                        mDatePicker.clearFocus();
                                                        mListener.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                                                    }

                                                    dismiss();
                                                }
                                            })
                                            .setNegativeButton(R.string.va_cancel, null)
                                            .setView(layout)
                                            .create();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The year is not saved, so after recreation createDialogInternal falls back to
        // defaultYear().
        outState.putInt("Month", mDatePicker.getMonth());
        outState.putInt("Day", mDatePicker.getDayOfMonth());
    }

    // A past leap year, so that any month and day, including February 29, fits before now.
    private static int defaultYear() {
        GregorianCalendar c = new GregorianCalendar();
        // Starts one year back, so the result is always before the current year; for example, if
        // the previous year is three years after a leap year, three steps reach that leap year.
        int y = c.get(Calendar.YEAR) - 1;
        while (!c.isLeapYear(y)) {
            y--;
        }
        return y;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Re-runs init with the new values and this listener, so the picker keeps this object as
        // its change listener.
        mDatePicker.init(year, monthOfYear, dayOfMonth, this);
    }
}
