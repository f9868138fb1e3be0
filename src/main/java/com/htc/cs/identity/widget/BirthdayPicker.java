package com.htc.cs.identity.widget;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.cs.identity.BirthdayUtils;
import com.htc.cs.identity.dialog.BirthdayDatePickerDialog;
import com.htc.lib1.cs.app.DialogFragmentUtils;

import java.util.Calendar;

/**
 *  The birthday picker
 */
public class BirthdayPicker extends LinearLayout implements View.OnClickListener {
    private TextView mBirthDayText;
    private View mBirthdayButton;
    private View mBirthDayInfo;
    private TextView mIntroBirthday;

    /**
     * These hold a 1-based month and a day of month, both starting at 1. Only the dialog's
     * date-set listener keeps them in step with mBirthday; setBirthday never changes them.
     */
    private int mMonthOfBirth = 1;
    private int mDayOfBirth = 1;
    /**
     * Null means no birthday has been chosen. isDefine and the hint text both depend on this.
     */
    private Calendar mBirthday = null;

    private Activity mAttachedActivity;
    private BirthdayChangedListener mBirthdayChangedCallback;
    private boolean mHideInfoButton;

    /**
     *  The callback interface used to indicate the birthday is changed.
     *
     */
    public interface BirthdayChangedListener {

        /**
         *  Called when birthday of BirthdayPicker is changed.
         *
         */
        void onBirthdayChanged();
    }

    /**
     *  Constructor
     *
     * @param context used to inflate the customized view
     * @param attrs passed to the parent layout
     *
     */
    public BirthdayPicker(Context context, AttributeSet attrs) {
        // The layout's children are inflated here so that onFinishInflate can find them by id when
        // the picker itself is inflated from XML.
        super(context, attrs);
        initializeViews(context);
    }

    /**
     * Set attached activity for the DatePicker popup
     *
     */
    public void setAttachedActivity(Activity activity) {
        mAttachedActivity = activity;
    }

    /**
     *  Invoke this api when you want to hide the "i" button.
     *
     * @param hide true for setting visibility as GONE of "i" button
     *
     */
    public void hideInfoButton(boolean hide) {
        // The flag is kept so that onFinishInflate can apply it if this is called before the info
        // view has been looked up. Until then mBirthDayInfo is null.
        mHideInfoButton = hide;
        if (mBirthDayInfo != null) {
            if (mHideInfoButton)
                mBirthDayInfo.setVisibility(View.GONE);
            else
                mBirthDayInfo.setVisibility(View.VISIBLE);
        }
    }

    private void initializeViews(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(com.htc.cs.identity.R.layout.common_layout_birthdaypicker, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBirthDayInfo = findViewById(com.htc.cs.identity.R.id.birthday_info);
        mBirthDayInfo.setOnClickListener(this);
        if (mHideInfoButton)
            mBirthDayInfo.setVisibility(View.GONE);

        mBirthdayButton = findViewById(com.htc.cs.identity.R.id.birthday_picker_button);
        mBirthdayButton.setOnClickListener(this);

        mBirthDayText = (TextView) findViewById(com.htc.cs.identity.R.id.birthday_picker);
        mIntroBirthday = (TextView) findViewById(com.htc.cs.identity.R.id.txt_intro_birthday);

        // Before any date is set, the hint shows month and day in the locale's order.
        mBirthDayText.setHint(getDateHint());
    }

    @Override
    public void onClick(View v) {
        if (v == mBirthdayButton) {
            // Without an attached activity, clicks on either button do nothing.
            if (mAttachedActivity != null) {
                // With no birthday set, the dialog opens on today's month and day.
                Calendar date = mBirthday;
                if (date == null) {
                    date = Calendar.getInstance();
                }
                BirthdayDatePickerDialog newFragment = BirthdayDatePickerDialog.newInstance(
                        date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                newFragment.setOnDateSetListener(new android.app.DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar date = Calendar.getInstance();
                        // Clearing removes the year and time fields, so the stored Calendar
                        // carries only the month and day.
                        date.clear();

                        // year is ignored
                        date.set(Calendar.MONTH, monthOfYear);
                        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // month is displayed with January as 1, java.util.Calendar January as 0
                        setMonthOfBirth(monthOfYear + 1);
                        setDayOfBirth(dayOfMonth);
                        // Month and day are stored before setBirthday and notifyChanged, so the
                        // listener reads values that are all up to date.
                        setBirthday(date);
                        notifyChanged();
                    }
                });
                DialogFragmentUtils.showDialog(mAttachedActivity, newFragment);
            }
        } else if (v == mBirthDayInfo) {
            if (mAttachedActivity != null)
                BirthdayUtils.showBirthdayTipsDialogFragment(mAttachedActivity);
        }
    }

