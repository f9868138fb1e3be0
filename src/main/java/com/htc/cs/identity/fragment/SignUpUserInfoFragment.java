package com.htc.cs.identity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.cs.identity.BirthdayUtils;
import com.htc.cs.identity.CountryCallingCode;
import com.htc.cs.identity.CountryCallingCodesHelper;
import com.htc.cs.identity.EditEmailAddrList;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.ValidationUtils;
import com.htc.cs.identity.dialog.AccountTypeItemsDialog;
import com.htc.cs.identity.dialog.CountryCodeItemsDialog;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.MultiChoiceListDialog;
import com.htc.cs.identity.widget.BirthdayPicker;
import com.htc.cs.identity.widget.GenderPicker;
import com.htc.cs.identity.workflow.GetCountryCallingCodesWorkflow;
import com.htc.cs.identity.workflowhandler.GetRegionsFailHandler;
import com.htc.lib1.cs.Whirlpool;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.Calendar;
import java.util.List;

/**
 * The user info page of the sign-up form: the account name (an email address or a phone number,
 * by account type), first and last name, display name, username, password, birthday, gender,
 * interests and, for phone number accounts, a backup email address. The values start from the
 * {@link Builder}'s arguments, follow every edit and survive recreation. Each edit is reported
 * to the {@link OnUserInfoFilledListener}, so the host can enable its next button once
 * {@link #isViewFieldsFilled()} holds; {@link #isViewFieldsValid(boolean)} then checks the values
 * before they are sent.
 */
public class SignUpUserInfoFragment extends SetupWizardFragment {
    /** Account type of an account signed up with an email address. */
    public static final int ACCOUNT_TYPE_EMAIL = 0;
    /** Account type of an account signed up with a phone number. */
    public static final int ACCOUNT_TYPE_PHONE_NUMBER = 1;

    /** Privacy values of the first name sent with the sign-up. */
    private static final String SHOW_FIRST_NAME_EVERYONE = "everyone";
    private static final String SHOW_FIRST_NAME_ONLY_ME = "onlyMe";

    private static final String KEY_VALUES = "values";
    private static final String KEY_ACCOUNT_TYPE = "accountType";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE_NUMBER = "phoneNumber";
    private static final String KEY_PHONE_NUMBER_COUNTRY_CODE = "phoneNumberCountryCode";
    private static final String KEY_REGION_COUNTRY_CODE = "regionCountryCode";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_SHOW_FIRST_NAME = "showFirstName";
    private static final String KEY_INFINITY_TAG = "infinityTag";
    private static final String KEY_BACKUP_EMAIL = "backupEmail";
    private static final String KEY_BIRTHDAY = "birthday";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_INTERESTS = "interests";

    /**
     * Listener told about every change of the user info.
     */
    public interface OnUserInfoFilledListener {

        /**
         * Called when the user has changed a field; the form may now be filled or not.
         */
        void onUserInfoFilled();
    }

    /**
     * Builds the fragment with the values to show first. Values not set stay empty.
     */
    public static class Builder {
        private final Bundle mArgs = new Bundle();

        /**
         * @param accountType {@link #ACCOUNT_TYPE_EMAIL} or {@link #ACCOUNT_TYPE_PHONE_NUMBER};
         *                    {@code null} for email.
         */
        public Builder setAccountType(Integer accountType) {
            if (accountType != null) {
                mArgs.putInt(KEY_ACCOUNT_TYPE, accountType);
            }
            return this;
        }

        /**
         * @param phoneNumber The national number, without the calling code.
         */
        public Builder setPhoneNumber(String phoneNumber) {
            mArgs.putString(KEY_PHONE_NUMBER, phoneNumber);
            return this;
        }

        /**
         * @param isoCode 2-letter ISO code of the phone number's country.
         */
        public Builder setPhoneNumberCountryCode(String isoCode) {
            mArgs.putString(KEY_PHONE_NUMBER_COUNTRY_CODE, isoCode);
            return this;
        }

        public Builder setEmail(String email) {
            mArgs.putString(KEY_EMAIL, email);
            return this;
        }

        public Builder setFirstName(String firstName) {
            mArgs.putString(KEY_FIRST_NAME, firstName);
            return this;
        }

