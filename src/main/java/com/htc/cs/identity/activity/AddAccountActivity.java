/*
 * Runs the add-account landing screen: it checks who started it, works out which sign-in options
 * to offer, and either shows a WelcomeFragment with those options or starts the single allowed
 * option directly. Button clicks pass through the same gates in order (config ready, package
 * update, connectivity) before a native or social sign-in starts, and every child screen reports
 * back through onActivityResult. That method sends successes through an optional consent screen
 * and an OOBE success screen before onAddAccountFlowComplete, and replays the interrupted request
 * when a child is cancelled. mLoginOptions, mRequestType and the fragment field are the state
 * these steps share.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.htc.cs.identity.AccConfigHelper;
import com.htc.cs.identity.AddAccountActivityHelper;
import com.htc.cs.identity.AddAccountFlowCallbacks;
import com.htc.cs.identity.EditEmailAddrList;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.PackageUpdateAvailableHelper;
import com.htc.cs.identity.R;
import com.htc.cs.identity.RuntimePermissionHelper;
import com.htc.cs.identity.SocialAccountOptionsHelper;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.TriggerSignUpHelper;
import com.htc.cs.identity.bi.GoogleAnalytics.GAUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.AccountLockedDialog;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.NetworkUnavailableDialog;
import com.htc.cs.identity.dialog.PermissionRationaleDialog;
import com.htc.cs.identity.dialog.SkipSignInDialog;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.TryPrefixCountryCodeException;
import com.htc.cs.identity.fragment.WelcomeFragment;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.nativeaccount.NativeAccountSubTypeGuesser;
import com.htc.cs.identity.workflow.CheckDataConsentsWrapperWorkflow;
import com.htc.cs.identity.workflow.GetRegionsWorkflow;
import com.htc.cs.identity.workflow.InitializeConfigWorkflow;
import com.htc.cs.identity.workflow.SignInWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.SignInAccountSuspendedHandler;
import com.htc.cs.identity.workflowhandler.SignInInvalidCredentialsClearPasswordHandler;
import com.htc.cs.identity.workflowhandler.SilentGetRegionsHandler;
import com.htc.lib1.cs.Whirlpool;
import com.htc.lib1.cs.account.HtcAccountHelper;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.List;

/**
 * Add HTC account.
 */
