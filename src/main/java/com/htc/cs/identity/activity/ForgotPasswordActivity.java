/*
 * Runs a password-reset screen where the user identifies the account either by email address or by
 * phone number, with a country calling code, a birthday and, when the server asks, a captcha. Two
 * inner mode objects, one for email and one for phone, redraw the shared views and start the
 * matching workflow; `mForgotAccountType` holds whichever is active, and Next always goes through
 * it. Workflow results and exceptions reach small handler objects, which open the verification
 * screen, the email-sent screen or a choice dialog, or reveal the captcha section. Calling codes
 * are fetched in `onStart` if not yet cached, and Next does nothing until one is selected. A child
 * screen that returns OK passes its result back and closes this activity.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.htc.cs.identity.AccConfigHelper;
import com.htc.cs.identity.BirthdayUtils;
import com.htc.cs.identity.CountryCallingCode;
import com.htc.cs.identity.CountryCallingCodesHelper;
import com.htc.cs.identity.EditEmailAddrList;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.R;
import com.htc.cs.identity.RuntimePermissionHelper;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.ValidationUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.CountryCodeItemsDialog;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.RequestPasswordTypeDialog;
import com.htc.cs.identity.dialog.SingleMessageTipsDialog;
import com.htc.cs.identity.exception.ExceedMaxResendException;
import com.htc.cs.identity.exception.NeedCaptchaException;
import com.htc.cs.identity.exception.NeedChooseAndConfirmException;
import com.htc.cs.identity.exception.NeedSendToBackUpEmailException;
import com.htc.cs.identity.exception.PhoneNumberNotExistException;
import com.htc.cs.identity.exception.UseTrustDeviceException;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.nativeaccount.NativeAccountSubTypeGuesser;
import com.htc.cs.identity.widget.BirthdayPicker;
import com.htc.cs.identity.workflow.GetCountryCallingCodesWorkflow;
import com.htc.cs.identity.workflow.LoadCaptchaWorkflow;
import com.htc.cs.identity.workflow.ResetPasswordWorkflow;
import com.htc.cs.identity.workflow.SendCodeForPhoneNumberWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.GetRegionsFailHandler;
import com.htc.cs.identity.workflowhandler.NeedSignupConfirmHandler;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.List;

/**
 * Also receives callbacks from the country code picker dialog and from the dialog that asks
 * whether the reset code goes to the backup email or to the phone.
 */
public class ForgotPasswordActivity extends WizardActivity implements CountryCodeItemsDialog.OnCountryCodeSelectedListener, RequestPasswordTypeDialog.OnRequestPasswordTypeSelectedListener{

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    /**
     * Each mode has exactly one instance, so `onBtnSwitchAccountType` can compare
     * `mForgotAccountType` against them by identity.
     */
    private ForgotEmailAccount mEmailAccount = new ForgotEmailAccount();
    private ForgotPhoneAccount mPhoneAccount = new ForgotPhoneAccount();
    private AbstractForgotAccountPassword mForgotAccountType;

    private List<CountryCallingCode> mListCallingCodes;
    /**
     * Stays null until `setSelectedCallingCode` receives a non-null code; `onBtnNextClick` refuses
     * to proceed while it is null.
     */
    private CountryCallingCode mSelectedCallingCode;
    /**
     * Filled by `mNeedChooseHandler` from the server's reply and reused by
     * `onRequestPasswordTypeSelected` for the follow-up send.
     */
    private String mBackUpEmailAddress = null;
    /**
     * Set by a successful captcha load and sent with the typed captcha; cleared once a nonce
     * arrives, because follow-up sends pass the nonce and no captcha.
     */
    private String mCaptchaImageKey = null;
    private String mCaptchaNonce = null;

    private BirthdayPicker mBirthdayPicker;
    private TextView mCountryCode;
    private EditText mEditNationalNumber;
    private AutoCompleteTextView mEditEmail;
    private ImageView mImageCaptcha;
    private View mItemPhoneNumber;
    private EditText mEditCaptcha;
    private ProgressBar mProgressCaptcha;
    private TextView mCaptchaLoadFailedTips;
    private TextView mSwitchAccount;
    private TextView mTextDescription;
    private View mExtraViewsUntrustedDevice;
    private RuntimePermissionHelper mRuntimePermissionHelper;

