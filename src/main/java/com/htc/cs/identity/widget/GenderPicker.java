/*
 * Shows the chosen gender in a dropdown-style text view and, when tapped with an activity
 * attached, opens a single-choice dialog whose pick flows back through setGender and then the
 * change listener. The Gender enum round-trips through text: toString gives "other", "male" or
 * "female" (null for NOT_SELECTED), and toGender reverses that. The dialog's label list, its two
 * index switches and setGender must keep the same order and mapping.
 */
package com.htc.cs.identity.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.cs.identity.dialog.HtcStyleDialogFragment;
import com.htc.lib1.cs.app.DialogFragmentUtils;

/**
 *  Gender picker
 */
public class GenderPicker extends RelativeLayout implements View.OnClickListener {
    private TextView mGenderText;

    /**
     * Starts as NOT_SELECTED and changes only through setGender, which also stores null.
     */
    private Gender mGender = Gender.NOT_SELECTED;
    private GenderChangedListener mCallback;

    private Activity mAttachedActivity;

    /**
     *  Dialog for choosing a gender.
     */
    public static class GenderPickerDialog extends HtcStyleDialogFragment {
        /**
         * Read when the dialog is created to preselect a row, so it must be set before the dialog
         * is shown, as onClick does.
         */
        private Gender mDefaultGender = Gender.NOT_SELECTED;

        /**
         * A null gender falls back to NOT_SELECTED, so the switch in createDialogInternal never
         * sees null; switching on a null enum would throw.
         */
        private void setDefaultGender(Gender gender) {
            if (gender != null) {
                mDefaultGender = gender;
            } else {
                // Default for unknown
                mDefaultGender = Gender.NOT_SELECTED;
            }
        }

        /**
         *  Gender selected listener
         *
         */
        public interface OnGenderSelectedListener {

            /**
             *  Called when the gender is selected.
             *
             */
            void onGenderSelected(Gender gender);
        }

        private OnGenderSelectedListener mGenderSelectedListener;

        /**
         * Set on gender select event listener
         *
         */
        public void setOnGenderSelectedListener(OnGenderSelectedListener listener) {
            mGenderSelectedListener = listener;
        }

        @Override
        public Dialog createDialogInternal(Bundle savedInstanceState) {
            // Row order here fixes the indexes used by both switches below: 0 is other
            // (UNSPECIFIED), 1 male, 2 female.
            String[] genderList = {
                    getString(com.htc.cs.identity.R.string.txt_other),
                    getString(com.htc.cs.identity.R.string.txt_male),
                    getString(com.htc.cs.identity.R.string.txt_female)
            };

            // -1 tells setSingleChoiceItems to check no row, so NOT_SELECTED opens the list with
            // nothing chosen; MALE, for example, checks row 1.
            int selectedItem = -1;
            switch (mDefaultGender) {
                case UNSPECIFIED:   selectedItem = 0; break;
                case MALE:          selectedItem = 1; break;
                case FEMALE:        selectedItem = 2; break;
                case NOT_SELECTED:  selectedItem = -1; break;
            }

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(com.htc.cs.identity.R.string.txt_select_gender)
                    .setSingleChoiceItems(genderList, selectedItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A tap selects at once: the row index maps back to an enum, the
                            // listener receives it and the dialog closes, so no positive button is
                            // needed; Cancel only dismisses and reports nothing.
                            Gender gender = null;
                            switch (which) {
                                case 0: gender = Gender.UNSPECIFIED; break;
                                case 1: gender = Gender.MALE; break;
                                case 2: gender = Gender.FEMALE; break;
                                default: gender = Gender.NOT_SELECTED;
                            }

                            if (mGenderSelectedListener != null) {
                                mGenderSelectedListener.onGenderSelected(gender);
                            }

                            dismiss();
                        }
                    })
                    .setNegativeButton(com.htc.cs.identity.R.string.va_cancel, null)
                    .create();

