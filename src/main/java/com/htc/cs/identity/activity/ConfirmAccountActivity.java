/*
 * Runs the last step of account creation, where the user confirms a pending sign-up and accepts
 * data consents before the account is made. onCreate puts a layout into the wizard screen, and
 * setupInputs reads the intent extras into fields and attaches a UserConsentsFragment.
 * onBtnNextClick reads the fragment's region and choices, then picks an email or social sign-up
 * path by mAccountType. Each path wraps its workflow in UpdateDataConsentsSignInWrapperWorkflow
 * and runs it on a serial executor. A model exception can start a confirm activity with request
 * code 1, and onActivityResult then finishes this screen.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.htc.cs.identity.FacebookCredentials;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ResourcesHelper;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.ValidationUtils;
import com.htc.cs.identity.bi.GoogleAnalytics.GAUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.SingleMessageTipsDialog;
import com.htc.cs.identity.fragment.UserConsentsFragment;
import com.htc.cs.identity.restobj.ConfirmAccountInfo;
import com.htc.cs.identity.workflow.SignInWithFacebookWorkflow;
import com.htc.cs.identity.workflow.SignInWithGoogleWorkflow;
import com.htc.cs.identity.workflow.SignInWithQQWorkflow;
import com.htc.cs.identity.workflow.SignInWithSinaWorkflow;
import com.htc.cs.identity.workflow.SignUpWithSteamWorkflow;
import com.htc.cs.identity.workflow.SignUpWorkflow;
import com.htc.cs.identity.workflow.UpdateDataConsentsSignInWrapperWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.NeedSignupConfirmHandler;
import com.htc.cs.identity.workflowhandler.SignUpSuccessHandler;
import com.htc.cs.identity.workflowhandler.SignUpSuccessSecondEmailHandler;
import com.htc.cs.identity.workflowhandler.SignUpWithEmailSuccessHandler;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.UUID;

/**
 * Implements the fragment's email-change callback so that the Create button tracks what the user
 * has typed.
 */