    /**
     * Shows the loaded captcha bitmap and keeps its key, so the next phone request can pair the
     * key with the text the user types.
     */
    private class LoadCaptchaSuccessedHandler implements Workflow.ResultHandler<LoadCaptchaWorkflow.LoadCaptchaResult> {

        @Override
        public boolean onResult(Activity activity, LoadCaptchaWorkflow.LoadCaptchaResult result) {
            mLogger.debugS("Loading captcha successful.");

            if (result != null) {
                mCaptchaImageKey = result.getImageKey();

                mProgressCaptcha.setVisibility(View.INVISIBLE);
                mImageCaptcha.setVisibility(View.VISIBLE);
                mImageCaptcha.setImageBitmap(result.getImageBitmap());

                // Releases the working request that `loadCaptcha` took under id 2; without this,
                // every later reload would be refused as already in progress.
                mActivityHelper.removeWorkingRequest(2);
                return true;
            }
            else {
                // A null result hides the spinner but leaves the image hidden and returns false,
                // so the task does not count it as handled; the lock is still released.
                mProgressCaptcha.setVisibility(View.INVISIBLE);
                mActivityHelper.removeWorkingRequest(2);
                return false;
            }
        }
    }

    /**
     * On an unexpected failure, shows a general error text where the image would be and releases
     * the id-2 lock, so the reload button works again.
     */
    private class LoadCaptchaFailHandler implements Workflow.UnexpectedExceptionHandler {

        @Override
        public boolean onException(Activity activity, UnexpectedException e) {
            mLogger.errorS("Loading captcha failed.");

            mProgressCaptcha.setVisibility(View.INVISIBLE);
            mCaptchaLoadFailedTips.setText(R.string.toast_txt_error_general_failure);
            mCaptchaLoadFailedTips.setVisibility(View.VISIBLE);

            mActivityHelper.removeWorkingRequest(2);
            return true;
        }

    }


    /**
     * After the code is sent, adds the national number and calling code to the server's bundle and
     * opens the phone verification screen with request code 1; `onActivityResult` finishes this
     * screen if that one returns OK.
     */
    private Workflow.ResultHandler<Bundle> mSendCodeSucceedHandler = new Workflow.ResultHandler<Bundle>() {
        @Override
        public boolean onResult(Activity activity, Bundle result) {
            mLogger.verbose();

            final Intent intent = new Intent(activity.getApplicationContext(), VerifyPhoneNumberAccountActivity.class);
            // Reads the selection and the text box at the moment the result arrives, not the
            // arguments that were passed to the workflow.
            int countryCode = mSelectedCallingCode.getCallingCode();
            String nationalNumber = mEditNationalNumber.getText().toString();

            result.putString("com.htc.cs.identity.PHONE_NUMBER", nationalNumber);
            result.putString("com.htc.cs.identity.PHONE_NUMBER_COUNTRY_CODE", String.valueOf(countryCode));

            intent.putExtras(result);
            // Copies the OOBE progress and the source service from this screen's intent, so the
            // verification screen continues the same flow.
            mActivityHelper.getOOBEHelper().passOOBEProgress2Intent(intent);
            ServiceNameUtils.passSourceService2Intent(intent, getIntent());
            activity.startActivityForResult(intent, 1);
            return true;
        }
    };

    /**
     * Reveals the untrusted-device section and starts a captcha load with no url or key; the
     * exception counts as handled even when the layout has no such section.
     */
    private Workflow.ModelExceptionHandler mNeedCaptchaHandler = new Workflow.ModelExceptionHandler() {

        @Override
        public boolean onException(Activity activity, ModelException e) {
            if (e instanceof NeedCaptchaException) {
                if (mExtraViewsUntrustedDevice != null) {
                    mExtraViewsUntrustedDevice.setVisibility(View.VISIBLE);
                    ToastUtils.showText(ForgotPasswordActivity.this, R.string.toast_txt_error_need_captcha);
                    loadCaptcha(null, null);
                }
                return true;
            }
            else {
                return false;
            }
        }
    };

    private Workflow.ModelExceptionHandler mPhoneExistHandler = new Workflow.ModelExceptionHandler() {

        @Override
        public boolean onException(Activity activity, ModelException e) {
            if (e instanceof PhoneNumberNotExistException) {
                ToastUtils.showText(ForgotPasswordActivity.this, R.string.toast_txt_error_phone_number_does_not_exist_incorrect);
                return true;
            } else {
                return false;
            }
        }
    };