public class AddAccountActivity extends WizardActivity implements AccountLockedDialog.DialogResetPasswordClickedListener,
        PermissionRationaleDialog.DialogDismissListener,WelcomeFragment.OnSignUpClickListener{

    /**
     * Receives the complete and cancel notifications, tagged with the source service, from
     * onAddAccountFlowComplete and onAddAccountFlowCancel.
     */
    private AddAccountFlowCallbacks mFlowCallbacks;
    /**
     * Bitmask of offered options as this class uses them: 1 native sign-in, 2 Sina, 4 Facebook, 8
     * Google, 16 QQ, 32 sign-up, 64 Steam. Set by updateLoginOptions, which setup calls.
     */
    private int mLoginOptions;
    private RuntimePermissionHelper mRuntimePermissionHelper;
    /**
     * Add-account option read in onCreate; updateLoginOptions maps it to the subset of options the
     * caller asks for.
     */
    private String mRequestType;
    private SocialAccountOptionsHelper mSocialOptionsHelper;
    /**
     * Set by setup, so onPostResume does not rebuild the landing page on every resume once config
     * is available.
     */
    private boolean mInitialized;
    private OnInitNetworkUnavailableClickListener mOnInitNetUnavailableClickListener = new OnInitNetworkUnavailableClickListener();
    private OnDirectSignInNetworkUnavailableClickListener mOnDirectSignInNetworkUnavailableClickListener = new OnDirectSignInNetworkUnavailableClickListener();
    /**
     * Kept across resumes so each new regions task reuses the same workflow object.
     */
    private GetRegionsWorkflow mGetRegionsWorkflow;
    /**
     * Last regions task; onPostResume replaces it only after it has finished, because an AsyncTask
     * can be executed only once.
     */
    private AsyncWorkflowTask<List<IdentityRegion>> mGetRegionsTask;
    private TriggerSignUpHelper mTriggerSignUpHelper;

    /**
     * Landing fragment. It is null until setup adds or finds it, and it stays null when the
     * landing page is skipped; every use checks for null.
     */
    private WelcomeFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These helpers must exist before the checks below, since onAddAccountFlowCancel, called
        // there, uses mFlowCallbacks.
        mFlowCallbacks = new AddAccountFlowCallbacks(this, mActivityHelper);
        mSocialOptionsHelper = new SocialAccountOptionsHelper(this);
        mRuntimePermissionHelper = new RuntimePermissionHelper(this);
        mTriggerSignUpHelper = new TriggerSignUpHelper(this, mActivityHelper);

        // The caller checks run only on first creation; after recreation the intent already
        // carries the source service that ensureSourceServiceAvailable wrote into it.
        if (null == savedInstanceState) {
            // Outside isChinaSku() the update prompt appears once here and is not forced. On that
            // SKU, checkPackageUpdate prompts on each button click instead.
            if(!AccConfigHelper.getInstance().isChinaSku()){
                PackageUpdateAvailableHelper updateHlp = PackageUpdateAvailableHelper.getInstance(this);
                if (!updateHlp.isLatestVersion()) {
                    Intent intent = updateHlp.getPackageUpdateAvailableIntent(false,
                            mActivityHelper != null && mActivityHelper.isOOBE(), getPackageName());
                    startActivity(intent);
                }
            }
            if (ensureSourceServiceAvailable()) {
                mLogger.debug("Caller: ", ServiceNameUtils.getSourceService(getIntent()));

                // A second account is refused unless accountLifeTime is "oneTime", so one-time
                // sign-ins can proceed next to an existing account.
                if (new HtcAccountHelper(this).accountExists() &&
                        !"oneTime".equals(
                                mActivityHelper.getStringAddAccountOption("accountLifeTime"))) {
                    ToastUtils.showText(this, R.string.toast_txt_error_account_already_signed_in);
                    mLogger.error("An HTC account already exists in the system.");
                    onAddAccountFlowCancel();
                }
            } else {
                mLogger.error("Unable to detect source package.");
                onAddAccountFlowCancel();
            }
        }
        // Read after the source check, which sets "signIn" for an add-account login URI.
        mRequestType = mActivityHelper.getStringAddAccountOption("requestType");

        /**
         * In portrait, replace the header icon with a scaled image view.
         */
        int orientation = this.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            //Replace the view with ImageView
            final ImageView originalIconView = (ImageView) findViewById(R.id.suw_layout_icon);
            final ViewGroup header = (ViewGroup) originalIconView.getParent();

            // The new view goes in at the old index and takes the same id, so the layout order and
            // later findViewById lookups stay the same.
            final int index = header.indexOfChild(originalIconView);
            header.removeView(originalIconView); // Remove original icon from its layout
            final ImageView headerIconView = new ImageView(this);
            headerIconView.setId(R.id.suw_layout_icon);
            // Full width and wrapped height. With FIT_CENTER and adjustViewBounds below, the image
            // scales to the header width and its height follows the drawable's aspect ratio.
            final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            header.addView(headerIconView,index,params);

            headerIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            headerIconView.setAdjustViewBounds(true);
            headerIconView.setImageDrawable(getDrawable(R.drawable.intro_drawable));

        }

        setSubContentView(R.layout.common_activity_add_account);

        hideNextBtn(true);

        GAUtils.setScreenName("Landing Page");
        // For analytics, the channel source is the integratedAppId option. When that is empty or
        // missing, the calling package is used, which is null if the activity was not started for
        // a result.
        Bundle args = this.getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        String appId = IdentityAuthenticatorHelper.getStringFromBundle(args, "integratedAppId");
        appId = TextUtils.isEmpty(appId) ? getCallingPackage() : appId;
        GAUtils.setChannelSource(appId);
    }

    /**
     * Makes sure the intent names a source service, and returns false only when none can be found.
     * An existing source service wins. Otherwise the calling package is written in. Failing that,
     * an intent whose data has host add-account and path /login is accepted: it becomes a "signIn"
     * request, its optional email query parameter is copied into EMAIL_ADDRESS, and it is tagged
     * with the identity service name plus ":add-account-uri".
     */
    private boolean ensureSourceServiceAvailable() {
        boolean available = true;

        if (TextUtils.isEmpty(ServiceNameUtils.getSourceService(getIntent()))) {
            // No source service name was passed; fall back to the calling package.
            final String sourcePackage = getCallingPackage();
            if (!TextUtils.isEmpty(sourcePackage)) {
                ServiceNameUtils.passSourceService2Intent(getIntent(), sourcePackage);
            } else {
                // Without a caller, accept an add-account login URI instead.
                final Uri addAccountUri = getIntent().getData();
                if ((null != addAccountUri)
                        && "add-account".equals(addAccountUri.getHost())
                        && "/login".equals(addAccountUri.getPath())) {
                    // This replaces any ADD_ACCOUNT_OPTIONS bundle already on the intent, so the
                    // URI path always yields requestType "signIn" and no other options.
                    final Bundle addAccountOptions = new Bundle();
                    addAccountOptions.putString(
                            "requestType",
                            "signIn");
                    getIntent().putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", addAccountOptions);

                    final String emailAddr = addAccountUri.getQueryParameter("email");
                    if (!TextUtils.isEmpty(emailAddr)) {
                        getIntent().putExtra("com.htc.cs.identity.EMAIL_ADDRESS", emailAddr);
                    }

                    ServiceNameUtils.passSourceService2Intent(
                            getIntent(),
                            ServiceNameUtils.getIdentityServiceName(this, ":add-account-uri"));
                } else {
                    // With neither a caller nor a matching URI, onCreate logs the problem and
                    // cancels the flow.
                    available = false;
                }
            }
        }

        return available;
    }

    /**
     * Config is fetched when it is missing, except on isChinaSku(), and setup runs once the fetch
     * succeeds. When config is present, or the SKU skips the fetch, setup runs directly, and only
     * once. Regions then load silently in the background, independent of setup.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Refresh configuration file in background.
        if (!IdentityConfigModel.get(this).isAvailable() && !AccConfigHelper.getInstance().isChinaSku()) {
            // Without connectivity, a warning dialog is shown and nothing starts; its negative
            // button retries through mOnInitNetUnavailableClickListener.
            if (mActivityHelper.hasConnectivityOrShowWarningDialog(mOnInitNetUnavailableClickListener)) {
                final AsyncWorkflowTask<Void> initTask = new AsyncWorkflowTask.Builder<Void>(
                        this,
                        new InitializeConfigWorkflow(
                                this,
                                AddAccountActivityHelper.MINIMAL_DELAY_MILLIS_FOR_PRGRESS_DIALOG))
                        .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                        .addResultHandler(new Workflow.ResultHandler<Void>() {
                            @Override
                            public boolean onResult(Activity context, Void result) {
                                setup();
                                return true;
                            }
                        })
                        .build();

                initTask.executeOnThreadPool();
            }
        } else {
            if (!mInitialized) {
                setup();
            }
        }

        // China SKU does not require regions initialization
        if (!AccConfigHelper.getInstance().isChinaSku() && !RegionsHelper.get(this).hasRegionsInitialized()) {
            if (null == mGetRegionsWorkflow) {
                mGetRegionsWorkflow = new GetRegionsWorkflow(this);
            }

            // A running task is left alone and a finished one is replaced. A pending one, built
            // but never started, is started here.
            if (null == mGetRegionsTask || mGetRegionsTask.getStatus() == AsyncTask.Status.FINISHED) {
                mGetRegionsTask = new AsyncWorkflowTask.Builder<List<IdentityRegion>>(
                        this,
                        mGetRegionsWorkflow)
                        .enableDebugLogs(false)
                        .addResultHandler(new SilentGetRegionsHandler())
                        .addUnexpectedExpHandler(new SilentGetRegionsHandler())
                        .build();
                mGetRegionsTask.executeOnThreadPool();
            } else if (mGetRegionsTask.getStatus() == AsyncTask.Status.PENDING) {
                mGetRegionsTask.executeOnThreadPool();
            }
        }
    }

    /**
     * Returns false on every call, so this screen never asks the WizardActivity base for a short
     * header.
     */
    @Override
    protected boolean isShortHeader() {
        mLogger.verbose();
        return false;
    }


    /**
     * Builds the landing state from mLoginOptions. Zero options cancels the flow. Otherwise either
     * the WelcomeFragment is shown or, when skipLandingPage holds, the one offered option starts
     * at once. It is called from onPostResume and from the config-init result handlers, so it may
     * run after config arrives asynchronously.
     */
    private void setup() {
        mLogger.verbose();

        mInitialized = true;

        // Calculate login options.
        updateLoginOptions();
        if (0 == mLoginOptions) {
            mLogger.error("No login options to show.");
            onAddAccountFlowCancel();
        } else if (!skipLandingPage()) {
            // A fragment restored after recreation is found by its tag and reused rather than
            // added a second time; only its sign-up listener is pointed at this activity instance.
            fragment = (WelcomeFragment) getFragmentManager()
                    .findFragmentByTag("com.htc.cs.identity.TAG_WELCOME_FRAGMENT");

            if (null == fragment) {
                // The skip button shows only during OOBE, and only when the DISABLE_SKIP extra is
                // not true.
                final boolean showSkipButton =
                        !mActivityHelper.getBooleanIntentExtra("com.htc.cs.identity.DISABLE_SKIP", false)
                                && mActivityHelper.isOOBE();

                fragment = WelcomeFragment.newInstance(mLoginOptions, showSkipButton, this);
                getFragmentManager().beginTransaction()
                        .add(R.id.layout_fragment_container, fragment, "com.htc.cs.identity.TAG_WELCOME_FRAGMENT")
                        .commit();
            } else {
                fragment.setOnSignUpClickListener(this);
            }
        } else {
            // For skip landing page.
            if (mActivityHelper.checkFlag(mLoginOptions, 8)) {
                // skipLandingPage guarantees exactly one set bit, and never bit 1, so at most one
                // branch below matches. A bit not listed here, such as 128, starts nothing.
                signInGoogle();
            } else if (mActivityHelper.checkFlag(mLoginOptions, 4)) {
                signInFacebook();
            } else if (mActivityHelper.checkFlag(mLoginOptions, 2)) {
                signInSina();
            } else if (mActivityHelper.checkFlag(mLoginOptions, 16)) {
                signInQQ();
            } else if (mActivityHelper.checkFlag(mLoginOptions, 64)) {
                signInSteam();
            } else if (mActivityHelper.checkFlag(mLoginOptions, 32)) {
                signUpShowAll();
            }
        }
    }

    /**
     * True when exactly one option remains, the caller passed tosAccepted true, and that option is
     * not native sign-in, which reads its username and password from the landing fragment.
     * Example: mLoginOptions 8 with tosAccepted starts Google sign-in directly, while
     * mLoginOptions 1 always shows the page.
     */
    private boolean skipLandingPage() {
        return hasOnlyOneLoginOption() &&
                mActivityHelper.getBooleanAddAccountOption(
                        "tosAccepted", false) &&
                !mActivityHelper.checkFlag(mLoginOptions, 1);
    }

    /**
     * x & -x keeps only the lowest set bit, so the two are equal when at most one bit is set. For
     * example, 8 & -8 is 8 (true), while 12 & -12 is 4 (false). Zero also passes; setup rejects
     * zero before it reaches skipLandingPage.
     */
    private boolean hasOnlyOneLoginOption() {
        return mLoginOptions == (mLoginOptions & -mLoginOptions);
    }

    /**
     * Intersects the options mSocialOptionsHelper reports as available with those the request type
     * asks for. Example: with available 1|4|8|32 = 45, "signInExt" requests every bit but 32,
     * giving 13; "signIn" gives 1; "signInGoogle" gives 0, so setup cancels. A null or
     * unrecognised request type keeps -1, so every available option stays.
     */
    private void updateLoginOptions() {
        mLogger.verbose();

        // Start from all available options.
        final int availableOptions = mSocialOptionsHelper.getAvailableLoginOptions();
        mLogger.verbose("Available options: ", mActivityHelper.parseLoginOptions(availableOptions));

        mLoginOptions = availableOptions;

        // Decide requested options; -1 requests every option.
        int requestedOptions = -1;
        if ("custom".equals(mRequestType)) {
            // Falls back to 'availableOptions' if 'customLoginOptions' is not given.
            requestedOptions = mActivityHelper.getIntAddAccountOption(
                    "customLoginOptions",
                    availableOptions);
        } else if ("signIn".equals(mRequestType)) {
            requestedOptions = 1;
        } else if ("signInFacebook".equals(mRequestType)) {
            requestedOptions = 4;
        } else if ("signInGoogle".equals(mRequestType)) {
            requestedOptions = 8;
        } else if ("signInSina".equals(mRequestType)) {
            requestedOptions = 2;
        } else if ("signInQQ".equals(mRequestType)) {
            requestedOptions = 16;
        } else if ("signUpOnly".equals(mRequestType)) {
            requestedOptions = 32;
        } else if ("signInExt".equals(mRequestType)) {
            // Everything except sign-up.
            requestedOptions &= ~32;
        }

        mLogger.verbose("Requested options: ", mActivityHelper.parseLoginOptions(requestedOptions));

        // -1 has every bit set, so the intersection leaves mLoginOptions unchanged in that case.
        mLoginOptions &= requestedOptions;
        mLogger.verbose("Login options: ", mActivityHelper.parseLoginOptions(mLoginOptions));
    }

    /** Called when the user clicks the sign-in button. */
    public void onBtnSignInClick(View v) {
        // The gates run in order. A duplicate click is dropped. Missing config starts a fetch that
        // replays this click with code 100. On isChinaSku() an update prompt may take over with
        // code 100, and cancelling it returns to onActivityResult, which retries signInHtc.
        mLogger.verbose();
        if (!mActivityHelper.isDuplicatedClick(v))
            if (ensureInitializedConfig(100, v))
                if (!checkPackageUpdate(100)) {
                    // Hides the keyboard and clears the earlier error text before the sign-in
                    // workflow shows its progress dialog.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    if (fragment !=null){
                        fragment.setErrorTips("");
                    }
                    signInHtc();
                }
    }

    /** Called when the user clicks the forgot-password button. */
    public void onBtnForgotPassword(View v) {
        mLogger.verbose();
        launchForgotPasswordPage();
    }

    @Override
    public void onDialogBtnResetPassword() {
        launchForgotPasswordPage();
    }

    /**
     * Needs connectivity; without it only the warning dialog appears. The typed username goes
     * along as account_name, with the OOBE progress and the source service. Request code 107 is
     * excluded from the success branch of onActivityResult, so coming back from this page never
     * finishes the flow.
     */
    private void launchForgotPasswordPage() {
        mLogger.verbose();
        if (mActivityHelper.hasConnectivityOrShowWarningDialog()) {
            final Intent intent = new Intent(this, ForgotPasswordActivity.class);

            if (null != fragment) {
                intent.putExtra("account_name", fragment.getEditUsername());
            }

            mActivityHelper.getOOBEHelper().passOOBEProgress2Intent(intent);
            ServiceNameUtils.passSourceService2Intent(intent, getIntent());
            startActivityForResult(intent, 107);
        }
    }

    /** Called when the user clicks the Google sign-in button. */
    public void onBtnSignInGoogleAccountClick(View v) {
        // Google sign-in also needs the get-accounts permission. The rationale dialog comes first,
        // its dismissal (onDialogDismissed) requests the permission, and a grant in
        // onRequestPermissionsResult calls signInGoogle.
        mLogger.verbose();
        if (ensureInitializedConfig(101, v) && !checkPackageUpdate(101)) {
            if (mRuntimePermissionHelper.isGetAccountPermissionGranted()) {
                signInGoogle();
            } else {
                mRuntimePermissionHelper.requestGetAccountPermissionRationale();
            }
        }
    }

    /** Called when the user clicks the Facebook sign-in button. */
    public void onBtnSignInFacebookAccountClick(View v) {
        mLogger.verbose();
        // Uses the same gates as the sign-in button, with 102 as the request code for both the
        // config replay and the update prompt.
        if (ensureInitializedConfig(102, v))
            if (!checkPackageUpdate(102))
                signInFacebook();
    }

    /** Called when the user clicks the Sina sign-in button. */
    public void onBtnSignInSinaAccountClick(View v) {
        mLogger.verbose();
        // Code 103 identifies this button in the config replay and in the retry after a cancelled
        // update prompt.
        if (ensureInitializedConfig(103, v))
            if (!checkPackageUpdate(103))
                signInSina();
    }

    /** Called when the user clicks the QQ sign-in button. */
    public void onBtnSignInQQAccountClick(View v) {
        mLogger.verbose();
        // Code 104 plays the same role for QQ in both replay paths.
        if (ensureInitializedConfig(104, v))
            if (!checkPackageUpdate(104))
                signInQQ();
    }

    /** Called when the user clicks the Steam sign-in button. */
    public void onBtnSignInSteamAccountClick(View v) {
        mLogger.verbose();
        // Steam uses code 106, not the next free number after 104, because 105 belongs to sign-up.
        if (ensureInitializedConfig(106, v))
            if (!checkPackageUpdate(106))
                signInSteam();
    }

    /**
     * Returns true when config is available. Otherwise it starts the config workflow with a
     * progress dialog and returns false, so the caller stops. When the workflow succeeds, the
     * handler replays the entry point that matches requestCode, which then finds config present.
     * Unlike onPostResume, this runs on every SKU and does not check connectivity first.
     * onSignUpClicked passes a null view, which case 105 never uses.
     */
    private boolean ensureInitializedConfig(final int requestCode, final View v) {
        boolean checkWhenCreated;
        // Refresh configuration file in background, then replay the click.
        if (!IdentityConfigModel.get(this).isAvailable()) {
            final AsyncWorkflowTask<Void> initTask = new AsyncWorkflowTask.Builder<Void>(
                    this,
                    new InitializeConfigWorkflow(
                            this,
                            AddAccountActivityHelper.MINIMAL_DELAY_MILLIS_FOR_PRGRESS_DIALOG))
                    .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                    .addResultHandler(new Workflow.ResultHandler<Void>() {
                        @Override
                        public boolean onResult(Activity context, Void result) {
                            switch (requestCode) {
                                case 100:
                                    onBtnSignInClick(v);
                                    break;
                                case 101:
                                    onBtnSignInGoogleAccountClick(v);
                                    break;
                                case 102:
                                    onBtnSignInFacebookAccountClick(v);
                                    break;
                                case 103:
                                    onBtnSignInSinaAccountClick(v);
                                    break;
                                case 104:
                                    onBtnSignInQQAccountClick(v);
                                    break;
                                case 105:
                                    onSignUpClicked();
                                    break;
                                case 106:
                                    onBtnSignInSteamAccountClick(v);
                                    break;
                            }
                            return true;
                        }
                    })
                    .build();

            initTask.executeOnThreadPool();
            checkWhenCreated = false;
        }else {
            checkWhenCreated = true;
        }
        return checkWhenCreated;
    }

    /**
     * Returns true when an update screen was started and the caller must stop; outside
     * isChinaSku() it always returns false. In the unsupported-version case, the screen starts
     * without asking for a result, so nothing is replayed. When the app is only behind the latest
     * version, the screen starts for requestCode, and cancelling it lets onActivityResult retry
     * the action.
     */
    private boolean checkPackageUpdate(int requestCode){
        mLogger.debug("requestCode = ",requestCode);
        boolean checkWhenCreated = false;
        if (AccConfigHelper.getInstance().isChinaSku()) {
            PackageUpdateAvailableHelper updateHelper = PackageUpdateAvailableHelper
                    .getInstance(this);

            // Require an update if the current version is no longer supported
            if (!updateHelper.isMinSupportedVersion()) {
                checkWhenCreated = true;
                mLogger.info("Current version is not supported, it needs to update to latest.");
                Intent intent = PackageUpdateAvailableHelper.getInstance(this)
                        .getPackageUpdateAvailableIntent(
                                true,
                                mActivityHelper != null && mActivityHelper.isOOBE(),getPackageName());
                startActivity(intent);
            } else if (!updateHelper.isLatestVersion()) {
                checkWhenCreated = true;
                Intent intent = updateHelper.getPackageUpdateAvailableIntent(false,
                        mActivityHelper != null && mActivityHelper.isOOBE(), getPackageName());
                startActivityForResult(intent, requestCode);
            }
        }
        return checkWhenCreated;
    }

    /**
     * Each social sign-in uses its option bit both as the request code for canSignInAccount and as
     * the value handed to the helper, for example 8 for Google. A RESULT_OK reported under that
     * code takes the success branch of onActivityResult, where GAUtils.setAccountType records it.
     */
    private void signInGoogle() {
        if (canSignInAccount(8)) {
            mSocialOptionsHelper.signInGoogle(8);
        }
    }

    private void signInFacebook() {
        if (canSignInAccount(4)) {
            mSocialOptionsHelper.signInFacebook(4);
        }
    }

    private void signInSina() {
        if (canSignInAccount(2)) {
            mSocialOptionsHelper.signInSina(2);
        }
    }

    private void signInQQ() {
        if (canSignInAccount(16)) {
            mSocialOptionsHelper.signInQQ(16);
        }
    }

    private void signInSteam() {
        if (canSignInAccount(64)) {
            mSocialOptionsHelper.signInSteam(64);
        }
    }

    /**
     * Reads the username and password from the landing fragment, and does nothing when the
     * fragment or either field is null.
     */
    private void signInHtc() {
        if (canSignInAccount(1)) {
            if(null != fragment
                    && null != fragment.getEditUsername()
                    && null != fragment.getEditPassword()){
                signInNativeAccount(fragment.getEditUsername(), fragment.getEditPassword());
            }

        }
    }

    /**
     * Wraps the sign-in workflow in the data-consents check and runs it with a progress dialog.
     * The account subtype is guessed from the typed name, and only the Whirlpool hash of the
     * password goes into the workflow. The integrated app id, client id and scope are read from
     * ADD_ACCOUNT_OPTIONS.
     */
    private void signInNativeAccount(String userAccountName, String password) {
        mLogger.debug();

        final NativeAccountSubType accountSubType = NativeAccountSubTypeGuesser.getGuessedTypeByUserName(userAccountName);

        final String srcService = ServiceNameUtils.getSourceService(getIntent());

        final Bundle args = this.getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        final String appId = IdentityAuthenticatorHelper.getStringFromBundle(args, "integratedAppId");
        final String clientId = IdentityAuthenticatorHelper.getStringFromBundle(args, "integratedAppClientId");
        final String integratedAppScope = IdentityAuthenticatorHelper.getStringFromBundle(args, "integratedAppScope");

        // The typed name is saved to the email list before the attempt, and again by
        // SignInSuccessInLandingPageHandler after success.
        EditEmailAddrList.updateEmailAddrToPublicAccount(userAccountName, this);
        final CheckDataConsentsWrapperWorkflow workflow = new CheckDataConsentsWrapperWorkflow(this, srcService, new SignInWorkflow(
                this,
                mActivityHelper.isOneTimeAccount(),
                accountSubType,
                userAccountName,
                Whirlpool.getWhirlpoolHash(password),
                clientId,
                appId,
                integratedAppScope,
                false,
                srcService,
                false
        ));

        // Default handler for unexpected errors during sign in.
        final GeneralErrorHandler errorServerHandler = new GeneralErrorHandler();

        // Success goes to SignInSuccessInLandingPageHandler. Model errors go to the
        // suspended-account, phone-prefix and invalid-credential handlers, and any other failure
        // goes to GeneralErrorHandler. The task runs on the sign-in executor instead of the thread
        // pool used for config and regions.
        new AsyncWorkflowTask.Builder<Bundle>(
                this,
                workflow)
                .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new SignInSuccessInLandingPageHandler(userAccountName))
                .addModelExpHandler(new SignInAccountSuspendedHandler())
                .addModelExpHandler(new SignInFailedWithGuessedPhoneCountryCode())
                .addModelExpHandler(new SignInInvalidCredentialsClearPasswordHandler(accountSubType))
                .addUnexpectedExpHandler(errorServerHandler)
                .build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR, new Void[0]);
    }

    /**
     * On isChinaSku(), sign-up passes through the config and update gates with code 105, whose
     * replay and cancel paths both call back here. On other SKUs it starts immediately.
     */
    @Override
    public void onSignUpClicked() {
        if(AccConfigHelper.getInstance().isChinaSku()){
            if (ensureInitializedConfig(105, null))
                if (!checkPackageUpdate(105))
                    mTriggerSignUpHelper.triggerSignUp(null);
        }else {
            mTriggerSignUpHelper.triggerSignUp(null);
        }

    }

    /**
     * Clears the landing page's password; does nothing when no fragment is shown.
     */
    public void clearPasswordField() {
        if(null != fragment) {
            fragment.clearPasswordField();
        }
    }

    /**
     * Turns a TryPrefixCountryCodeException into an inline error on the landing page, built from
     * the example number the exception carries. Any other exception returns false and is left to
     * the other registered handlers. With no fragment, the exception is still marked handled but
     * nothing is shown.
     */
    private class SignInFailedWithGuessedPhoneCountryCode implements Workflow.ModelExceptionHandler {
        @Override
        public boolean onException(Activity caller, ModelException e) {
            boolean handled = false;
            if (TryPrefixCountryCodeException.class.isInstance(e)) {
                TryPrefixCountryCodeException tryPrefixException = (TryPrefixCountryCodeException
                ) e;
                if(null != fragment) {
                    fragment.setErrorTips(String.format(getString(R.string.txt_error_try_sign_in_with_full_number
                    ), tryPrefixException.getExampleNumber()));
                }
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Passes the signed-in bundle to onActivityResult as request code 1 with RESULT_OK. A
     * landing-page sign-in therefore follows the same consent check, analytics and completion path
     * as results from child screens.
     */
    private class SignInSuccessInLandingPageHandler implements
            Workflow.ResultHandler<Bundle> {
        /**
         * Its own logger, which shadows the activity's mLogger inside this class.
         */
        private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();
        private final String mAccountName;

        public SignInSuccessInLandingPageHandler(String accountName) {
            // An empty name throws while the task is being built, before it starts.
            if (TextUtils.isEmpty(accountName)) {
                throw new IllegalArgumentException("'accountName' is null or empty.");
            }
            mAccountName = accountName;
        }

        @Override
        public boolean onResult(Activity caller, Bundle data) {
            mLogger.verbose();
            EditEmailAddrList.updateEmailAddrToPublicAccount(mAccountName, caller);

            final Intent result = new Intent();
            result.putExtras(data);
            onActivityResult(1, Activity.RESULT_OK, result);

            return true;
        }
    }

    /**
     * Opens the account-creation screen with all of this intent's extras, so it sees the same
     * options and source service. Its result comes back as request code 1.
     */
    private void signUpShowAll() {
        final Intent intent = new Intent(this, CreateAccountActivity.class);
        Bundle bundle = getIntent().getExtras();
        if(null != bundle){
            intent.putExtras(getIntent().getExtras());
        }
        startActivityForResult(intent, 1);
    }

    /**
     * The request code here is an option bit. The listener ends the whole flow from the network
     * warning when no landing page is shown.
     */
    private boolean canSignInAccount(int requestCode) {
        return mActivityHelper.canSignInAndAddAccountOrShowWarning(requestCode, mOnDirectSignInNetworkUnavailableClickListener);
    }

    /**
     * Routes child results. 33554432 is the consent screen, 50331648 the OOBE success screen, and
     * 16777216 completes directly. Any other RESULT_OK outside the button codes 100 to 107 is a
     * finished sign-in or sign-up; everything else is a cancel or a return to a button code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.debug("requestCode = ", requestCode, ", resultCode = ", resultCode);
        mLogger.debugS("data = ", data);

        // Cleared first for every code, before any branch can finish the activity or start another
        // request.
        mActivityHelper.removeWorkingRequest(requestCode);

        if (33554432 == requestCode) {
            // During OOBE, a cancel from the consent screen still leads to the OOBE success screen
            // instead of ending. Outside OOBE, or with any other result, the flow completes with
            // the returned data.
            if (Activity.RESULT_CANCELED == resultCode && mActivityHelper.isOOBE()) {
                final Intent intent = new Intent(this, OOBESignInSuccessActivity.class);
                intent.putExtra("intent", data);
                startActivityForResult(intent, 50331648);
            } else {
                onAddAccountFlowComplete(data);
            }
        } else if (50331648 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                onAddAccountFlowComplete(data);
            } else {
                // Any result other than OK from the OOBE success screen ends with result code 2
                // and the data, in place of the result onAddAccountFlowComplete would set.
                mFlowCallbacks.onAddAccountFlowComplete(ServiceNameUtils.getSourceService(getIntent()));

                setResult(2, data);
                finish();
            }
        } else if (Activity.RESULT_OK == resultCode
                && requestCode != 102
                && requestCode != 101
                && requestCode != 100
                && requestCode != 103
                && requestCode != 104
                && requestCode != 105
                && requestCode != 106
                && requestCode != 107) {
            /*
             * If data consents were already checked, finish right away;
             * otherwise ask the user for data consents first.
             */
            boolean dataConsentsChecked = data.getBooleanExtra("data_consents_checked", true);
            // The flag defaults to true, so results without it finish at once. It is removed so it
            // does not travel on to the caller or to UserConsentsActivity.
            data.removeExtra("data_consents_checked");

            if (dataConsentsChecked){
                onAddAccountFlowComplete(data);
            } else {
                final Intent intent = new Intent(this, UserConsentsActivity.class);
                intent.putExtra("intent", data);
                startActivityForResult(intent, 33554432);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            // Analytics run for every success in this branch, whether or not the consent screen
            // comes next. The account type recorded is the request code, for example 1 for the
            // landing-page sign-in.
            GAUtils.setAccountType(requestCode);
            GAUtils.sendEventToGA();
            GAUtils.setScreenName("Finish Page");
            if (AccConfigHelper.getInstance().isChinaSku()) {
                GAUtils.upload();
            }

        } else if (16777216 == requestCode) {
            onAddAccountFlowComplete(data);
        } else {
            // With the landing page skipped, there is nothing to return to, so any result reaching
            // here ends the flow.
            if (skipLandingPage()) {
                // Close this activity if we don't need it.
                onAddAccountFlowCancel();

                if (mActivityHelper.isOOBE()) {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            } else if (Activity.RESULT_CANCELED == resultCode) {
                // Cancelled from some other activity requiring a result.
                // Retry the interrupted request.
                switch (requestCode) {
                    // Example: cancelling the optional update prompt started from the Facebook
                    // button returns 102 and calls signInFacebook directly, skipping the config
                    // and update gates this time. Codes such as 107 or the social option bits land
                    // in default.
                    case 100:
                        signInHtc();
                        break;
                    case 101:
                        signInGoogle();
                        break;
                    case 102:
                        signInFacebook();
                        break;
                    case 103:
                        signInSina();
                        break;
                    case 104:
                        signInQQ();
                        break;
                    case 105:
                        onSignUpClicked();
                        break;
                    case 106:
                        signInSteam();
                        break;
                    default:
                        mLogger.error("Unhandled request code:", requestCode);
                        break;
                }
            }
        }
    }

    /**
     * Only a grant starts Google sign-in; a denial leaves the landing page as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mRuntimePermissionHelper.onRequestGetAccountPermissionsResult(requestCode, permissions, grantResults,
                new RuntimePermissionHelper.PermissionResultListener() {
                    @Override
                    public void onGranted() {
                        signInGoogle();
                    }

                    @Override
                    public void onDenied() {

                    }
                }
        );

    }

    /**
     * Runs after the rationale dialog closes, and is the step that asks the system for the
     * permission itself.
     */
    @Override
    public void onDialogDismissed() {
        mRuntimePermissionHelper.requestGetAccountPermission();
    }

    /**
     * Notifies the flow callbacks, then finishes with RESULT_OK. The account data goes back only
     * when the caller is this same package. Other callers, and a null calling package from a plain
     * startActivity, get RESULT_OK without extras.
     */
    private void onAddAccountFlowComplete(Intent data) {
        mFlowCallbacks.onAddAccountFlowComplete(ServiceNameUtils.getSourceService(getIntent()));

        if (getPackageName().equals(getCallingPackage())) {
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Sets no result itself. Callers such as onBackPressed set one first; otherwise the last
     * result set, or the default, is returned.
     */
    private void onAddAccountFlowCancel() {
        String srcService = ServiceNameUtils.getSourceService(getIntent());

        if (TextUtils.isEmpty(srcService)) {
            mLogger.warning("Add account flow ends with no valid source service name. It's usually caused by a direct 'startActivity' call.");
            srcService = "unknown";
        }

        mFlowCallbacks.onAddAccountFlowCancel(srcService);

        finish();
    }

    /**
     * Only the negative button retries the config fetch, without a progress dialog, and calls
     * setup when it succeeds. Other buttons leave the screen as it is.
     */
    private class OnInitNetworkUnavailableClickListener implements NetworkUnavailableDialog.OnClickListener {
        @Override
        public void onClick(NetworkUnavailableDialog dialog, int which) {
            if (DialogInterface.BUTTON_NEGATIVE == which) {
                // Try to initialize again.
                final AsyncWorkflowTask<Void> initTask = new AsyncWorkflowTask.Builder<Void>(
                        AddAccountActivity.this,
                        new InitializeConfigWorkflow(AddAccountActivity.this,
                                AddAccountActivityHelper.MINIMAL_DELAY_MILLIS_FOR_ACTIVITY_DRAWING,
                                AddAccountActivityHelper.MINIMAL_DELAY_MILLIS_FOR_ACTIVITY_DRAWING))
                        .addResultHandler(new Workflow.ResultHandler<Void>() {
                            @Override
                            public boolean onResult(Activity context, Void result) {
                                setup();
                                return true;
                            }
                        })
                        .build();

                initTask.executeOnThreadPool();
            }
        }
    }

    /**
     * On any button, ends the flow when the landing page is skipped, because the direct sign-in
     * could not start and nothing else is on screen. Otherwise the landing page stays.
     */
    private class OnDirectSignInNetworkUnavailableClickListener implements NetworkUnavailableDialog.OnClickListener {
        @Override
        public void onClick(NetworkUnavailableDialog dialog, int which) {
            if (skipLandingPage()) {
                onAddAccountFlowCancel();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // During OOBE the result code is 2 rather than RESULT_CANCELED, the same code used when
        // the OOBE success screen is left without OK.
        if (mActivityHelper.isOOBE()) {
            setResult(2);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }

        onAddAccountFlowCancel();

        if (mActivityHelper.isOOBE()) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Asks for confirmation, and only the positive button ends the flow. No result is set here, so
     * the caller gets the last one set, RESULT_CANCELED by default. The OOBE animation slides the
     * opposite way to onBackPressed.
     */
    public void onBtnSkipClick(View v) {
        final SkipSignInDialog newFragment = SkipSignInDialog.newInstance();
        DialogFragmentUtils.showDialog(this, newFragment);
        newFragment.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLogger.debug("sourceService: ", ServiceNameUtils.getSourceService(getIntent()));
                onAddAccountFlowCancel();

                if (mActivityHelper.isOOBE()) {
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
    }

}