public class ConfirmAccountActivity extends WizardActivity implements
        UserConsentsFragment.OnDataConsentsCheckedListener, UserConsentsFragment.OnEmailFieldChangeListener {

    private ResourcesHelper mResourcesHelper;

    private String mAccountName;

    private String mFirstName;

    private String mLastName;

    private String mDisplayName;

    private String mInfinityTag;

    /**
     * Kept as a string, trimmed and passed to SignUpWorkflow only on the email path.
     */
    private String mIsShowFirstName;

    /**
     * Starts at 1, but setupInputs always overwrites it, and Bundle.getInt gives 0 for a missing
     * key.
     */
    private int mMonthOfBirth = 1;

    private int mDayOfBirth = 1;

    private UserConsentsFragment mFragment;

    /**
     * Compared against "signIn", "signInFacebook", "signInGoogle", "signInSina", "signInQQ" and
     * "signInSteam" to choose the sign-up path and the fragment setup.
     */
    private String mAccountType;

    /**
     * Email from the associated account, if any; when it is a valid email the social paths need no
     * typed second email.
     */
    private String mAccountEmail;

    /**
     * Starts as the bundle's "accountNewsletter"; the social paths replace it with the fragment's
     * HTC communication choice in socialAccountCommonCheck.
     */
    private boolean mNewsletter;

    private UUID mRegionId;

    private String mRegionName;

    private String mRegionCountryCode;

    private String mRegionServerUri;

    private String mRegionProfileServerUri;

    private boolean mRegionNewsOpt;

    private String mHashedPassword;

    private String mCaptchaNonce;

    private String mAppId;

    private String mAppRequestScope;

    private boolean mIsNewsletterDefaultOn;

    /**
     * The opposite of the consent region's newsletter default, set on each Next click and read
     * when the workflow is built.
     */
    private boolean mDefaultOptIn;

    private ConfirmAccountInfo mConfirmAccount;

    private String mSocialToken;

    private String mSocialUid;

    private String mVirtualToken;

    private String mVirtualUid;

    private String mAppClientId;

    /**
     * Country code of the suggested region at click time; only the Facebook, Google and Steam
     * workflows receive it.
     */
    private String mSelectCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so the layout params can be null; they are set below before the
        // view is added.
        View view = LayoutInflater.from(this).inflate(R.layout.common_activity_add_account, null);

        // When params exist they are stretched to fill both ways, otherwise new ones fill the
        // width with wrapped height; weight 1 is set in both cases so the view takes the spare
        // space in its LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        } else {
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        params.weight = 1;
        view.setLayoutParams(params);

        // The wizard layout has one of these two scroll views; the new view goes just after it in
        // the same LinearLayout parent, and the scroll view is hidden so only the new content
        // shows.
        View scrollView = findViewById(R.id.suw_scroll_view);
        if (scrollView == null) {
            scrollView = findViewById(R.id.suw_bottom_scroll_view);
        }

        LinearLayout scrollViewParent = (LinearLayout) scrollView.getParent();
        int originalIndex = scrollViewParent.indexOfChild(scrollView);
        scrollViewParent.addView(view, originalIndex + 1);
        scrollView.setVisibility(View.GONE);

        setTitleText(R.string.title_set_up_account);
        hideTitle(true);
        hideFooter(false);
        setNextBtnText(R.string.btn_create);
        // Next stays disabled until the fragment's inputs pass checkCreateButtonStatus, except on
        // the "signIn" path, which turns it back on in setupInputs.
        setNextBtnEnabled(false);
        // Outside the out-of-box setup flow the back button gets its own text and neither button
        // shows an arrow.
        if (!mActivityHelper.isOOBE()) {
            setBackBtnText(R.string.va_back);
            removeNextButtonArrow();
            removeBackButtonArrow();
        }

        mResourcesHelper = new ResourcesHelper(this);

        setupInputs();
        // Google Analytics
        GAUtils.setScreenName("Personalized Page");
    }

    /**
     * Must run after the view is in place, because the fragment is added to
     * R.id.layout_fragment_container.
     */
    private void setupInputs() {
        mLogger.debugS(getIntent());

        // The options bundle may be missing; string fields are read through getStringFromBundle,
        // while the CONFIRM_ACCOUNT bundle below is used directly for ints and booleans.
        Bundle addAccountOptions = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        mAppId = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "integratedAppId");
        mAppClientId = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "integratedAppClientId");
        mAppRequestScope = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "integratedAppScope");
        // Gives the captcha nonce and the associated email used below; both stay null when this
        // extra or its account is absent.
        mConfirmAccount = (ConfirmAccountInfo) getIntent().getExtras().getSerializable(
                "com.htc.cs.identity.ASSOCIATED_ACCOUNT");

        Bundle accountInfo = getIntent().getBundleExtra("com.htc.cs.identity.CONFIRM_ACCOUNT");
        mAccountName = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo, "accountName");
        mFirstName = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo, "firstName");
        mLastName = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo, "lastName");
        mInfinityTag = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo,
                "com.htc.cs.identity.INFINITYTAG");
        mIsShowFirstName = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo,
                "com.htc.cs.identity.SHOW_FIRST_NAME");
        mDisplayName = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo, "displayName");
        mMonthOfBirth = accountInfo.getInt("monthOfBirth");
        mDayOfBirth = accountInfo.getInt("dayOfBirth");

        // The region parts are kept apart and rebuilt into an IdentityRegion only on the email
        // sign-up path.
        mRegionId = (UUID) accountInfo.getSerializable("accountRegionId");
        mRegionName = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo,
                "accountRegionName");
        mRegionCountryCode = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo,
                "accountRegionCountry");
        mRegionServerUri = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo,
                "accountRegionUri");
        mRegionProfileServerUri = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo,
                "accountRegionProfileUri");
        mRegionNewsOpt = accountInfo.getBoolean("accountRegionNewsopt");

        mNewsletter = accountInfo.getBoolean("accountNewsletter");

        // Passed as is to SignUpWorkflow on the email path; no social path uses it.
        mHashedPassword = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo,
                "accountPassword");

        if (null != mConfirmAccount) {
            mCaptchaNonce = mConfirmAccount.captchaNonce;
            if (mConfirmAccount.account != null) {
                mAccountEmail = mConfirmAccount.account.email;
            }
        }

        mIsNewsletterDefaultOn = accountInfo.getBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON", false);
        mSocialToken = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo,
                "accountSocialToken");
        mSocialUid = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo, "accountSocialUid");
        mVirtualToken = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo,
                "accountVirtualToken");
        mVirtualUid = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo, "accountVirtualUid");
        mAccountType = IdentityAuthenticatorHelper.getStringFromBundle(accountInfo, "accountType");

        // Arguments for the consents fragment: OOBE mode, the sign-in type, and the prefilled
        // email only when it is valid.
        Bundle userConsentsFragmentArgs = new Bundle();
        userConsentsFragmentArgs.putBoolean("isoobe", mActivityHelper.isOOBE());
        userConsentsFragmentArgs.putString("signInType", mAccountType);

        if (ValidationUtils.isEmailValid(mAccountEmail)) {
            userConsentsFragmentArgs.putString("signUpEmail", mAccountEmail);
        }

        // The "signIn" type hides the data consents and enables Create at once, because
        // signupWithEmail runs no email check. Every other type asks the fragment for a sign-up
        // email field.
        if ("signIn".equals(mAccountType)) {
            userConsentsFragmentArgs.putBoolean("hideDataConsents", true);
            setNextBtnEnabled(true);
        } else {
            userConsentsFragmentArgs.putBoolean("needSignUpEmail", true);

        }

        initFragment(userConsentsFragmentArgs);

        initUI();
    }

    private void initUI() {

    }

    /**
     * Looks up the fragment by tag first, so a fragment the manager already holds is kept. Only a
     * newly made fragment gets these arguments and the two listeners before it is committed.
     */
    private void initFragment(Bundle args) {
        mFragment = (UserConsentsFragment) getFragmentManager().findFragmentByTag(
                "com.htc.cs.identity.TAG_USER_CONSENTS");
        if (mFragment == null) {
            mFragment = new UserConsentsFragment();
            mFragment.setArguments(args);
            mFragment.setOnEmailFieldChangedListener(this);
            mFragment.setOnDataConsentsCheckedListener(this);
            getFragmentManager().beginTransaction()
                    .add(R.id.layout_fragment_container, mFragment, "com.htc.cs.identity.TAG_USER_CONSENTS").commit();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the confirm activity started by mSignUpConfirmHandler. On RESULT_OK
        // its data is passed on as this activity's result. A cancel with "signInWithAnother"
        // closes this screen without setting a result. Any other cancel leaves the user here.
        if (1 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED && data != null
                    && data.getBooleanExtra("signInWithAnother", false)) {
                finish();
            }
        }
    }

    @Override
    public void onBtnNextClick(View view) {
        super.onBtnNextClick(view);

        // Stops on a repeated tap, or when there is no connection, in which case the helper shows
        // its warning.
        if (mActivityHelper.isDuplicatedClick(view) || !mActivityHelper.hasConnectivityOrShowWarningDialog()) {
            return;
        }
        // Hides the soft keyboard so it does not cover the progress dialog that follows.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // signupRegion
        IdentityRegion signupRegion = RegionsHelper.get(this).getSuggestedRegion();

        IdentityRegion dateconsentsRegion = mFragment.getRegion();
        // Example: if the chosen consent region has its newsletter default on (true),
        // mDefaultOptIn becomes false. The value is stored before dispatch because the wrapper
        // workflows read it when they are built.
        Boolean dataconsentsOptIn = dateconsentsRegion.isNewsletterDefaultOn();

        mDefaultOptIn = !dataconsentsOptIn;

        this.mSelectCountryCode = signupRegion.getCountryCode();

        // "signIn" goes straight to email sign-up; each social type must first pass
        // socialAccountCommonCheck. Any other type does nothing.
        if ("signIn".equals(mAccountType)) {
            signupWithEmail();
        } else if ("signInFacebook".equals(mAccountType)) {
            if (socialAccountCommonCheck()) {
                signupWithFacebook();
            }
        } else if ("signInGoogle".equals(mAccountType)) {
            if (socialAccountCommonCheck()) {
                signupWithGoogle();
            }
        } else if ("signInSina".equals(mAccountType)) {
            if (socialAccountCommonCheck()) {
                signupWithSina();
            }
        } else if ("signInQQ".equals(mAccountType)) {
            if (socialAccountCommonCheck()) {
                signupWithQQ();
            }

        } else if ("signInSteam".equals(mAccountType)) {
            if (socialAccountCommonCheck()) {
                signupWithSteam();
            }
        }
    }

    /**
     * Returns true when the associated email is valid, or else when the typed social email is both
     * non-empty and valid; each failure shows its own toast and returns false. It also copies the
     * HTC communication choice into mNewsletter, which the social workflows then read.
     */
    private boolean socialAccountCommonCheck() {
        this.mNewsletter = mFragment.getCommunicationHTC();
        boolean hasEmail = ValidationUtils.isEmailValid(this.mAccountEmail);
        String secondEmail = null;
        if (!hasEmail) {
            secondEmail = mFragment.getSocialEmail();
            if (TextUtils.isEmpty(secondEmail)) {
                ToastUtils.showText(this, R.string.toast_txt_provide_email);
                return false;
            } else {
                if (!ValidationUtils.isEmailValid(secondEmail)) {
                    ToastUtils.showText(this, R.string.toast_txt_error_email_incorrect);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns an empty typed email into null for the workflows and the second-email handler. It
     * reads the field even when the associated email is valid.
     */
    private String getSecondEmail() {
        String secondEmail = mFragment.getSocialEmail();
        if (TextUtils.isEmpty(secondEmail))
            secondEmail = null;
        return secondEmail;
    }

    /**
     * Builds the email sign-up, blocking its UI behind a progress dialog. A ModelException only
     * shows the general failure toast, because mSignUpConfirmHandler is not added here.
     */
    private void signupWithEmail() {
        mLogger.verbose();

        // Blank optional fields are sent as null and the rest are trimmed, so " Ann " becomes
        // "Ann" and "" becomes null.
        String firstName = TextUtils.isEmpty(this.mFirstName) ? null : this.mFirstName.trim();
        String lastName = TextUtils.isEmpty(this.mLastName) ? null : this.mLastName.trim();
        String tag = TextUtils.isEmpty(this.mInfinityTag) ? null : this.mInfinityTag.trim();
        String displayName = TextUtils.isEmpty(this.mDisplayName) ? null : this.mDisplayName.trim();
        String isShowFirstName = TextUtils.isEmpty(this.mIsShowFirstName) ? null : this.mIsShowFirstName.trim();

        Workflow<Bundle> signUpWorkflow = new SignUpWorkflow(ConfirmAccountActivity.this,
                mActivityHelper.isOneTimeAccount(), this.mAccountName, firstName,
                lastName, displayName, this.mMonthOfBirth, this.mDayOfBirth, tag, this.mAppClientId, this.mAppId,
                this.mAppRequestScope, new IdentityRegion(this.mRegionId, this.mRegionName, this.mRegionCountryCode,
                this.mRegionServerUri, this.mRegionProfileServerUri, this.mRegionNewsOpt), this.mNewsletter,
                this.mHashedPassword, null, null, this.mCaptchaNonce, true, ServiceNameUtils.getSourceService(getIntent()),
                isShowFirstName);

        Workflow.ResultHandler<Bundle> resultHandler = new SignUpWithEmailSuccessHandler(mAccountName);
        Workflow.UnexpectedExceptionHandler unexpectedExceptionHandler = new GeneralErrorHandler();

        // The consent options come from the CONFIRM_ACCOUNT extra plus the fragment's location
        // country and mDefaultOptIn, through the wrapper's bundle constructor.
        Bundle options = getIntent().getBundleExtra("com.htc.cs.identity.CONFIRM_ACCOUNT");
        options.putString("location", mFragment.getLocationCountryCode());
        options.putBoolean("defaultOptIn", mDefaultOptIn);

        Workflow<Bundle> wrapperWorkflow = new UpdateDataConsentsSignInWrapperWorkflow(this, signUpWorkflow, options);

        AsyncWorkflowTask<Bundle> task = new AsyncWorkflowTask.Builder<Bundle>(ConfirmAccountActivity.this,
                wrapperWorkflow)
                .setProgressDialog(
                        HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(resultHandler)
                .addModelExpHandler(mModelExceptionHandler)
                .addUnexpectedExpHandler(unexpectedExceptionHandler)
                .build();

        // The shared serial executor runs sign-in workflows one at a time, in order.
        task.executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     * Takes the consent status, the Vive and HTC communication flags and the location country from
     * the fragment at build time, along with mDefaultOptIn, so it must run after onBtnNextClick
     * has set that field.
     */
    private Workflow<Bundle> createDataConsentsWrapperWorkflow(Workflow<Bundle> signUpWorkflow) {
        Workflow<Bundle> wrapperWorkflow = new UpdateDataConsentsSignInWrapperWorkflow(
                this, signUpWorkflow, mFragment.getDataConsentsStatus(),
                mFragment.getCommunicationVive(), mFragment.getCommunicationHTC(),
                mFragment.getLocationCountryCode(), mDefaultOptIn);
        return wrapperWorkflow;
    }

    /**
     * The social paths build the same kind of task: the second-email handler, then the general
     * success handler; mSignUpConfirmHandler is added before mModelExceptionHandler, which returns
     * true for any ModelException.
     */
    private void signupWithFacebook() {
        mLogger.verbose();

        // Facebook credentials combine the account name with the social uid and token; the
        // click-time country code mSelectCountryCode is passed along.
        Workflow<Bundle> wflow = new SignInWithFacebookWorkflow(ConfirmAccountActivity.this, mActivityHelper.isOneTimeAccount(),
                new FacebookCredentials(mAccountName, mSocialUid, mSocialToken),
                this.mAppClientId, this.mAppId, mSelectCountryCode,
                this.mAppRequestScope, true, getSecondEmail(), mNewsletter, ServiceNameUtils.getSourceService(getIntent()));

        Workflow<Bundle> wrapperWorkflow = createDataConsentsWrapperWorkflow(wflow);

        AsyncWorkflowTask<Bundle> task = new AsyncWorkflowTask.Builder<Bundle>(ConfirmAccountActivity.this,
                wrapperWorkflow)
                .setProgressDialog(
                        HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new SignUpSuccessSecondEmailHandler(getSecondEmail()))
                .addResultHandler(new SignUpSuccessHandler())
                .addModelExpHandler(mSignUpConfirmHandler)
                .addModelExpHandler(mModelExceptionHandler)
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .build();

        task.executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    private void signupWithGoogle() {
        mLogger.verbose();

        // Unlike Facebook, Google gets the social uid but no social token.
        Workflow<Bundle> wflow = new SignInWithGoogleWorkflow(this, mActivityHelper.isOneTimeAccount(),
                this.mAccountName, this.mSocialUid,
                this.mAppClientId, this.mAppId, mSelectCountryCode, this.mAppRequestScope, true, getSecondEmail(), mNewsletter,
                ServiceNameUtils.getSourceService(getIntent()));
        Workflow<Bundle> wrapperWorkflow = createDataConsentsWrapperWorkflow(wflow);

        AsyncWorkflowTask<Bundle> task = new AsyncWorkflowTask.Builder<Bundle>(ConfirmAccountActivity.this,
                wrapperWorkflow)
                .setProgressDialog(
                        HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new SignUpSuccessSecondEmailHandler(getSecondEmail()))
                .addResultHandler(new SignUpSuccessHandler())
                .addModelExpHandler(mSignUpConfirmHandler)
                .addModelExpHandler(mModelExceptionHandler)
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .build();

        task.executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    private void signupWithSina() {
        mLogger.verbose();

        // Sina and QQ send the virtual uid and token as well as the social ones, and get no
        // country code.
        Workflow<Bundle> wflow = new SignInWithSinaWorkflow(this, mActivityHelper.isOneTimeAccount(),
                this.mVirtualUid, this.mAccountName, this.mVirtualToken,
                this.mSocialUid, this.mSocialToken,
                this.mAppClientId, this.mAppId, this.mAppRequestScope, true, getSecondEmail(), mNewsletter,
                ServiceNameUtils.getSourceService(getIntent()));
        Workflow<Bundle> wrapperWorkflow = createDataConsentsWrapperWorkflow(wflow);

        AsyncWorkflowTask<Bundle> task = new AsyncWorkflowTask.Builder<Bundle>(ConfirmAccountActivity.this,
                wrapperWorkflow)
                .setProgressDialog(
                        HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new SignUpSuccessSecondEmailHandler(getSecondEmail()))
                .addResultHandler(new SignUpSuccessHandler())
                .addModelExpHandler(mSignUpConfirmHandler)
                .addModelExpHandler(mModelExceptionHandler)
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .build();

        task.executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    private void signupWithQQ() {
        mLogger.verbose();

        Workflow<Bundle> wflow = new SignInWithQQWorkflow(this, mActivityHelper.isOneTimeAccount(),
                this.mVirtualUid, this.mAccountName, this.mVirtualToken, this.mSocialUid, this.mSocialToken,
                this.mAppClientId, this.mAppId, this.mAppRequestScope, true, getSecondEmail(), mNewsletter,
                ServiceNameUtils.getSourceService(getIntent()));
        Workflow<Bundle> wrapperWorkflow = createDataConsentsWrapperWorkflow(wflow);

        AsyncWorkflowTask<Bundle> task = new AsyncWorkflowTask.Builder<Bundle>(ConfirmAccountActivity.this,
                wrapperWorkflow)
                .setProgressDialog(
                        HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new SignUpSuccessSecondEmailHandler(getSecondEmail()))
                .addResultHandler(new SignUpSuccessHandler())
                .addModelExpHandler(mSignUpConfirmHandler)
                .addModelExpHandler(mModelExceptionHandler)
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .build();
        task.executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     * Sign Up With Steam
     */
    private void signupWithSteam() {

        mLogger.verbose();

        Workflow<Bundle> wflow = new SignUpWithSteamWorkflow(this, mActivityHelper.isOneTimeAccount(), this.mSocialToken,
                getSecondEmail(), mNewsletter, this.mAppClientId, this.mAppId, mSelectCountryCode, this.mAppRequestScope,
                ServiceNameUtils.getSourceService(getIntent()));
        Workflow<Bundle> wrapperWorkflow = createDataConsentsWrapperWorkflow(wflow);

        AsyncWorkflowTask<Bundle> task = new AsyncWorkflowTask.Builder<Bundle>(ConfirmAccountActivity.this,
                wrapperWorkflow)
                .setProgressDialog(
                        HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new SignUpSuccessHandler())
                .addModelExpHandler(mSignUpConfirmHandler)
                .addModelExpHandler(mModelExceptionHandler)
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .build();

        task.executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     * Created when the activity is constructed and shared by the social tasks. A null intent means
     * no confirm screen is offered, so a tip dialog is shown and, once dismissed, focus goes back
     * to the email field. Otherwise the confirm activity gets this activity's extras and starts
     * with request code 1, which onActivityResult checks.
     */
    private NeedSignupConfirmHandler mSignUpConfirmHandler = new NeedSignupConfirmHandler(
            new NeedSignupConfirmHandler.ConfirmListener() {
                @Override
                public void signupConfirmCallback(Intent confirmIntent) {
                    mLogger.verbose();
                    if (null == confirmIntent) {
                        SingleMessageTipsDialog dialog = SingleMessageTipsDialog.newInstance(
                                R.string.sign_up_confirm_email_unavailable_title,
                                R.string.sign_up_confirm_email_unavailable_tip);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mFragment.requestFocusOnEmailInputField();
                            }
                        });
                        DialogFragmentUtils.showDialog(ConfirmAccountActivity.this, dialog);
                    } else {
                        // ASSOCIATED_ACCOUNT is removed from the extras before they are copied, so
                        // the confirm screen does not get this key.
                        Bundle pendingAddAccountArguments = ConfirmAccountActivity.this.getIntent().getExtras();
                        if (pendingAddAccountArguments != null) {
                            // remove associated account to sign up
                            pendingAddAccountArguments.remove("com.htc.cs.identity.ASSOCIATED_ACCOUNT");
                            confirmIntent.putExtras(pendingAddAccountArguments);
                        }
                        startActivityForResult(confirmIntent, 1);
                    }

                }
            });

    /**
     * The fallback for model errors: it shows the general failure toast and returns true for every
     * exception.
     */
    private Workflow.ModelExceptionHandler mModelExceptionHandler = new Workflow.ModelExceptionHandler() {
        @Override
        public boolean onException(Activity activity, ModelException exception) {
            ToastUtils.showText(ConfirmAccountActivity.this, R.string.toast_txt_error_general_failure);
            return true;
        }
    };

    @Override
    public void onEmailFieldChanged() {
        checkCreateButtonStatus();
    }

    /**
     * Create is enabled only when a consent status exists, a location is chosen, and either the
     * associated email or the typed social email is non-empty. Only emptiness is checked here;
     * socialAccountCommonCheck checks that the email is valid when Create is tapped.
     */
    private void checkCreateButtonStatus() {
        if(mFragment.getDataConsentsStatus() != null
                && !TextUtils.isEmpty(mFragment.getLocation())
                && (!TextUtils.isEmpty(mAccountEmail) || !TextUtils.isEmpty(mFragment.getSocialEmail()))) {
            setNextBtnEnabled(true);
        } else {
            setNextBtnEnabled(false);
        }

    }
}