    private Workflow.ModelExceptionHandler mBirthdayNotMatchHandler = new Workflow.ModelExceptionHandler() {

        @Override
        public boolean onException(Activity activity, ModelException e) {
            // A `UseTrustDeviceException` is shown to the user as an invalid-birthday message.
            if (e instanceof UseTrustDeviceException) {
                ToastUtils.showText(ForgotPasswordActivity.this, R.string.toast_txt_error_invalid_birthday);
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Stores the backup email and nonce, drops the captcha key, and shows the delivery-choice
     * dialog; the user's pick comes back through `onRequestPasswordTypeSelected`, which sends
     * again with the stored nonce.
     */
    private Workflow.ModelExceptionHandler mNeedChooseHandler = new Workflow.ModelExceptionHandler() {
        @Override
        public boolean onException(Activity activity, ModelException e) {
            if (e instanceof NeedChooseAndConfirmException) {
                mBackUpEmailAddress = ((NeedChooseAndConfirmException) e).getBackUpEmailAddress();
                mCaptchaNonce = ((NeedChooseAndConfirmException) e).getCaptchaNonce();
                mCaptchaImageKey = null;
                int countryCode = mSelectedCallingCode.getCallingCode();
                DialogFragmentUtils.showDialog(ForgotPasswordActivity.this, RequestPasswordTypeDialog
                        .newInstance(countryCode, mEditNationalNumber.getText().toString(), mBackUpEmailAddress));
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * When the server requires delivery to the backup address, this goes straight to the
     * email-sent page for the address the exception carries.
     */
    private Workflow.ModelExceptionHandler mSendToBackupEmailHandler = new Workflow.ModelExceptionHandler() {

        @Override
        public boolean onException(Activity activity, ModelException e) {
            if (e instanceof NeedSendToBackUpEmailException) {
                String backupEmail = ((NeedSendToBackUpEmailException) e).getBackUpEmailAddress();
                launchEmailSentPage(backupEmail);
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Reports that the resend limit is reached; no retry is started.
     */
    private Workflow.ModelExceptionHandler mExceedMaxResendHandler = new Workflow.ModelExceptionHandler() {

        @Override
        public boolean onException(Activity activity, ModelException e) {
            if (e instanceof ExceedMaxResendException) {
                DialogFragmentUtils.showDialog(ForgotPasswordActivity.this, SingleMessageTipsDialog
                    .newInstance(R.string.dialog_title_reset_limit, R.string.dialog_msg_reset_limit));
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Loads a captcha image unless a load already holds working request 2, in which case the call
     * is only logged, so repeated taps do not start overlapping loads.
     */
    public void loadCaptcha(String url, String key) {
        if (!mActivityHelper.hasWorkingRequest(2)) {
            mActivityHelper.addWorkingRequest(2);
            mLogger.debugS("Url = ", url, ", image key = ", key);
            // Clear the old captcha image first
            mImageCaptcha.setVisibility(View.INVISIBLE);
            // Clears the old image, error text and typed captcha before loading, so an answer to
            // the previous image cannot be sent with the new key.
            mProgressCaptcha.setVisibility(View.VISIBLE);
            mCaptchaLoadFailedTips.setText("");
            mCaptchaLoadFailedTips.setVisibility(View.INVISIBLE);
            mEditCaptcha.setText("");

            // Moves focus to the captcha box only when both url and key are given; the calls with
            // null, null from the reload button and the need-captcha handler leave focus alone.
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(key)) {
                mEditCaptcha.requestFocus();
            }

            LoadCaptchaWorkflow workflow = new LoadCaptchaWorkflow(this, url, key, ServiceNameUtils
                .getSourceService(getIntent()));
            AsyncWorkflowTask<LoadCaptchaWorkflow.LoadCaptchaResult> loadCaptchaTask = new AsyncWorkflowTask.Builder<LoadCaptchaWorkflow.LoadCaptchaResult>(
                this, workflow).addResultHandler(new LoadCaptchaSuccessedHandler())
                .addUnexpectedExpHandler(new LoadCaptchaFailHandler()).build();
            // Runs on the thread pool, unlike the phone send, which is queued on the serial
            // sign-in executor.
            loadCaptchaTask.executeOnThreadPool();
        } else {
            mLogger.debug("Task already in progress");
        }
    }

    @Override
    public void onRequestPasswordTypeSelected(int type) {
        mLogger.verbose("type = ", type);
        switch (type) {
            case 0:
                mPhoneAccount.sendCodeViaEmail(mBackUpEmailAddress, mCaptchaNonce);
                break;
            case 1:
                // Without the receive-SMS permission, the send is postponed:
                // `onRequestPermissionsResult` performs it after the user answers the prompt.
                if (mRuntimePermissionHelper.isReceiveSMSPermissionGranted()) {
                    mPhoneAccount.sendCodeViaPhone(mCaptchaNonce);
                } else {
                    mRuntimePermissionHelper.requestReceiveSMSPermission();
                }
                break;
            default:
                mLogger.error("Invalid request password type: ", type);
                finish();
                break;
        }
    }

    /**
     * Each mode shows its own views in `switchUI` and validates input and starts its workflow in
     * `performRequest`.
     */
    private abstract class AbstractForgotAccountPassword {
        public abstract void switchUI();
        public abstract void performRequest();
    }

    @Override
    public void onBtnNextClick(View v) {
        super.onBtnNextClick(v);
        if (mSelectedCallingCode == null) {
            mLogger.warning("Calling code is not initialized yet.");
        } else if (!mActivityHelper.isDuplicatedClick(v)) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mForgotAccountType.performRequest();
        }
    }

    /**
     * Reloads only when the helper reports a connection; otherwise the helper shows its warning
     * dialog and nothing is loaded.
     */
    public void onBtnReloadCaptcha(View v) {
        if (mActivityHelper.hasConnectivityOrShowWarningDialog())
            loadCaptcha(null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSubContentView(R.layout.common_fragment_forgot_password_for_phone_number);
        setTitleText(R.string.title_reset_password);
        hideFooter(false);
        mRuntimePermissionHelper = new RuntimePermissionHelper(this);

        setupInputs();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both the granted and the denied callbacks send the code by phone with the stored nonce,
        // so the request goes ahead whichever way the user answers.
        mRuntimePermissionHelper.onRequestReceiveSMSPermissionsResult(requestCode, permissions, grantResults, new RuntimePermissionHelper.PermissionResultListener() {
            @Override
            public void onGranted() {
                mPhoneAccount.sendCodeViaPhone(mCaptchaNonce);
            }

            @Override
            public void onDenied() {
                mPhoneAccount.sendCodeViaPhone(mCaptchaNonce);
            }
        });
    }

    /**
     * Picks the starting mode. The SKU default is used unless the `account_name` extra is
     * non-empty; then a name guessed as a phone number selects phone mode with the number
     * prefilled, and anything else selects email mode with the address prefilled.
     */
    private void setupInputs() {
        mLogger.debugS(getIntent());
        initUI();
        String accountName = getIntent().getStringExtra("account_name");
        mForgotAccountType = getDefaultAccountType();
        if (!TextUtils.isEmpty(accountName)) {
            NativeAccountSubType type = NativeAccountSubTypeGuesser.getGuessedTypeByUserName(accountName);
            if (type == NativeAccountSubType.SUB_TYPE_PHONE) {
                mForgotAccountType = mPhoneAccount;
                mEditNationalNumber.setText(accountName);
            } else {
                mForgotAccountType = mEmailAccount;
                mEditEmail.setText(accountName);
            }
        }
        // Must run after `initUI`, since `switchUI` writes to the views that it looked up.
        mForgotAccountType.switchUI();
        // Uses cached calling codes if they exist; otherwise nothing is selected yet, and the
        // `onStart` workflow's success handler calls this again.
        setupCountryCallingCodeData();
    }

    /**
     * Looks up and configures the views; the country row opens the picker only after the code list
     * has loaded, so taps before that do nothing.
     */
    private void initUI() {
        mTextDescription = (TextView)findViewById(R.id.txt_tips);
        mEditEmail = (AutoCompleteTextView)findViewById(R.id.input_username);
        EditEmailAddrList.setAutoCompleteAdapterDelay(this, mEditEmail);
        mItemPhoneNumber = findViewById(R.id.item_phone_number);
        mCountryCode = (TextView)findViewById(R.id.text);
        View countryItem = findViewById(R.id.item_country_code);
        if (countryItem != null) {
            countryItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListCallingCodes != null) {
                        mLogger.verbose();
                        DialogFragmentUtils.showDialog(ForgotPasswordActivity.this, CountryCodeItemsDialog
                                .newInstance(mListCallingCodes, mSelectedCallingCode, ForgotPasswordActivity.this));
                    }
                }
            });
        }

        mEditNationalNumber = (EditText)findViewById(R.id.input_phone_Number);
        mEditNationalNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mImageCaptcha = (ImageView)findViewById(R.id.img_captcha);
        mProgressCaptcha = (ProgressBar)findViewById(R.id.progress_captcha);
        mCaptchaLoadFailedTips = (TextView)findViewById(R.id.txt_tips_load_failed);
        mEditCaptcha = (EditText)findViewById(R.id.input_captcha);
        mSwitchAccount = (TextView) findViewById(R.id.txt_switch_account);
        mSwitchAccount.setText(R.string.txt_reset_by_email_tips);
        mExtraViewsUntrustedDevice = findViewById(R.id.layout_untrust_device);
        // The untrusted-device section with the captcha starts hidden; only `mNeedCaptchaHandler`
        // makes it visible.
        if (mExtraViewsUntrustedDevice != null) {
            mExtraViewsUntrustedDevice.setVisibility(View.GONE);
        }
        mBirthdayPicker = (BirthdayPicker)findViewById(R.id.picker_birthday);
        mBirthdayPicker.setAttachedActivity(this);
        mBirthdayPicker.hideInfoButton(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!CountryCallingCodesHelper.get(this).hasInitialized()) {
            new AsyncWorkflowTask.Builder<List<CountryCallingCode>>(this, new GetCountryCallingCodesWorkflow(this))
                    .setProgressDialog(
                            HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                    .addResultHandler(new GetCountryCallingCodeSuccessedHandler())
                    .addUnexpectedExpHandler(new GetRegionsFailHandler(true)).build().executeOnThreadPool();
        }
    }

    /**
     * A null or empty list returns false; otherwise the codes are read back from the helper
     * through `setupCountryCallingCodeData` rather than from the result list.
     */
    private class GetCountryCallingCodeSuccessedHandler
            implements Workflow.ResultHandler<List<CountryCallingCode>> {
        @Override
        public boolean onResult(Activity activity, List<CountryCallingCode> result) {
            if (result == null || result.isEmpty()) {
                return false;
            }

            setupCountryCallingCodeData();
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else if (resultCode == RESULT_CANCELED && requestCode == 12) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Toggles between the two mode instances and redraws; fields the user already filled in keep
     * their text.
     */
    public void onBtnSwitchAccountType(View view) {
        mLogger.verbose();

        if (mForgotAccountType == mEmailAccount) {
            mForgotAccountType = mPhoneAccount;
        } else {
            mForgotAccountType = mEmailAccount;
        }

        mForgotAccountType.switchUI();
    }

    /**
     * Email mode: validates the address, runs the reset workflow, and handles the server's request
     * for signup confirmation.
     */
    private class ForgotEmailAccount extends AbstractForgotAccountPassword implements NeedSignupConfirmHandler.ConfirmListener {
        @Override
        public void switchUI() {
            mTextDescription.setText(R.string.txt_forgot_email_account_tips);
            mEditEmail.setVisibility(View.VISIBLE);
            mItemPhoneNumber.setVisibility(View.GONE);
            mSwitchAccount.setText(R.string.txt_reset_by_phone_number_tips);
            // Hides the captcha section, so a section revealed in phone mode does not stay visible
            // after switching.
            mExtraViewsUntrustedDevice.setVisibility(View.GONE);
        }

        @Override
        public void performRequest() {
            if (isInputValid()) {
                final Activity activity = ForgotPasswordActivity.this;
                final String emailAddress = mEditEmail.getText().toString();
                final ResetPasswordWorkflow workflow = new ResetPasswordWorkflow(ForgotPasswordActivity.this, emailAddress, ServiceNameUtils.getSourceService(getIntent()));
                final NeedSignupConfirmHandler needSignupConfirmHandler = new NeedSignupConfirmHandler(this);

                new AsyncWorkflowTask.Builder<Void>(ForgotPasswordActivity.this, workflow)
                        .setProgressDialog(HtcProgressDialog.newInstance(activity, getString(R.string.dialog_msg_please_wait)))
                        .addModelExpHandler(needSignupConfirmHandler)
                        .addResultHandler(new ResetEmailPasswordSuccessHandler(emailAddress))
                        .addUnexpectedExpHandler(new GeneralErrorHandler())
                        .build().executeOnThreadPool();
            } else {
                ToastUtils.showText(ForgotPasswordActivity.this, R.string.toast_txt_error_email_incorrect);
            }
        }

        private boolean isInputValid() {
            return ValidationUtils.isEmailValid(mEditEmail);
        }

        @Override
        public void signupConfirmCallback(Intent intent) {
            mLogger.verbose();
            // Request code 12 is the one that `onActivityResult` treats as OK even when the result
            // is a cancel.
            startActivityForResult(intent, 12);
        }
    }

    /**
     * Keeps the address itself, because a `Void` result carries no data; the constructor rejects
     * an empty address with `IllegalArgumentException`.
     */
    private class ResetEmailPasswordSuccessHandler implements Workflow.ResultHandler<Void> {

        private String mEmailAddress;

        public ResetEmailPasswordSuccessHandler(String emailAddress) {
            if (TextUtils.isEmpty(emailAddress)) {
                throw new IllegalArgumentException("'emailAddress' is null or empty.");
            }

            mEmailAddress = emailAddress;
        }

        @Override
        public boolean onResult(Activity activity, Void result) {
            launchEmailSentPage(mEmailAddress);
            return true;
        }

    }

    /**
     * Phone mode: validates the number and sends the reset code through the workflow whose
     * handlers are defined above.
     */
    private class ForgotPhoneAccount extends AbstractForgotAccountPassword {
        @Override
        public void switchUI() {
            mTextDescription.setText(R.string.txt_forgot_phone_account_tips);
            mEditEmail.setVisibility(View.GONE);
            mItemPhoneNumber.setVisibility(View.VISIBLE);
            mSwitchAccount.setText(R.string.txt_reset_by_email_tips);
            mExtraViewsUntrustedDevice.setVisibility(View.GONE);
        }

        @Override
        public void performRequest() {
            // The first send carries the captcha key and typed text (both empty until a captcha is
            // shown) and no backup email or nonce.
            if (isInputValid()) {
                sendCodeForForgotPassword(mSelectedCallingCode, mEditNationalNumber.getText().toString(), null,
                        BirthdayUtils.format(mBirthdayPicker.getBirthday()), mCaptchaImageKey,
                        mEditCaptcha.getText().toString(), null, true, ServiceNameUtils.getSourceService(getIntent()));
            } else {
                ToastUtils.showText(ForgotPasswordActivity.this, R.string.toast_txt_error_phone_number_incorrect);
            }
        }

        /**
         * A follow-up after the choice dialog: sends the nonce instead of a captcha, plus the
         * backup email to deliver to.
         */
        public void sendCodeViaEmail(String backUpEmail, String captchaNonce) {
            sendCodeForForgotPassword(mSelectedCallingCode, mEditNationalNumber.getText().toString(), backUpEmail,
                    BirthdayUtils.format(mBirthdayPicker.getBirthday()), null, null, captchaNonce, true, ServiceNameUtils
                    .getSourceService(getIntent()));
        }

        /**
         * Like `sendCodeViaEmail`, but without a backup email, so the code goes to the phone.
         */
        public void sendCodeViaPhone(String captchaNonce) {
            sendCodeForForgotPassword(mSelectedCallingCode, mEditNationalNumber.getText().toString(), null,
                    BirthdayUtils.format(mBirthdayPicker.getBirthday()), null, null, captchaNonce, true, ServiceNameUtils
                    .getSourceService(getIntent()));
        }

        /**
         * Accepts only a non-empty, digits-only number that libphonenumber judges valid for the
         * selected calling code. For example, code 44 with "07911123456" parses to the long
         * 7911123456, dropping the leading zero, and is logged in E.164 as +447911123456.
         */
        private boolean isInputValid() {
            boolean isValid = false;

            Phonenumber.PhoneNumber pn = new Phonenumber.PhoneNumber();
            int countryCode = mSelectedCallingCode.getCallingCode();
            pn.setCountryCode(countryCode);
            String nationalNumber = mEditNationalNumber.getText().toString();
            if (!TextUtils.isEmpty(nationalNumber) && TextUtils.isDigitsOnly(nationalNumber)) {
                // A digit string longer than a long can hold makes `parseLong` throw
                // `NumberFormatException`.
                pn.setNationalNumber(Long.parseLong(nationalNumber));
                isValid = PhoneNumberUtil.getInstance().isValidNumber(pn);
                mLogger.debugS("countryCode= ", countryCode, ", nationalNumber=", nationalNumber, ", pn=", PhoneNumberUtil.getInstance().format(pn,
                        PhoneNumberUtil.PhoneNumberFormat.E164));
            }

            return isValid;
        }

        /**
         * Sends to the server address of the calling code's region and queues the workflow on the
         * serial sign-in executor, so sends run one after another.
         */
        private void sendCodeForForgotPassword(CountryCallingCode callingCode, String phoneNumber,
                String backUpEmailAddress, String birthday, String captchaImageKey, String captcha,
                String captchaNonce, boolean confirm, String sourceService) {
            final Activity activity = ForgotPasswordActivity.this;
            final String serverUri = callingCode.getRegion().getServerUri();
            final String callingCode_Str = String.valueOf(callingCode.getCallingCode());

            SendCodeForPhoneNumberWorkflow workflow = new SendCodeForPhoneNumberWorkflow(ForgotPasswordActivity.this, serverUri,
                    callingCode_Str, phoneNumber, backUpEmailAddress, birthday, captchaImageKey, captcha,
                    captchaNonce, confirm, sourceService);
            // Each model-exception handler checks for one exception type and returns false for the
            // others, so each case is matched by type and not by the order the handlers are added.
            AsyncWorkflowTask<Bundle> asyncTask = new AsyncWorkflowTask.Builder<Bundle>(ForgotPasswordActivity.this, workflow)
                .setProgressDialog(HtcProgressDialog.newInstance(activity, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(mSendCodeSucceedHandler)
                .addModelExpHandler(mPhoneExistHandler)
                .addModelExpHandler(mNeedCaptchaHandler)
                .addModelExpHandler(mBirthdayNotMatchHandler)
                .addModelExpHandler(mNeedChooseHandler)
                .addModelExpHandler(mSendToBackupEmailHandler)
                .addModelExpHandler(mExceedMaxResendHandler)
                .addUnexpectedExpHandler(new GeneralErrorHandler()).build();
            asyncTask.executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Takes the code list from the helper's cache and selects the code for the suggested country;
     * if no match is found, the previous selection stays.
     */
    private void setupCountryCallingCodeData() {
        mLogger.verbose();
        mListCallingCodes = CountryCallingCodesHelper.get(this).getCallingCodes();
        String isoCode = RegionsHelper.get(this).getSuggestedCountryCode();
        CountryCallingCode code = CountryCallingCodesHelper.get(this).findCallingCodeByIsoCode(isoCode);
        setSelectedCallingCode(code);
    }

    @Override
    public void onCountryCodeSelected(CountryCallingCode country) {
        setSelectedCallingCode(country);
    }

    /**
     * Ignores null, so a failed lookup never clears a code that was already selected.
     */
    private void setSelectedCallingCode(CountryCallingCode code) {
        mLogger.verboseS("Country calling code = ", code);
        if (code != null) {
            mSelectedCallingCode = code;
            if (mCountryCode != null) {
                mCountryCode.setText(code.toFullName());
            }
        }
    }

    private AbstractForgotAccountPassword getDefaultAccountType() {
        // China SKUs start in phone mode; all others start in email mode.
        return (AccConfigHelper.getInstance().isChinaSku()) ? mPhoneAccount : mEmailAccount;
    }

    /**
     * Opens the email-sent page with request code 3; if it returns OK, `onActivityResult` closes
     * this screen as well.
     */
    private void launchEmailSentPage(String emailAddress) {
        Intent intent = new Intent();
        intent.setClass(this, EmailResetPasswordMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("emailAddress", emailAddress);
        intent.putExtras(bundle);

        startActivityForResult(intent, 3);
    }
}