    private void notifyChanged() {
        if (mBirthdayChangedCallback != null) {
            mBirthdayChangedCallback.onBirthdayChanged();
        }
    }

    /**
     *  Set a listener that will be invoked whenever the birthday of BirthdayPicker changes.
     *
     */
    public void setOnBirthdayChangedListener(BirthdayChangedListener callback) {
        mBirthdayChangedCallback = callback;
    }

    /**
     *  Set birthday of BirthdayPicker
     *
     */
    public void setBirthday(Calendar birthday) {
        mBirthday = birthday;
        if (mBirthday == null) {
            // A null birthday shows the same hint text as the initial view.
            mBirthDayText.setText(getDateHint());
        } else {
            // Both %1$tm and %1$td pad to two digits, so 5 March in a month-first locale shows as
            // "03/05".
            mBirthDayText.setText(
                    getContext().getString(com.htc.cs.identity.R.string.txt_birthday_display,
                            String.format(getDateFormat(), mBirthday)));
        }
    }

    /**
     *  Set month of birth. Valid month value will be from value 1~12 with January as 1.
     *
     */
    public void setMonthOfBirth(int month) {
        mMonthOfBirth = month;
    }

    /**
     *  Set day of birth. Valid day of month value will be from value 1~31.
     *
     */
    public void setDayOfBirth(int dayOfBirth) {
        mDayOfBirth = dayOfBirth;
    }

    /**
     *  Get month of birth. Returned month value will be from value 1~12 with January as 1.
     *
     */
    public int getMonthOfBirth() {
        return mMonthOfBirth;
    }

    /**
     *  Get day of birth. Returned day of month value will be from value 1~31.
     *
     */
    public int getDayOfBirth() {
        return mDayOfBirth;
    }

    /**
     *  get date format with numeric month and day, ordered as the locale's date format order.
     *
     */
    private String getDateFormat() {
        // getDateFormatOrder also yields 'y', which is skipped. For the order d, M, y this builds
        // "%1$td/%1$tm/", and trimming gives "%1$td/%1$tm".
        StringBuilder format = new StringBuilder();

        for (char c : DateFormat.getDateFormatOrder(getContext())) {
            switch (c) {
                case 'M': {
                    format.append("%1$tm/");
                    break;
                }
                case 'd': {
                    format.append("%1$td/");
                    break;
                }
            }
        }

        // remove the duplicated last '/'
        format.deleteCharAt(format.lastIndexOf("/"));

        return format.toString();
    }

    /**
     *  get hint string for the date, e.g. "Month/Day"
     *
     */
    private String getDateHint() {
        Context context = getContext();
        StringBuilder hint = new StringBuilder();

        for (char c : DateFormat.getDateFormatOrder(context)) {
            switch (c) {
                case 'M': {
                    hint.append(context.getString(com.htc.cs.identity.R.string.hint_birthday_month));
                    hint.append("/");
                    break;
                }
                case 'd': {
                    hint.append(context.getString(com.htc.cs.identity.R.string.hint_birthday_day));
                    hint.append("/");
                    break;
                }
            }
        }
        // remove the duplicated last '/'
        hint.deleteCharAt(hint.lastIndexOf("/"));

        // The hint is wrapped in the same display string as a real date, so the two look alike.
        return context.getString(com.htc.cs.identity.R.string.txt_birthday_display, hint.toString());
    }

    /**
     *  Birthday of birthday picker
     *
     */
    public Calendar getBirthday() {
        return mBirthday;
    }

    /**
     *  Birthday is defined or not.
     *
     * @return true if the Birthday of user is defined (e.g. user set birthday/calendar data)
     */
    public boolean isDefine() {
        // This is true only after a non-null setBirthday. Until then the month and day getters
        // return their defaults of 1.
        return getBirthday() != null;
    }
}
