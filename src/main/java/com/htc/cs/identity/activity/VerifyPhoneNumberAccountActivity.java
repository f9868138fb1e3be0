/*
 * Runs the SMS verification-code screen for two flows, chosen once in setupInputs from the type of
 * the CONFIRM_ACCOUNT extra: sign-up (mode 0, from an ActivationToken, or from an
 * AuthenticationToken that first requests a code) and forgot-password (mode 1). The Next button
 * starts the matching verify workflow on the shared sign-in serial executor. The resend link
 * starts a send workflow whose result goes through resetCounter, which refreshes the token fields,
 * the stored expiry instant and the countdown. onResume rebuilds the countdown from the stored
 * expiry and registers an SMS receiver that fills in a six-digit code, and onPause cancels and
 * unregisters them. In sign-up mode an automatic sign-in starts at creation, and its result Bundle
 * is what the activity returns once the code is verified.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.cs.identity.CountryCallingCode;
import com.htc.cs.identity.CountryCallingCodesHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.AutoSigninRetryDialog;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.SingleMessageTipsDialog;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.AccountVerifiedException;
import com.htc.cs.identity.exception.ExceedLifeTimeException;
import com.htc.cs.identity.exception.ExceedMaxResendException;
import com.htc.cs.identity.exception.ExceedMaxRetryException;
import com.htc.cs.identity.exception.IncorrectCodeException;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.restobj.ActivationToken;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.restobj.ForgotPasswordSMSVerificationInfo;
import com.htc.cs.identity.restobj.SMSVerificationInfo;
import com.htc.cs.identity.workflow.SendSMSVerificationCodeWorkflow;
import com.htc.cs.identity.workflow.SendSMSVerifyCodeWorkFlowV1;
import com.htc.cs.identity.workflow.SignInWorkflow;
import com.htc.cs.identity.workflow.UpdateDataConsentsSignInWrapperWorkflow;
import com.htc.cs.identity.workflow.VerifySMSVerificationCodeForForgotPasswordWorkflow;
import com.htc.cs.identity.workflow.VerifySMSVerificationCodeForSignUpWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class VerifyPhoneNumberAccountActivity extends WizardActivity {

    /**
     * Tick interval for every countdown timer built here: one second, so the mm:ss text refreshes
     * each second.
     */
    private final int BASIC_DURATION_IN_MILLIS = 1000;

    private TextView mTextCountDown;
    private EditText mTextVerificationCode = null;
    private TextView mTextErrorMessage;
    private TextView mTextResend;

    /**
     * Flow selector set in setupInputs: 0 for sign-up, 1 for forgot password. It stays or becomes
     * -1 when the CONFIRM_ACCOUNT extra is missing or of an unhandled type, and then verify and
     * resend only log.
     */
    private int mVerifyMode = -1;
    /**
     * In mode 1 its id names the code being verified. resetCounter replaces it with whatever a
     * send or resend returns, so the most recently sent code's info is the one used.
     */
    private SMSVerificationInfo mResetSMSInfo = null;
    /**
     * Forgot-password token from the extra; only the mode 1 resend request uses it.
     */
    private String mForgotPasswordActivationToken;

    /* for auto sign in when verification mode = 0: after verifying code is done.*/
    private ActivationToken mActivationToken;
    private boolean mOneTimeAccount;
    private String mHashedPassword;
    private String mAppClientId;
    private String mAppId;
    private String mAppScope;
    private String mSourceService;
    /**
     * Starts empty, so if sign-up verification succeeds before auto sign-in has returned, the
     * result intent carries no account extras. The sign-in result replaces it as a whole.
     */
    private Bundle mSignInResult = new Bundle();

    private String mNationalNumber;
    /**
     * Calling code kept as a decimal string; getBaseUriFromCountryCode parses it to pick the
     * server for forgot-password resends.
     */
    private String mCountryCode;

    /**
     * Absolute wall-clock instant at which the current code expires, kept so onResume can rebuild
     * the countdown after a pause. Example: expiresIn 300 set at time T gives T + 300000 ms.
     */
    private Date mCodeExpiredTime = null;

    /**
     * Created on the first resend click and reused for later ones.
     */
    private ReSendCodeSuccessHandler mReSendCodeSuccessHandler = null;
    /**
     * Current timer. onPause cancels it without clearing the field, onResume cancels and replaces
     * it, and onDestroy cancels it so no further ticks reach the views.
     */
    private CountDownTimer mCountDownTimer = null;

    @Override
    protected void onDestroy() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBtnNextClick(final View v) {
        // The base handling runs first, then the duplicate-click check returns before any workflow
        // starts, so a quick double tap sends only one verification request.
        super.onBtnNextClick(v);

        if (mActivityHelper.isDuplicatedClick(v)) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        mLogger.debugS("code = ", mTextVerificationCode != null? mTextVerificationCode.getText():"null", ", mode=", mVerifyMode);

        // Dispatches on the mode chosen in setupInputs. Both verify methods read the typed code
        // straight from the field, which VerifyButtonEnabler keeps non-empty whenever Next is
        // enabled.
        switch (mVerifyMode) {
            case -1:
                mLogger.debug("Unknown case, it should not happen");
                break;
            case 0:
                verifyCodeForSignUp();
                break;
            case 1:
                verifyCodeForForgotPassword();
                break;
            default:
                mLogger.debug("Unhandled verify mode: ", Integer.valueOf(mVerifyMode));
        }
    }

    /**
     * Runs when sign-up verification succeeds: it finishes with RESULT_OK and hands the caller
     * whatever auto sign-in stored in mSignInResult.
     */
    private class SignUpVerifyCodeSuccessHandler implements Workflow.ResultHandler<Void>
    {
        @Override
        public boolean onResult(Activity activity, Void result)
        {
            Intent resultIntent = new Intent();

            // The extras are the auto sign-in's result: the account name, subtype and id.
            resultIntent.putExtras(mSignInResult);

            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();

            return true;
        }
    }

    private void verifyCodeForSignUp()
    {
        // Needs jwt_token and accessToken from mActivationToken, which every path into mode 0
        // sets. jwt_token may have been replaced by resetCounter after a send or resend.
        VerifySMSVerificationCodeForSignUpWorkflow workflow =
                new VerifySMSVerificationCodeForSignUpWorkflow(getApplicationContext(),
                                                mActivationToken.jwt_token,
                                                mTextVerificationCode.getText().toString(),
                                                mSourceService,
                                                mActivationToken.accessToken);

        Workflow.ResultHandler<Void> successHandler = new SignUpVerifyCodeSuccessHandler();
        Workflow.UnexpectedExceptionHandler failHandler = new GeneralErrorHandler();

        // Each of the three model-exception handlers claims one exception type (incorrect code,
        // retry limit, expiry) and shows it in the red error line. Anything unexpected goes to
        // GeneralErrorHandler.
        new AsyncWorkflowTask.Builder<Void>(this, workflow).setProgressDialog(
                HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(successHandler).addModelExpHandler(new IncorrectCodeHandler())
                .addModelExpHandler(new ExceedMaxRetryHandler()).addModelExpHandler(new CodeExpiredHandler())
                .addUnexpectedExpHandler(failHandler).build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     * On forgot-password verification success, forwards the whole result Bundle, including the
     * reset id under DATA_INTENT, plus OOBE progress and source service, to
     * ResetPasswordForPhoneNumberActivity. Its outcome returns through onActivityResult. A null
     * Bundle is logged and reported as not handled.
     */
    private Workflow.ResultHandler<Bundle> mForgotPasswordVerifySuccessHandler = new Workflow.ResultHandler<Bundle>() {

        @Override
        public boolean onResult(Activity activity, Bundle result) {
            mLogger.verbose();
            boolean handled = false;
            if (result == null) {
                mLogger.error("Bundle is null");
            } else {
                String resetPasswordId = result.getString("com.htc.cs.identity.DATA_INTENT");
                mLogger.debugS("resetPasswordId = ", resetPasswordId);
                Intent intent = new Intent(activity.getApplicationContext(), ResetPasswordForPhoneNumberActivity.class);
                intent.putExtras(result);
                mActivityHelper.getOOBEHelper().passOOBEProgress2Intent(intent);
                ServiceNameUtils.passSourceService2Intent(intent, getIntent());

                // onActivityResult acts on the result code alone, so request code 1 is never
                // checked there.
                activity.startActivityForResult(intent, 1);
                handled = true;
            }

            return handled;
        }
    };

    private void verifyCodeForForgotPassword()
    {
        // Without reset info there is no code id to verify, so nothing is sent.
        if (mResetSMSInfo == null) {
            mLogger.error("mResetSMSInfo is null!");
            return;
        }

        VerifySMSVerificationCodeForForgotPasswordWorkflow workflow =
                new VerifySMSVerificationCodeForForgotPasswordWorkflow(getApplicationContext(),
                                                mResetSMSInfo.id,
                                                mTextVerificationCode.getText().toString(),
                                                mSourceService);

        Workflow.UnexpectedExceptionHandler failHandler = new GeneralErrorHandler();

        new AsyncWorkflowTask.Builder<Bundle>(this, workflow).setProgressDialog(
                HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(mForgotPasswordVerifySuccessHandler).addUnexpectedExpHandler(failHandler)
                .addModelExpHandler(new IncorrectCodeHandler()).addModelExpHandler(new ExceedMaxRetryHandler())
                .addModelExpHandler(new CodeExpiredHandler()).build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     * Treats every model and unexpected exception from auto sign-in the same way: it shows the
     * retry dialog and reports the error as handled.
     */
    private class AutoSignInFailedHandler implements
            Workflow.ModelExceptionHandler, Workflow.UnexpectedExceptionHandler {
        @Override
        public boolean onException(Activity activity, ModelException error) {
            showRetryDialog();
            return true;
        }

        @Override
        public boolean onException(Activity activity, UnexpectedException error) {
            showRetryDialog();
            return true;
        }

        private void showRetryDialog() {
            DialogFragmentUtils.showDialog(VerifyPhoneNumberAccountActivity.this, AutoSigninRetryDialog.newInstance());
        }
    }

    /**
     * Signs in as a phone-subtype account with the activation token's email address and the hashed
     * password from the extras. When an updateProfileBundle extra is present, the sign-in is
     * wrapped in UpdateDataConsentsSignInWrapperWorkflow. Success only stores the Bundle; the
     * activity stays open until code verification finishes it.
     */
    public void autoSignIn() {
        mLogger.verbose();

        SignInWorkflow signinflow = new SignInWorkflow(this, mOneTimeAccount,
                NativeAccountSubType.SUB_TYPE_PHONE,
                mActivationToken.account.emailAddress,
                mHashedPassword, mAppClientId,
                mAppId, mAppScope,
                false, mSourceService, true);

        AutoSignInFailedHandler errorHandler = new AutoSignInFailedHandler();

        Workflow<Bundle> wrappedSignInflow = signinflow;
        if (getIntent().getExtras().containsKey("updateProfileBundle")) {
            Bundle updateProfileBundle = getIntent().getBundleExtra("updateProfileBundle");

            UpdateDataConsentsSignInWrapperWorkflow wrapperWorkflow = new UpdateDataConsentsSignInWrapperWorkflow(
                    this, signinflow, updateProfileBundle);
            wrappedSignInflow = wrapperWorkflow;
        }

        new AsyncWorkflowTask.Builder<Bundle>(this, wrappedSignInflow).setProgressDialog(
                HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new Workflow.ResultHandler<Bundle>() {
                    @Override
                    public boolean onResult(Activity activity, Bundle result) {
                        // Replaces the empty default, so SignUpVerifyCodeSuccessHandler returns
                        // these extras.
                        mSignInResult = result;
                        return true;
                    }
                })
                .addModelExpHandler(errorHandler).addUnexpectedExpHandler(errorHandler).build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSubContentView(R.layout.common_fragment_verify_phone_number);
        setTitleText(R.string.title_verify_phone_number);
        hideFooter(false);

        setNextBtnText(R.string.btn_verify);
        // Next stays disabled until VerifyButtonEnabler sees text in the code field.
        setNextBtnEnabled(false);

        // Must run after setSubContentView, because initUI inside it looks up views of that
        // layout.
        setupInputs();
    }

    private void setupInputs() {

        mLogger.debugS(getIntent());
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The runtime type of this Serializable decides the flow. Each branch except the
            // AuthenticationToken one sets mCodeExpiredTime; in that branch resetCounter sets it
            // once the send succeeds.
            if (bundle.containsKey("com.htc.cs.identity.CONFIRM_ACCOUNT")) {
                Serializable confirmAccount = bundle.getSerializable("com.htc.cs.identity.CONFIRM_ACCOUNT");
                if (confirmAccount instanceof ForgotPasswordSMSVerificationInfo) {
                    // Forgot password flow
                    mVerifyMode = 1;
                    ForgotPasswordSMSVerificationInfo info = (ForgotPasswordSMSVerificationInfo)confirmAccount;
                    mForgotPasswordActivationToken = info.forgotPasswordToken;
                    mResetSMSInfo = new SMSVerificationInfo();
                    mResetSMSInfo.id = info.id;
                    mResetSMSInfo.identityId = info.identityId;
                    mResetSMSInfo.isReallySend = info.isReallySend;
                    mResetSMSInfo.expiresIn = info.expiresIn;

                    long now = System.currentTimeMillis();
                    // expiresIn is in seconds and is multiplied by 1000L so the product is a long.
                    // Example: expiresIn 600 gives now + 600000 ms, ten minutes ahead.
                    mCodeExpiredTime = new Date( (mResetSMSInfo.expiresIn * 1000L) + now);
                    mLogger.debug("Code expired time is ", mCodeExpiredTime.toString());
                } else if (confirmAccount instanceof ActivationToken) {
                    // Sign up flow
                    mVerifyMode = 0;

                    mActivationToken = (ActivationToken)confirmAccount;

                    long now = System.currentTimeMillis();
                    mCodeExpiredTime = new Date( (mActivationToken.expiresIn * 1000L) + now);
                    mLogger.debug("Code expired time is ", mCodeExpiredTime.toString());
                }  else if (confirmAccount instanceof AuthenticationToken) {
                    // No code sent yet: request one with the access token
                    mVerifyMode = 0;
                    AuthenticationToken info = (AuthenticationToken)confirmAccount;
                    mActivationToken = new ActivationToken();
                    mActivationToken.accessToken = info.accessToken;
                    mActivationToken.expiresIn = info.expiresIn.intValue();
                    mSourceService = ServiceNameUtils.getSourceService(getIntent());
                    // The send runs asynchronously, using mSourceService set just above, and its
                    // success handler starts the countdown through resetCounter. Until then
                    // mCodeExpiredTime is null, so onResume shows no countdown.
                    sendVerifyCode();

                } else {
                    mLogger.error("Unhandled case: ", confirmAccount);
                    mVerifyMode = -1;
                }
            }

            // These keys are read in every mode; a missing key leaves its field null or false.
            // Only autoSignIn uses the sign-in fields.
            if (bundle.containsKey("onetimeaccount")) {
                mOneTimeAccount = bundle.getBoolean("onetimeaccount");
            }

            if (bundle.containsKey("accountPassword")) {
                mHashedPassword = bundle.getString("accountPassword");
            }

            if (bundle.containsKey("appclientid")) {
                mAppClientId = bundle.getString("appclientid");
            }

            if (bundle.containsKey("appid")) {
                mAppId = bundle.getString("appid");
            }

            if (bundle.containsKey("appscope")) {
                mAppScope = bundle.getString("appscope");
            }

            if (bundle.containsKey("com.htc.cs.identity.PHONE_NUMBER")) {
                mNationalNumber = bundle.getString("com.htc.cs.identity.PHONE_NUMBER");
            }

            if (bundle.containsKey("com.htc.cs.identity.PHONE_NUMBER_COUNTRY_CODE")) {
                mCountryCode = bundle.getString("com.htc.cs.identity.PHONE_NUMBER_COUNTRY_CODE");
            }

            mSourceService = ServiceNameUtils.getSourceService(getIntent());
        }

        // Runs even when there are no extras, so the screen still appears, with mode -1.
        initUI();

        // Auto sign-in runs only in mode 0, and only while the isNeedAutoSignIn extra is true or
        // absent, since it defaults to true. It proceeds while the user types the code.
        if (mVerifyMode == 0 && getIntent().getBooleanExtra("isNeedAutoSignIn", true)) {
            autoSignIn();
        }
    }

    /**
     * Handles the first send requested for an AuthenticationToken. It adopts the returned
     * ActivationToken when present, otherwise keeping the one built in setupInputs, then builds an
     * SMSVerificationInfo whose expiresIn and expire_interval both equal the token's expiresIn,
     * and restarts the countdown through resetCounter.
     */
    public class SendSmsVerifyCodeSuccessHandler implements Workflow.ResultHandler<Bundle> {

        private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();

        @Override
        public boolean onResult(Activity activity, Bundle bundle) {
            SMSVerificationInfo info = new SMSVerificationInfo();
            Serializable serializable = bundle.getSerializable("com.htc.cs.identity.CONFIRM_ACCOUNT");
            if (serializable instanceof ActivationToken) {
                mActivationToken = (ActivationToken) serializable;
            }
            info.expiresIn = mActivationToken.expiresIn;
            info.expire_interval = mActivationToken.expiresIn;
            info.jwt_token = mActivationToken.jwt_token;
            resetCounter(info);
            return true;
        }
    }

    private void sendVerifyCode() {
        // The number comes from the phoneNumber extra, not the PHONE_NUMBER key read in
        // setupInputs; the locale is the device default.
        SendSMSVerifyCodeWorkFlowV1 sendWorkFlow = new SendSMSVerifyCodeWorkFlowV1(
                null,
                this,
                IdentityConfigModel.get(this).getConfig().baseUri,
                mSourceService,
                "verify",
                "",
                getIntent().getStringExtra("phoneNumber"),
                Locale.getDefault().toString(),
                mActivationToken
        );
        Workflow.UnexpectedExceptionHandler eh = new GeneralErrorHandler();
        SendSmsVerifyCodeSuccessHandler successHandler = new SendSmsVerifyCodeSuccessHandler();
        // Only an unexpected-exception handler is attached; no model-exception handler is
        // registered for this send.
        new AsyncWorkflowTask.Builder<Bundle>(this, sendWorkFlow).setProgressDialog(
                HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(successHandler)
                .addUnexpectedExpHandler(eh)
                .build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     * Each lookup is null-checked before it is wired, so a layout lacking one of these views skips
     * that part.
     */
    private void initUI() {

        mTextCountDown = (TextView) findViewById(R.id.txt_countdown);

        mTextVerificationCode = (EditText) findViewById(R.id.input_verification_code);
        if (mTextVerificationCode != null) {
            mTextVerificationCode.addTextChangedListener(new VerifyButtonEnabler());
        }

        mTextErrorMessage = (TextView) findViewById(R.id.txt_tips_err_msg);
        if (mTextErrorMessage != null) {
            mTextErrorMessage.setTextColor(Color.RED);
        }

        mTextResend = (TextView) findViewById(R.id.txt_resend);
        if (mTextResend != null) {
            // The link text is substituted into the resend tip's format string, and the whole
            // TextView takes the click.
            mTextResend.setText(String.format(getString(R.string.txt_resend_here_tips),
                    getString(R.string.txt_resend_here_link)));
            mTextResend.setOnClickListener(OnResendTextViewClickListener);
        }
    }

    /**
     * A null or empty value clears the text; otherwise the remaining time is inserted into the
     * expiration tip.
     */
    private void updateCountDown(String newRemain) {
        if (mTextCountDown != null) {
            if (TextUtils.isEmpty(newRemain)) {
                mTextCountDown.setText("");
            } else {
                mTextCountDown.setText(String.format(getString(R.string.txt_expiration_tips),
                        newRemain));
            }
        }
    }

    private void clearVerificationCode() {
        if (mTextVerificationCode != null) {
            mTextVerificationCode.setText("");
        }
    }

    /**
     * Builds the timer but does not start it; callers call start. When it finishes, the countdown
     * text is cleared and the expired-code message appears in the error line.
     */
    private CountDownTimer renewCountDownTimer(long countDownInMillis) {
        mLogger.verbose("remains ", Long.valueOf(countDownInMillis), " ms.");

        return new CountDownTimer(countDownInMillis,
                BASIC_DURATION_IN_MILLIS) {

            public void onTick(long millisUntilFinished) {
                // The remaining time is shown as total minutes and seconds.
                String countDownString = String.format("%02d:%02d",
                        millisUntilFinished / 60000, (millisUntilFinished / 1000) % 60);
                mLogger.debug("remains ", Long.valueOf(millisUntilFinished), " ms, setText(", countDownString, ")");
                updateCountDown(countDownString);
            }

            public void onFinish() {
                updateCountDown("");

                if (mTextErrorMessage != null) {
                    // The entered code and the Next button are left untouched, so the user can
                    // still submit, and an expiry reported by the verify workflow then goes to
                    // CodeExpiredHandler.
                    mTextErrorMessage.setText(R.string.txt_error_empty_verification_code);
                    mTextErrorMessage.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Runs after a send or resend succeeds. It stores info as mResetSMSInfo, copies its id,
     * jwt_token and expiry into mActivationToken when that exists, and restarts the countdown. A
     * null info only stops the old timer and clears the error text, leaving the old expiry instant
     * in place.
     */
    public void resetCounter(SMSVerificationInfo info) {
        mLogger.debugS("SMSVerificationInfo is ", info);
        mResetSMSInfo = info;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        if (mResetSMSInfo != null) {
            if (mActivationToken != null) {
                mActivationToken.verificationCodeId = mResetSMSInfo.id;
                mActivationToken.jwt_token = info.jwt_token;
                // An expiresIn of 0 means the lifetime is taken from expire_interval instead; the
                // countdown below uses the same fallback.
                if (info.expiresIn == 0) {
                    mActivationToken.expiresIn = info.expire_interval;
                } else {
                    mActivationToken.expiresIn = info.expiresIn;
                }

            }

            mCodeExpiredTime = null;
            long now = System.currentTimeMillis();
            // convert second to milli-second
            long expiredCountDownTimeInMillis = mResetSMSInfo.expiresIn * 1000L;
            // Example: expiresIn 0 and expire_interval 180 give 180000 ms, a three-minute
            // countdown.
            if (expiredCountDownTimeInMillis == 0) {
                expiredCountDownTimeInMillis = mResetSMSInfo.expire_interval * 1000L;
            }
            mCodeExpiredTime = new Date( now + expiredCountDownTimeInMillis);

            mCountDownTimer = renewCountDownTimer(expiredCountDownTimeInMillis);
            mCountDownTimer.start();
        }

        // Clears the old message once a fresh code is in place; the view's visibility is not
        // changed.
        if (mTextErrorMessage != null) {
            mTextErrorMessage.setText("");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A timer left from before the pause is dropped because its remaining time is stale.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        // rebuild the timer from the stored expiry time
        long expiredCountDownTimeInMillis = (mCodeExpiredTime != null ? mCodeExpiredTime.getTime() : 0) - System.currentTimeMillis();
        // A non-positive value means there is no stored expiry (null counts as 0) or the code has
        // already expired. Example: expiry at T + 300 s, paused for 100 s, so resume starts about
        // 200000 ms.
        if (expiredCountDownTimeInMillis > 0) {
            mCountDownTimer = renewCountDownTimer(expiredCountDownTimeInMillis);
            mCountDownTimer.start();
        } else {
            updateCountDown("");
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Registered only on API 23 and later, and only senders holding BROADCAST_SMS can
            // deliver to it. onPause unregisters under the same version check, so the two calls
            // stay paired.
            getBaseContext().registerReceiver(mSMSMessageReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), "android.permission.BROADCAST_SMS", null);
        }
    }

    @Override
    protected void onPause() {
        // Cancels without clearing the field; onResume replaces the timer.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getBaseContext().unregisterReceiver(mSMSMessageReceiver);
        }

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the reset-password screen is passed unchanged to this activity's
        // caller, and this screen closes too.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (resultCode == 54) {
            // the code expired in the next step
            clearVerificationCode();
            // Reuses CodeExpiredHandler with a new exception so the expired message appears just
            // as if verification had reported it.
            new CodeExpiredHandler().onException(this, new ExceedLifeTimeException());
        }
    }

    /**
     * Claims only IncorrectCodeException and returns false for every other error; the retry-limit
     * and expiry handlers below follow the same pattern with their own types.
     */
    private class IncorrectCodeHandler implements Workflow.ModelExceptionHandler {
        @Override
        public boolean onException(Activity activity, ModelException error) {
            boolean handled = false;
            if (error instanceof IncorrectCodeException) {
                if (mTextErrorMessage != null) {
                    mTextErrorMessage.setText(R.string.txt_error_empty_incorrect_code);
                    mTextErrorMessage.setVisibility(View.VISIBLE);
                }
                handled = true;
            }

            return handled;
        }
    }

    private class ExceedMaxRetryHandler implements Workflow.ModelExceptionHandler {
        @Override
        public boolean onException(Activity activity, ModelException error) {
            boolean handled = false;
            if (error instanceof ExceedMaxRetryException) {
                if (mTextErrorMessage != null) {
                    mTextErrorMessage.setText(R.string.txt_error_retry_limit);
                    mTextErrorMessage.setVisibility(View.VISIBLE);
                }
                handled = true;
            }

            return handled;
        }
    }

    /**
     * Serves both verify workflows and is also called directly from onActivityResult for result
     * code 54.
     */
    private class CodeExpiredHandler implements Workflow.ModelExceptionHandler {

        @Override
        public boolean onException(Activity activity, ModelException error) {
            boolean handled = false;
            if (error instanceof ExceedLifeTimeException) {
                if (mTextErrorMessage != null) {
                    mTextErrorMessage.setText(R.string.txt_error_verification_code_expired);
                    mTextErrorMessage.setVisibility(View.VISIBLE);
                }
                handled = true;
            }
            return handled;
        }
    }

    private class VerifyButtonEnabler implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Any non-empty text enables Next, including a partial or non-numeric code, and
            // whitespace counts as text.
            boolean enabled = !TextUtils.isEmpty(s);
            setNextBtnEnabled(enabled);
        }
    }

    /**
     * Handles a resend result. resetCounter stores it as mResetSMSInfo, so in mode 1 the next
     * verification uses the resent code's id.
     */
    private class ReSendCodeSuccessHandler implements Workflow.ResultHandler<SMSVerificationInfo> {

        public boolean onResult(Activity activity, SMSVerificationInfo data) {
            resetCounter(data);
            return true;
        }
    }

    private View.OnClickListener OnResendTextViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mLogger.verbose();

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Clearing the old code first also disables Next through VerifyButtonEnabler until a
            // new code is typed or arrives by SMS.
            clearVerificationCode();
            Workflow<SMSVerificationInfo> workflow = null;
            switch (mVerifyMode) {
                case -1:
                    mLogger.debug("Unknown case, it should not happen");
                    break;
                case 0:
                    // The sign-up resend uses the activation token's jwt and access token and
                    // passes no server URI.
                    workflow = new SendSMSVerificationCodeWorkflow(
                            VerifyPhoneNumberAccountActivity.this,
                            SendSMSVerificationCodeWorkflow.ResendTarget.FOR_SIGN_UP_VERIFY,
                            mActivationToken.jwt_token,
                            null,
                            mSourceService,
                            mActivationToken.accessToken);
                    break;
                case 1:
                    // The forgot-password resend goes to the server for the account's calling
                    // code, with an empty access token.
                    String serverUri = getBaseUriFromCountryCode(mCountryCode);
                    workflow = new SendSMSVerificationCodeWorkflow(
                            VerifyPhoneNumberAccountActivity.this,
                            SendSMSVerificationCodeWorkflow.ResendTarget.FOR_RESET_PASSWORD_VERIFY,
                            mForgotPasswordActivationToken,
                            serverUri,
                            mSourceService,
                            "");
                    break;
                default:
                    mLogger.debug("Unhandled verify mode: ", Integer.valueOf(mVerifyMode));
            }

            // Mode -1 or any unknown mode leaves workflow null, so nothing is sent.
            if (workflow == null) {
                mLogger.error("instance of workflow is null!");
                return;
            }

            if (mReSendCodeSuccessHandler == null) {
                mReSendCodeSuccessHandler = new ReSendCodeSuccessHandler();
            }

            Workflow.UnexpectedExceptionHandler failHandler = new GeneralErrorHandler();

            // Resend outcomes: ExceedMaxResend shows a dialog, AccountVerified shows a toast, and
            // ExceedLifeTime shows a toast and closes the activity. Other failures go to
            // GeneralErrorHandler.
            new AsyncWorkflowTask.Builder<SMSVerificationInfo>(VerifyPhoneNumberAccountActivity.this, workflow).setProgressDialog(
                    HtcProgressDialog.newInstance(VerifyPhoneNumberAccountActivity.this,
                            getString(R.string.dialog_msg_please_wait))).addResultHandler(
                    mReSendCodeSuccessHandler).addModelExpHandler(mExceedMaxResendHandler).addModelExpHandler(
                    mAccountHasBeenVerifiedHandler).addModelExpHandler(mActivationTokenExpiredHandler)
                    .addUnexpectedExpHandler(failHandler).build()
                    .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
        }
    };

    private Workflow.ModelExceptionHandler mExceedMaxResendHandler = new Workflow.ModelExceptionHandler() {
        @Override
        public boolean onException(Activity activity, ModelException error) {
            boolean handled = false;
            if (error instanceof ExceedMaxResendException) {
                DialogFragmentUtils.showDialog(VerifyPhoneNumberAccountActivity.this,
                        SingleMessageTipsDialog.newInstance(
                                R.string.dialog_title_reset_limit,
                                R.string.dialog_msg_reset_limit));
                handled = true;
            }

            return handled;
        }
    };

    private Workflow.ModelExceptionHandler mAccountHasBeenVerifiedHandler = new Workflow.ModelExceptionHandler() {
        @Override
        public boolean onException(Activity activity, ModelException error) {
            boolean handled = false;
            if (error instanceof AccountVerifiedException) {
                ToastUtils.showText(activity, R.string.toast_txt_account_verified);
                handled = true;
            }

            return handled;
        }
    };

    /**
     * Unlike CodeExpiredHandler on verification, an ExceedLifeTimeException during resend ends the
     * activity.
     */
    private Workflow.ModelExceptionHandler mActivationTokenExpiredHandler = new Workflow.ModelExceptionHandler() {
        @Override
        public boolean onException(Activity activity, ModelException error) {
            boolean handled = false;
            if (error instanceof ExceedLifeTimeException) {
                ToastUtils.showText(activity, R.string.toast_txt_error_session_timeout);
                activity.finish();
                handled = true;
            }

            return handled;
        }
    };

    /**
     * Parses countryCode as a decimal calling code and asks CountryCallingCodesHelper for its
     * region's server URI. A null or non-numeric value makes parseInt throw NumberFormatException;
     * that case, an unknown code and an empty URI all fall back to the suggested region's URI.
     */
    private String getBaseUriFromCountryCode(String countryCode) {
        String baseUri = null;
        try {
            int code = Integer.parseInt(countryCode);
            CountryCallingCode cc = CountryCallingCodesHelper.get(this).findCallingCodeByCallingCode(code);
            if (cc != null) {
                baseUri = cc.getRegion().getServerUri();
            }
        } catch (NumberFormatException e) {
            // fall back to the suggested region below
        }

        if (TextUtils.isEmpty(baseUri)) {
            baseUri = RegionsHelper.get(this).getSuggestedRegion().getServerUri();
        }

        return baseUri;
    }

    /**
     * check sms msg has key string which could identify as verification code.
     */
    private BroadcastReceiver mSMSMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ignores null intents and intents with any other action.
            if (intent == null || !intent.getAction().equalsIgnoreCase(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                return;
            }
            mLogger.debugS("Bundle = ", intent.getExtras());
            String verificationCode = null;
            // Each message body is split on colons, and the first trimmed segment of exactly six
            // digits is taken. The break leaves only the inner loop, so a match in a later message
            // replaces an earlier one. Example: "Code: 123456" splits into "Code" and " 123456",
            // which trims to "123456".
            final SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            for (SmsMessage sm : messages) {
                if (sm != null && !TextUtils.isEmpty(sm.getMessageBody())) {
                    String[] msgAry = sm.getMessageBody().split(":");
                    for (String s : msgAry) {
                        if (s != null && s.trim().matches("[0-9]{6}")) {
                            verificationCode = s.trim();
                            break;
                        }
                    }
                }
            }
            // If no part matched, verificationCode is still null and the field is left as it is.
            // Setting the text also runs VerifyButtonEnabler.
            if (mTextVerificationCode != null && verificationCode != null) {
                mTextVerificationCode.setText(verificationCode);
            }
        }
    };
}