            return dialog;
        }

    }

    /**
     *  All possible gender selections
     *
     */
    public enum Gender {
        NOT_SELECTED,
        UNSPECIFIED,
        MALE,
        FEMALE;

        @Override
        public String toString() {
            // NOT_SELECTED matches no case and yields null, so callers that send this value as
            // text get null rather than a word.
            String str = null;
            switch (this) {
                case UNSPECIFIED: str = "other"; break;
                case MALE: str = "male"; break;
                case FEMALE: str = "female"; break;
                case NOT_SELECTED: break;
            }
            return str;
        }
    }

    /**
     *  Convert string of gender to enum
     *
     * @param genderStr convert from the string
     * @return the converted gender enum
     *
     */
    public static Gender toGender(String genderStr) {
        // Matching is case-insensitive, so "Male" or "MALE" gives MALE; null, empty or any other
        // text gives NOT_SELECTED, and "other" maps to UNSPECIFIED as the inverse of toString.
        Gender gender = Gender.NOT_SELECTED;

        if (!TextUtils.isEmpty(genderStr)) {
            genderStr = genderStr.toLowerCase();
            if ("other".equals(genderStr)) {
                gender = Gender.UNSPECIFIED;
            } else if ("male".equals(genderStr)) {
                gender = Gender.MALE;
            } else if ("female".equals(genderStr)) {
                gender = Gender.FEMALE;
            }
        }

        return gender;
    }

    /**
     *  The callback interface used to indicate the gender is changed.
     *
     */
    public interface GenderChangedListener {

        /**
         *  Called when gender of GenderPicker is changed.
         *
         */
        void onGenderChanged();
    }

    public GenderPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(com.htc.cs.identity.R.layout.common_layout_dropdown_selector, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mGenderText = (TextView) findViewById(com.htc.cs.identity.R.id.text);
        // The hint stays until setGender receives a gender with its own label.
        mGenderText.setText(com.htc.cs.identity.R.string.hint_gender);

        // The whole view is its own click target, which is why onClick compares v against this.
        setOnClickListener(this);
    }

    /**
     * Set attached activity for the Gender picker dialog popup
     *
     */
    public void setAttachedActivity(Activity activity) {
        mAttachedActivity = activity;
    }

    /**
     *  Set a listener that will be invoked whenever the gender of GenderPicker changes.
     *
     */
    public void setOnGenderChangedListener(GenderChangedListener callback) {
        mCallback = callback;
    }

    /**
     * Set gender
     *
     */
    public void setGender(Gender gender) {
        // null restores the hint; NOT_SELECTED matches no case and leaves the shown text as it
        // was. Either value is still stored, so getGender can return null.
        if (gender == null) {
            mGenderText.setText(com.htc.cs.identity.R.string.hint_gender);
        } else {
            switch (gender) {
                case UNSPECIFIED:   mGenderText.setText(com.htc.cs.identity.R.string.txt_other); break;
                case MALE:          mGenderText.setText(com.htc.cs.identity.R.string.txt_male); break;
                case FEMALE:        mGenderText.setText(com.htc.cs.identity.R.string.txt_female); break;
            }
        }

        mGender = gender;
    }

    /**
     * Get gender
     *
     */
    public Gender getGender() {
        return mGender;
    }

    @Override
    public void onClick(View v) {
        // Without an attached activity a tap does nothing, since the dialog is shown through that
        // activity.
        if (v == this && mAttachedActivity != null) {
            GenderPickerDialog fragment = new GenderPickerDialog();
            fragment.setDefaultGender(mGender);
            fragment.setOnGenderSelectedListener(new GenderPickerDialog.OnGenderSelectedListener() {
                @Override
                public void onGenderSelected(Gender gender) {
                    // Text and stored value change before the change listener runs, so the
                    // listener can read the new value through getGender.
                    setGender(gender);

                    if (mCallback != null) {
                        mCallback.onGenderChanged();
                    }
                }
            });
            DialogFragmentUtils.showDialog(mAttachedActivity, fragment);
        }
    }

}