        public Builder setLastName(String lastName) {
            mArgs.putString(KEY_LAST_NAME, lastName);
            return this;
        }

        public Builder setDisplayName(String displayName) {
            mArgs.putString(KEY_DISPLAY_NAME, displayName);
            return this;
        }

        /**
         * @param isShowFirstName Whether everyone may see the first name.
         */
        public Builder setIsShowFirstName(boolean isShowFirstName) {
            mArgs.putBoolean(KEY_SHOW_FIRST_NAME, isShowFirstName);
            return this;
        }

        /**
         * @param infinityTag The username.
         */
        public Builder setInfinityTag(String infinityTag) {
            mArgs.putString(KEY_INFINITY_TAG, infinityTag);
            return this;
        }

        public Builder setBackupEmail(String backupEmail) {
            mArgs.putString(KEY_BACKUP_EMAIL, backupEmail);
            return this;
        }

        /**
         * @param interests The selected state of each interest; {@code null} for none selected.
         */
        public Builder setInterests(boolean[] interests) {
            mArgs.putBooleanArray(KEY_INTERESTS, interests);
            return this;
        }

        /**
         * @param birthday The birthday; only its month and day are used.
         */
        public Builder setBirthday(Calendar birthday) {
            mArgs.putString(KEY_BIRTHDAY, BirthdayUtils.format(birthday));
            return this;
        }

        public Builder setGender(GenderPicker.Gender gender) {
            mArgs.putString(KEY_GENDER, gender.toString());
            return this;
        }

        /**
         * @param region The region chosen before; when no phone number country is set, its
         *               country is the first one offered. {@code null} for none.
         */
        public Builder setRegion(IdentityRegion region) {
            if (region != null) {
                mArgs.putString(KEY_REGION_COUNTRY_CODE, region.getCountryCode());
            }
            return this;
        }

        public SignUpUserInfoFragment build() {
            SignUpUserInfoFragment fragment = new SignUpUserInfoFragment();
            fragment.setArguments(new Bundle(mArgs));
            return fragment;
        }
    }

    private Bundle mValues;
    private String[] mInterestNames;
    private OnUserInfoFilledListener mOnUserInfoFilledListener;

    private TextView mTextAccountType;
    private View mEmailLayout;
    private AutoCompleteTextView mEditEmail;
    private View mPhoneNumberItem;
    private TextView mTextCountryCode;
    private EditText mEditPhoneNumber;
    private TextInputLayout mInfinityTagLayout;
    private View mIntroInfinityTag;
    private EditText mEditPassword;
    private EditText mEditConfirmPassword;
    private TextView mTextInterests;
    private View mBackupEmailLayout;

    /**
     * Sets the listener told about every change of the user info.
     */
    public void setOnUserInfoFilledListener(OnUserInfoFilledListener listener) {
        mOnUserInfoFilledListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mValues = (savedInstanceState != null) ? savedInstanceState.getBundle(KEY_VALUES)
                : new Bundle(getArguments());

        mInterestNames = getResources().getStringArray(R.array.signup_interests);
        boolean[] interests = mValues.getBooleanArray(KEY_INTERESTS);
        if (interests == null || interests.length != mInterestNames.length) {
            mValues.putBooleanArray(KEY_INTERESTS, new boolean[mInterestNames.length]);
        }

        // An email address typed on the sign-in page comes along in the intent.
        if (TextUtils.isEmpty(mValues.getString(KEY_EMAIL))) {
            String prefillEmail = getActivity().getIntent().getStringExtra(
                    "com.htc.cs.identity.EMAIL_ADDRESS");
            if (ValidationUtils.isEmailValid(prefillEmail)) {
                mValues.putString(KEY_EMAIL, prefillEmail);
            }
        }

        // The phone number country defaults to the chosen region, else the suggested country.
        if (TextUtils.isEmpty(mValues.getString(KEY_PHONE_NUMBER_COUNTRY_CODE))) {
            String isoCode = mValues.getString(KEY_REGION_COUNTRY_CODE);
            if (TextUtils.isEmpty(isoCode)) {
                isoCode = RegionsHelper.get(getActivity()).getSuggestedCountryCode();
            }
            mValues.putString(KEY_PHONE_NUMBER_COUNTRY_CODE, isoCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHeaderText(R.string.title_set_up_account);
        View v = inflater.inflate(R.layout.common_fragment_sign_up_user_info, container, false);
        setSubContent(v);

        mTextAccountType = (TextView) v.findViewById(R.id.txt_account_type);
        mTextAccountType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountTypeDialog();
            }
        });

        mEmailLayout = v.findViewById(R.id.input_email_layout);
        mEditEmail = (AutoCompleteTextView) setupTextField(v, R.id.input_email, KEY_EMAIL);
        EditEmailAddrList.setAutoCompleteAdapterDelay(getActivity(), mEditEmail);

        mPhoneNumberItem = v.findViewById(R.id.item_phone_number);
        mTextCountryCode = (TextView) v.findViewById(R.id.txt_country_code);
        mTextCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryCodeDialog();
            }
        });
        mEditPhoneNumber = setupTextField(v, R.id.input_phone_number, KEY_PHONE_NUMBER);

        setupTextField(v, R.id.input_first_name, KEY_FIRST_NAME);
        setupTextField(v, R.id.input_last_name, KEY_LAST_NAME);
        setupTextField(v, R.id.input_display_name, KEY_DISPLAY_NAME);

        CheckBox showFirstName = (CheckBox) v.findViewById(R.id.checkbox_show_first_name);
        showFirstName.setChecked(mValues.getBoolean(KEY_SHOW_FIRST_NAME, true));
        showFirstName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mValues.putBoolean(KEY_SHOW_FIRST_NAME, isChecked);
                notifyUserInfoChanged();
            }
        });

        mInfinityTagLayout = (TextInputLayout) v.findViewById(R.id.input_username_layout);
        mIntroInfinityTag = mInfinityTagLayout.findViewById(R.id.txt_intro_infinity_tag);
        setupTextField(v, R.id.input_username, KEY_INFINITY_TAG);

        // The passwords are only kept in their fields.
        mEditPassword = setupTextField(v, R.id.input_password, null);
        mEditConfirmPassword = setupTextField(v, R.id.input_confirm_password, null);

        setupBirthdayPicker((BirthdayPicker) v.findViewById(R.id.picker_birthday));
        setupGenderPicker((GenderPicker) v.findViewById(R.id.picker_gender));

        mTextInterests = (TextView) v.findViewById(R.id.txt_interests);
        mTextInterests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterestsDialog();
            }
        });
        updateInterestsText();

        mBackupEmailLayout = v.findViewById(R.id.input_backup_email_layout);
        AutoCompleteTextView editBackupEmail = (AutoCompleteTextView) setupTextField(v,
                R.id.input_backup_email, KEY_BACKUP_EMAIL);
        EditEmailAddrList.setAutoCompleteAdapterDelay(getActivity(), editBackupEmail);

        updateAccountTypeViews();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(KEY_VALUES, mValues);
    }

    private EditText setupTextField(View root, int id, String key) {
        EditText edit = (EditText) root.findViewById(id);
        if (key != null) {
            edit.setText(mValues.getString(key));
        }
        edit.addTextChangedListener(new ValueWatcher(key));
        return edit;
    }

    private void setupBirthdayPicker(final BirthdayPicker picker) {
        picker.setAttachedActivity(getActivity());
        Calendar birthday = getBirthdayCalendar();
        if (birthday != null) {
            // The picker keeps the month and day apart from the date.
            picker.setBirthday(birthday);
            picker.setMonthOfBirth(birthday.get(Calendar.MONTH) + 1);
            picker.setDayOfBirth(birthday.get(Calendar.DAY_OF_MONTH));
        }
        picker.setOnBirthdayChangedListener(new BirthdayPicker.BirthdayChangedListener() {
            @Override
            public void onBirthdayChanged() {
                mValues.putString(KEY_BIRTHDAY, BirthdayUtils.format(picker.getBirthday()));
                notifyUserInfoChanged();
            }
        });
    }

    private void setupGenderPicker(final GenderPicker picker) {
        picker.setAttachedActivity(getActivity());
        picker.setGender(getGenger());
        picker.setOnGenderChangedListener(new GenderPicker.GenderChangedListener() {
            @Override
            public void onGenderChanged() {
                mValues.putString(KEY_GENDER, picker.getGender().toString());
                notifyUserInfoChanged();
            }
        });
    }

    private void showAccountTypeDialog() {
        String[] accountTypes = new String[] {
                getString(R.string.common_hint_email),
                getString(R.string.hint_sign_up_phone_number)
        };
        DialogFragmentUtils.showDialog(getActivity(), AccountTypeItemsDialog.newInstance(
                R.string.signup_title_account_type, accountTypes, getAccountType(),
                new AccountTypeItemsDialog.OnAccountTypeSelectedListener() {
                    @Override
                    public void onAccountTypeSelected(int selectedIndex) {
                        mValues.putInt(KEY_ACCOUNT_TYPE, selectedIndex);
                        updateAccountTypeViews();
                        notifyUserInfoChanged();
                    }
                }));
    }

    /**
     * Shows the fields of the current account type.
     */
    private void updateAccountTypeViews() {
        boolean isPhoneNumber = (getAccountType() == ACCOUNT_TYPE_PHONE_NUMBER);
        mTextAccountType.setText(isPhoneNumber ? R.string.hint_sign_up_phone_number
                : R.string.common_hint_email);
        mEmailLayout.setVisibility(isPhoneNumber ? View.GONE : View.VISIBLE);
        mPhoneNumberItem.setVisibility(isPhoneNumber ? View.VISIBLE : View.GONE);
        mBackupEmailLayout.setVisibility(isPhoneNumber ? View.VISIBLE : View.GONE);

        // The calling codes come from the regions, which may not be loaded yet.
        if (isPhoneNumber && !CountryCallingCodesHelper.get(getActivity()).hasInitialized()) {
            loadCallingCodes(false);
        }
        updateCountryCodeText();
    }

    private void showCountryCodeDialog() {
        List<CountryCallingCode> callingCodes = CountryCallingCodesHelper.get(getActivity())
                .getCallingCodes();
        if (callingCodes == null) {
            loadCallingCodes(true);
            return;
        }

        DialogFragmentUtils.showDialog(getActivity(), CountryCodeItemsDialog.newInstance(
                callingCodes, getCountryCallingCode(),
                new CountryCodeItemsDialog.OnCountryCodeSelectedListener() {
                    @Override
                    public void onCountryCodeSelected(CountryCallingCode countryCallingCode) {
                        // Cancel gives null and keeps the country.
                        if (countryCallingCode != null) {
                            mValues.putString(KEY_PHONE_NUMBER_COUNTRY_CODE,
                                    countryCallingCode.getISOCode());
                            updateCountryCodeText();
                            notifyUserInfoChanged();
                        }
                    }
                }));
    }

    /**
     * Loads the calling codes in the background.
     *
     * @param showDialog Whether to show a progress dialog and then the country code dialog.
     */
    private void loadCallingCodes(final boolean showDialog) {
        Activity activity = getActivity();
        new AsyncWorkflowTask.Builder<List<CountryCallingCode>>(activity,
                new GetCountryCallingCodesWorkflow(activity))
                .setProgressDialog(showDialog ? HtcProgressDialog.newInstance(activity,
                        getString(R.string.dialog_msg_please_wait)) : null)
                .addResultHandler(new Workflow.ResultHandler<List<CountryCallingCode>>() {
                    @Override
                    public boolean onResult(Activity activity, List<CountryCallingCode> result) {
                        if (result == null || result.isEmpty()) {
                            return false;
                        }
                        if (isAdded()) {
                            updateCountryCodeText();
                            if (showDialog) {
                                showCountryCodeDialog();
                            }
                        }
                        return true;
                    }
                })
                .addUnexpectedExpHandler(new GetRegionsFailHandler())
                .build()
                .executeOnThreadPool();
    }

    private void updateCountryCodeText() {
        CountryCallingCode callingCode = getCountryCallingCode();
        mTextCountryCode.setText((callingCode != null) ? callingCode.toShortName()
                : mValues.getString(KEY_PHONE_NUMBER_COUNTRY_CODE));
    }

    private void showInterestsDialog() {
        // A copy, so the values change only when the choice is confirmed.
        DialogFragmentUtils.showDialog(getActivity(), MultiChoiceListDialog.newInstance(
                R.string.signup_title_interests, mInterestNames, getInterest().clone(),
                new MultiChoiceListDialog.OnChoiceResultListener() {
                    @Override
                    public void onChoiceResult(boolean[] selected) {
                        mValues.putBooleanArray(KEY_INTERESTS, selected);
                        updateInterestsText();
                        notifyUserInfoChanged();
                    }
                }));
    }

    private void updateInterestsText() {
        StringBuilder text = new StringBuilder();
        boolean[] interests = getInterest();
        for (int i = 0; i < interests.length; i++) {
            if (interests[i]) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(mInterestNames[i]);
            }
        }
        mTextInterests.setText(text);
    }

    private void notifyUserInfoChanged() {
        if (mOnUserInfoFilledListener != null) {
            mOnUserInfoFilledListener.onUserInfoFilled();
        }
    }

    /**
     * Keeps a field's text in the values and reports the change.
     */
    private class ValueWatcher implements TextWatcher {
        private final String mKey;

        /**
         * @param key Key of the value, or {@code null} for a field not kept in the values.
         */
        ValueWatcher(String key) {
            mKey = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mKey != null) {
                mValues.putString(mKey, s.toString());
            }
            if (KEY_INFINITY_TAG.equals(mKey)) {
                // A new username clears the error of the one checked before.
                mInfinityTagLayout.setError(null);
                mInfinityTagLayout.setErrorEnabled(false);
                mIntroInfinityTag.setVisibility(View.VISIBLE);
            }
            notifyUserInfoChanged();
        }
    }

    /**
     * Whether every required field holds something: the email address or the phone number, the
     * first and last name, the username, both passwords and the birthday.
     */
    public boolean isViewFieldsFilled() {
        boolean accountNameFilled = (getAccountType() == ACCOUNT_TYPE_PHONE_NUMBER)
                ? !TextUtils.isEmpty(getNationalNumber())
                : !TextUtils.isEmpty(getEmail());
        return accountNameFilled
                && !TextUtils.isEmpty(getFirstName())
                && !TextUtils.isEmpty(getLastName())
                && !TextUtils.isEmpty(getInfinityTag())
                && !ValidationUtils.isFieldEmpty(mEditPassword)
                && !ValidationUtils.isFieldEmpty(mEditConfirmPassword)
                && getBirthdayCalendar() != null;
    }

    /**
     * Checks the filled fields, stopping at the first failure: the email address or the phone
     * number, the backup email address if any, the password rules and that both passwords match.
     *
     * @param forToastOn Whether to tell the user about a failure with a toast.
     * @return Whether the fields are filled and valid.
     */
    public boolean isViewFieldsValid(boolean forToastOn) {
        int errorResId = 0;

        if (!isViewFieldsFilled()) {
            return false;
        } else if (getAccountType() == ACCOUNT_TYPE_PHONE_NUMBER) {
            String backupEmail = getBackupEmail();
            if (getCountryCallingCode() == null) {
                errorResId = R.string.toast_txt_error_phone_number_incorrect;
            } else if (!TextUtils.isEmpty(backupEmail) && !ValidationUtils.isEmailValid(backupEmail)) {
                errorResId = R.string.toast_txt_error_email_incorrect;
            }
        } else if (!ValidationUtils.isEmailValid(getEmail())) {
            errorResId = R.string.toast_txt_error_email_incorrect;
        }

        if (errorResId == 0) {
            if (!ValidationUtils.isPasswordValid(mEditPassword)) {
                errorResId = R.string.toast_txt_error_invalid_password;
            } else if (!mEditPassword.getText().toString().equals(
                    mEditConfirmPassword.getText().toString())) {
                errorResId = R.string.toast_txt_error_password_not_matched;
            }
        }

        if (errorResId != 0 && forToastOn) {
            ToastUtils.showText(getActivity(), errorResId);
        }
        return errorResId == 0;
    }

    /**
     * Moves the focus to the email address or phone number field.
     */
    public void requestFocusOnAccountName() {
        if (getAccountType() == ACCOUNT_TYPE_PHONE_NUMBER) {
            mEditPhoneNumber.requestFocus();
        } else {
            mEditEmail.requestFocus();
        }
    }

    /**
     * @return The values; before {@link #onCreate(Bundle)} the builder's arguments.
     */
    private Bundle values() {
        return (mValues != null) ? mValues : getArguments();
    }

    /**
     * @return The trimmed text of the value, or {@code null} if it is empty.
     */
    private String getTrimmedValue(String key) {
        String text = values().getString(key);
        text = (text == null) ? "" : text.trim();
        return text.isEmpty() ? null : text;
    }

    private Calendar getBirthdayCalendar() {
        String birthday = values().getString(KEY_BIRTHDAY);
        return TextUtils.isEmpty(birthday) ? null : BirthdayUtils.parse(birthday);
    }

    /**
     * @return {@link #ACCOUNT_TYPE_EMAIL} or {@link #ACCOUNT_TYPE_PHONE_NUMBER}.
     */
    public Integer getAccountType() {
        return values().getInt(KEY_ACCOUNT_TYPE, ACCOUNT_TYPE_EMAIL);
    }

    public String getEmail() {
        return getTrimmedValue(KEY_EMAIL);
    }

    /**
     * @return The digits of the phone number, without the calling code; {@code null} if empty.
     */
    public String getNationalNumber() {
        String number = getTrimmedValue(KEY_PHONE_NUMBER);
        return (number == null) ? null : number.replaceAll("[^0-9]", "");
    }

    /**
     * @return The calling code of the phone number's country, or {@code null} if the calling
     *         codes are not loaded yet.
     */
    public CountryCallingCode getCountryCallingCode() {
        return CountryCallingCodesHelper.get(getActivity()).findCallingCodeByIsoCode(
                values().getString(KEY_PHONE_NUMBER_COUNTRY_CODE));
    }

    public String getFirstName() {
        return getTrimmedValue(KEY_FIRST_NAME);
    }

    public String getLastName() {
        return getTrimmedValue(KEY_LAST_NAME);
    }

    public String getDisplayName() {
        return getTrimmedValue(KEY_DISPLAY_NAME);
    }

    /**
     * @return Who may see the first name: "everyone" or "onlyMe".
     */
    public String isShowFirstName() {
        return values().getBoolean(KEY_SHOW_FIRST_NAME, true) ? SHOW_FIRST_NAME_EVERYONE
                : SHOW_FIRST_NAME_ONLY_ME;
    }

    /**
     * @return The username.
     */
    public String getInfinityTag() {
        return getTrimmedValue(KEY_INFINITY_TAG);
    }

    /**
     * @return The layout of the username field, which shows the server's objections; {@code null}
     *         before the view is created.
     */
    public TextInputLayout getInfinityTagLayout() {
        return mInfinityTagLayout;
    }

    public String getBackupEmail() {
        return getTrimmedValue(KEY_BACKUP_EMAIL);
    }

    /**
     * @return The birthday as {@code yyyy/MM/dd}, or {@code null} if not set.
     */
    public String getBirthday() {
        return values().getString(KEY_BIRTHDAY);
    }

    /**
     * @return The month of birth, 1 for January; 0 if not set.
     */
    public int getMonthOfBirth() {
        Calendar birthday = getBirthdayCalendar();
        return (birthday == null) ? 0 : birthday.get(Calendar.MONTH) + 1;
    }

    /**
     * @return The day of birth, from 1; 0 if not set.
     */
    public int getDayOfBirth() {
        Calendar birthday = getBirthdayCalendar();
        return (birthday == null) ? 0 : birthday.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return The gender; {@link GenderPicker.Gender#NOT_SELECTED} if none is chosen.
     */
    public GenderPicker.Gender getGenger() {
        return GenderPicker.toGender(values().getString(KEY_GENDER));
    }

    /**
     * @return The selected state of each interest, in the order the server numbers them from 1.
     */
    public boolean[] getInterest() {
        boolean[] interests = values().getBooleanArray(KEY_INTERESTS);
        return (interests != null) ? interests : new boolean[0];
    }

    /**
     * @return The Whirlpool hash of the password, which the sign-up sends and the sign-in after
     *         a phone number sign-up builds its ticket from; {@code null} before the view is
     *         created.
     */
    public String getHashedPassword() {
        if (mEditPassword == null) {
            return null;
        }
        return Whirlpool.getWhirlpoolHash(mEditPassword.getText().toString());
    }
}
