/*
 * Shows a confirmation screen for an account that a re-sign-in attempt turned up, and lets the
 * user either create the account or switch to one of the accounts already linked to it. onCreate
 * sets up the helpers and layout, then setupInputs copies the intent extras into fields, and
 * initUI uses those fields to decide which views are visible. The create button picks a workflow
 * from mAccountType and runs it on a shared executor with a progress dialog and success and error
 * handlers. Tapping a linked account starts another re-sign-in activity for a result, and
 * onActivityResult passes a successful result back as the authenticator result. The Google choice
 * first goes through the account permission flow in RuntimePermissionHelper.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.cs.identity.AddAccountActivityHelper;
import com.htc.cs.identity.EditEmailAddrList;
import com.htc.cs.identity.FacebookCredentials;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.LegalTipsPrivacyClickableSpan;
import com.htc.cs.identity.LegalTipsTosClickableSpan;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ResourcesHelper;
import com.htc.cs.identity.RuntimePermissionHelper;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.ValidationUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.PermissionRationaleDialog;
import com.htc.cs.identity.restobj.ConfirmAccountInfo;
import com.htc.cs.identity.widget.LinkableTextView;
import com.htc.cs.identity.workflow.ReSignInSignUpWithSteamWorkflow;
import com.htc.cs.identity.workflow.ReSignInWithFacebookWorkflow;
import com.htc.cs.identity.workflow.ReSignInWithGoogleWorkflow;
import com.htc.cs.identity.workflow.ReSignInWithQQWorkflow;
import com.htc.cs.identity.workflow.ReSignInWithSinaWorkflow;
import com.htc.cs.identity.workflow.SignUpWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.ReSignInSuccessHandler;
import com.htc.cs.identity.workflowhandler.ReSignInWithSocialAccountErrorHandler;
import com.htc.cs.identity.workflowhandler.SignInSuccessUpdateEmailListHandler;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.UUID;

/**
 * Implements DialogDismissListener so that closing the permission rationale dialog leads straight
 * into the runtime permission request.
 */
public class ReSignInConfirmAccountActivity extends AccountAuthenticatorActivity
                              implements PermissionRationaleDialog.DialogDismissListener {

    /**
     * Both helpers are built in onCreate before setupInputs runs, because initUI calls getIcon and
     * that method reads mResourcesHelper.
     */
    private RuntimePermissionHelper mRuntimePermissionHelper;
    private ResourcesHelper mResourcesHelper;

    private String mAccountName;
    private boolean mIsNewsletterDefaultOn;
    private String mAccountType;

    /**
     * The region fields come from the CONFIRM_ACCOUNT bundle, and signupWithEmail rebuilds them
     * into an IdentityRegion. The social paths never read them.
     */
    private UUID mRegionId;
    private String mRegionName;
    private String mRegionCountryCode;
    private String mRegionServerUri;
    private String mRegionProfileServerUri;
    private boolean mRegionNewsOpt;
    /**
     * Starts as the value from the bundle. Only socialAccountCommonCheck replaces it with the
     * checkbox state, so the email sign-up sends the bundle value even when the checkbox was
     * changed.
     */
    private boolean mNewsletter;

    /**
     * Credential fields read from the bundle. Each workflow uses a different subset: the email
     * path uses the hashed password and captcha nonce, Sina and QQ also use the virtual uid and
     * token, and Steam uses only the social token.
     */
    private String mHashedPassword;
    private String mAppId;
    private String mAppClientId;
    private String mAppRequestScope;
    private String mSocialUid;
    private String mSocialToken;
    private String mVirtualUid;
    private String mVirtualToken;
    private String mCaptchaNonce;

    private TextView mTextEmailTips;
    private TextView mTextEmail;
    private AutoCompleteTextView mEditTextEmail;
    private CheckBox mNewsOption;
    private View mItemOtherAccount;
    private LinearLayout mOtherAccountlist;
    private LinkableTextView mLinkableTextLegal;

    /**
     * Email of the associated account. Whether it is a valid address decides both which views
     * initUI shows and whether socialAccountCommonCheck asks for typed input.
     */
    private String mAccountEmail;
    private ConfirmAccountInfo mConfirmAccount;
    protected AddAccountActivityHelper mActivityHelper;
    /**
     * Shows a general failure toast for any model exception and returns true. The email path
     * registers it as its only model handler, and the social paths register it after their own
     * error handler.
     */
    private Workflow.ModelExceptionHandler mModelExceptionHandler = new Workflow.ModelExceptionHandler() {
        @Override
        public boolean onException(Activity activity,
                                   ModelException modelException) {
                ToastUtils.showText(ReSignInConfirmAccountActivity.this, R.string.toast_txt_error_general_failure);
                return true;
        }
    };


    @Override
    protected void
    onCreate(Bundle savedInstanceState) {
        // setContentView must run before setupInputs, because setupInputs looks up views with
        // findViewById and then calls initUI, which dereferences those views.
        super.onCreate(savedInstanceState);
        mActivityHelper = AddAccountActivityHelper.get(this);
        setContentView(R.layout.common_fragment_confirm);

        // getActionBar returns null when the theme has no action bar, so the title is set only
        // when there is one.
        if (getActionBar() != null)
            getActionBar().setTitle(R.string.title_set_up_account);

        mRuntimePermissionHelper = new RuntimePermissionHelper(this);
        mResourcesHelper = new ResourcesHelper(this);
        setupInputs();
    }

    private void
    setupInputs() {
        mLogger.debugS(getIntent());

        Bundle options = getIntent().getBundleExtra(
                "com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        mAppId = IdentityAuthenticatorHelper.getStringFromBundle(options,
                "integratedAppId");
        mAppClientId = IdentityAuthenticatorHelper.getStringFromBundle(options,
                "integratedAppClientId");
        mAppRequestScope = IdentityAuthenticatorHelper.getStringFromBundle(options,
                "integratedAppScope");

        // Associated account
        mConfirmAccount = (ConfirmAccountInfo)getIntent().getExtras().getSerializable("com.htc.cs.identity.ASSOCIATED_ACCOUNT");

        // Account data to confirm
        Bundle data = getIntent().getBundleExtra("com.htc.cs.identity.CONFIRM_ACCOUNT");
        // data is dereferenced directly on the next line, so a missing CONFIRM_ACCOUNT extra ends
        // in a NullPointerException.
        mAccountName = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountName");
        mRegionId = (UUID)data.getSerializable("accountRegionId");
        mRegionName = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountRegionName");
        mRegionCountryCode = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountRegionCountry");
        mRegionServerUri = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountRegionUri");
        mRegionProfileServerUri = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountRegionProfileUri");
        // Bundle.getBoolean returns false when a key is absent, so a missing newsletter flag means
        // opted out.
        mRegionNewsOpt = data.getBoolean("accountRegionNewsopt");
        mNewsletter = data.getBoolean("accountNewsletter");
        mHashedPassword = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountPassword");

        // The captcha nonce and account email are set only when associated-account info was
        // passed. Otherwise both fields stay null.
        if (mConfirmAccount != null) {
            mCaptchaNonce = mConfirmAccount.captchaNonce;
            if (mConfirmAccount.account != null) {
                mAccountEmail = mConfirmAccount.account.email;
            }
        }
        // The checkbox default is read from the same data bundle, with false as the fallback.
        mIsNewsletterDefaultOn = data.getBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON", false);

        mSocialToken = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountSocialToken");
        mSocialUid = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountSocialUid");
        mVirtualToken = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountVirtualToken");
        mVirtualUid = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountVirtualUid");
        mAccountType = IdentityAuthenticatorHelper.getStringFromBundle(data,
                "accountType");

        // These lookups depend on the common_fragment_confirm layout set in onCreate, and initUI
        // uses every one of them.
        mTextEmailTips = (TextView) findViewById(R.id.txt_social_email_tips);
        mTextEmail = (TextView) findViewById(R.id.txt_social_email);
        mEditTextEmail = (AutoCompleteTextView) findViewById(R.id.input_username);
        EditEmailAddrList.setAutoCompleteAdapterDelay(this, mEditTextEmail);
        mNewsOption = (CheckBox) findViewById(R.id.checkbox_newsletter);
        mItemOtherAccount = findViewById(R.id.item_other_accounts);
        mOtherAccountlist = (LinearLayout) findViewById(R.id.list_other_accounts);
        mLinkableTextLegal = (LinkableTextView) findViewById(R.id.txt_legal_tips);

        // init UI
        initUI();
    }
    private void
    initUI() {
        // The account type name is placed into the tips string. An unrecognised type gives an
        // empty string, so the tips text appears without a provider name.
        String socialType = getSocialTypeString();
        String tipsSocialEmail = String.format(getString(R.string.txt_social_email_tips), socialType);
        mTextEmailTips.setText(tipsSocialEmail);
        mTextEmail.setText(mAccountEmail);
        // With a valid email already known, the input field is hidden and only the email is shown.
        // Otherwise the tips row is hidden and the user must type an address.
        // socialAccountCommonCheck repeats this same test, so the two stay consistent.
        if (ValidationUtils.isEmailValid(mAccountEmail)) {
            findViewById(R.id.input_username_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.item_social_email_tips).setVisibility(View.GONE);
        }

        mNewsOption.setChecked(mIsNewsletterDefaultOn);
        // The "signIn" type hides the newsletter row. The checkbox is still set above, but that
        // path never reads it.
        if ("signIn".equals(mAccountType))
            findViewById(R.id.item_newsletter).setVisibility(View.GONE);

        // Adds one clickable row for each linked account. The provider and email are copied into
        // final locals so each click listener keeps its own pair.
        if (mConfirmAccount != null && mConfirmAccount.associatedAccount != null) {
            for(ConfirmAccountInfo.AccountInfo acc: mConfirmAccount.associatedAccount) {
                final String accountType = acc.provider;
                final String accountName = acc.email;
                // The row is inflated without a parent and added to the list below, so layout
                // params from the row's root are not applied.
                View accountItem = getLayoutInflater().inflate(R.layout.common_listitem_icon_1linetext, null);
                ImageView icon = (ImageView)accountItem.findViewById(R.id.icon);
                icon.setImageDrawable(getIcon(accountType));
                TextView text = (TextView)accountItem.findViewById(R.id.text1);
                text.setText(accountName);
                accountItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        reSignInWithAnotherAccount(accountType, accountName);
                    }
                });
                mOtherAccountlist.addView(accountItem);
            }
            ((Button)findViewById(R.id.btn_create_account)).setText(R.string.btn_create_new_account);
        } else {
            // With no linked accounts the whole "other accounts" section is removed, and the
            // create button keeps its layout text.
            mItemOtherAccount.setVisibility(View.GONE);
        }
        // Builds the legal tips text with two clickable spans, one for the terms link and one for
        // the privacy link.
        mLinkableTextLegal.setLinkableText(R.string.txt_sign_up_legal_tips,
                new LinkableTextView.LinkText[] {
                        new LinkableTextView.LinkText(getString(R.string.txt_sign_up_legal_tips_tos_link), new LegalTipsTosClickableSpan(this)),
                        new LinkableTextView.LinkText(getString(R.string.txt_sign_up_legal_tips_privacy_link), new LegalTipsPrivacyClickableSpan(this))
                }
                );
    }
    /**
     * Every child activity started here uses request code 1, so only the result code is checked.
     * On RESULT_OK the child's extras become this authenticator's result and the screen closes.
     * Any other result leaves the user on this screen.
     */
    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            setAccountAuthenticatorResult(data.getExtras());
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        // A grant continues the Google re-sign-in. A denial does nothing, so the user stays on
        // this screen and can try again.
        mRuntimePermissionHelper.onRequestGetAccountPermissionsResult(requestCode, permissions, grantResults, new RuntimePermissionHelper.PermissionResultListener() {
            @Override
            public void onGranted() {
                reSignInGoogle();
            }
            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * After the rationale dialog closes, the system permission request is made, and its outcome
     * arrives in onRequestPermissionsResult.
     */
    @Override
    public void onDialogDismissed() {
        mRuntimePermissionHelper.requestGetAccountPermission();
    }

    /**
     * Builds a two-layer icon: a solid brand colour with the provider glyph drawn on top. For
     * example, "weibo" uses the sina colour and icon. Any provider not listed here, "htc"
     * included, falls back to the default colour and glyph.
     */
    private Drawable getIcon(final String accType) {
        if ("google".equals(accType)) {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.btn_google_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.icon_btn_google) });
        } else if ("facebook".equals(accType)) {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.btn_facebook_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.icon_btn_facebook) });
        } else if ("weibo".equals(accType)) {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.btn_sina_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.icon_btn_sina) });
        } else if ("qq".equals(accType)) {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.btn_qq_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.icon_btn_qq) });
        } else {
            return new LayerDrawable(new Drawable[] {
                    new ColorDrawable(mResourcesHelper.getColor(R.color.icon_htc_bkg)),
                    mResourcesHelper.getMutateDrawable(R.drawable.stat_notify_htc_direct) });
        }
    }
    private void
    reSignInWithAnotherAccount(String type, String username) {
        // Google is handled separately because it needs the account permission. Without that
        // permission only the rationale request is made, and reSignInGoogle runs later from
        // onGranted.
        if ("google".equals(type)) {
            if (mRuntimePermissionHelper.isGetAccountPermissionGranted()) {
                reSignInGoogle();
            } else {
                mRuntimePermissionHelper.requestGetAccountPermissionRationale();
            }
        } else {
            Intent intent = new Intent();
            // Each child intent carries the source service and the original add-account options,
            // so the next activity works with the same app context.
            ServiceNameUtils.passSourceService2Intent(intent, getIntent());
            intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", mActivityHelper.getBundleIntentExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS"));
            // Only the "htc" target receives the username, as a prefilled email. The other
            // providers ignore it.
            if ("htc".equals(type)) {
                intent.setClass(this, ReSignInActivity.class);
                intent.putExtra("com.htc.cs.identity.EMAIL_ADDRESS", username);
            } else if ("facebook".equals(type)) {
                intent.setClass(this, ReSignInWithFacebookActivity.class);
            } else if ("weibo".equals(type)) {
                intent.setClass(this, ReSignInWithSinaActivity.class);
            } else if ("qq".equals(type)) {
                intent.setClass(this, ReSignInWithQQActivity.class);
            } else {
                // An unknown provider returns without starting anything, so tapping that row has
                // no effect.
                return;
            }
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Reached either directly when the permission is already granted or from onGranted. It asks
     * the Google activity to force account choice.
     */
    private void
    reSignInGoogle() {
        Intent intent = new Intent();
        ServiceNameUtils.passSourceService2Intent(intent, getIntent());
        intent.putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", mActivityHelper.getBundleIntentExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS"));
        intent.setClass(this, ReSignInWithGoogleActivity.class);
        intent.putExtra("com.htc.cs.identity.GOOGLE_FORCE_CHOOSE_ACCOUNT", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Maps the mAccountType codes to the display names used in the tips text. For example,
     * "signInQQ" gives "QQ". Unmatched codes give "".
     */
    private String
    getSocialTypeString() {
        String socialType = "";
        if ("signIn".equals(mAccountType)) {
            socialType = "HTC";
        } else if ("signInFacebook".equals(mAccountType)) {
            socialType = "Facebook";
        } else if ("signInGoogle".equals(mAccountType)){
            socialType = "Google";
        } else if ("signInSina".equals(mAccountType)){
            socialType = "Sina";
        } else if ("signInQQ".equals(mAccountType)){
            socialType = "QQ";
        } else if ("signInSteam".equals(mAccountType)){
            socialType = "Steam";
        }
        return socialType;
    }

    /**
     * Lets a tap on the newsletter row toggle the checkbox.
     */
    public void
    onSubscribeNewsClick(View view) {
        mLogger.verbose();
        mNewsOption.setChecked(!mNewsOption.isChecked());
    }

    public void
    onBtnCreateAccountClick(View view) {
        // Repeated taps and missing connectivity end the click before anything else happens. When
        // offline, the helper shows its own warning.
        if (mActivityHelper.isDuplicatedClick(view))
            return;
        if (!mActivityHelper.hasConnectivityOrShowWarningDialog())
            return;

        // Hides the soft keyboard before a workflow starts, so it does not cover the progress
        // dialog or toasts.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Dispatches on mAccountType. Only social types are validated first. An unmatched type
        // does nothing.
        if ("signIn".equals(mAccountType)) {
            signupWithEmail();
        } else if ("signInFacebook".equals(mAccountType)) {
            if (socialAccountCommonCheck())
                signupWithFacebook();
        } else if ("signInGoogle".equals(mAccountType)) {
            if (socialAccountCommonCheck())
                signupWithGoogle();
        } else if ("signInSina".equals(mAccountType)) {
            if (socialAccountCommonCheck())
                signupWithSina();
        } else if ("signInQQ".equals(mAccountType)) {
            if (socialAccountCommonCheck())
                signupWithQQ();
        } else if ("signInSteam".equals(mAccountType)) {
            if (socialAccountCommonCheck())
                signupWithSteam();
        }
    }
    /**
     * Used only by the social paths. It saves the checkbox state into mNewsletter, then requires a
     * typed email only when no valid email came with the account. It returns false after showing a
     * toast when the field is empty or the address is invalid.
     */
    private boolean
    socialAccountCommonCheck() {
        mNewsletter = mNewsOption.isChecked();

        if (ValidationUtils.isEmailValid(mAccountEmail)) {
            // already has a valid email address, no need to input another one.
        } else {
            // mEditTextEmail must not be empty and must hold a valid email.
            if (ValidationUtils.isFieldEmpty(mEditTextEmail)) {
                ToastUtils.showText(this, R.string.toast_txt_provide_email);
                return false;
            }
            if (!ValidationUtils.isEmailValid(mEditTextEmail)) {
                ToastUtils.showText(this, R.string.toast_txt_error_email_incorrect);
                return false;
            }
        }
        return true;
    }
    /**
     * Returns null instead of an empty string when nothing was typed. The workflows therefore get
     * either a real second address or null.
     */
    private String
    getSecondEmail() {
        return ValidationUtils.isFieldEmpty(mEditTextEmail) ? null : mEditTextEmail.getText().toString();
    }

    /**
     * Creates the account with the name, region, password hash and captcha nonce from the intent.
     * No profile fields are collected on this screen, so names, display name, infinity tag and
     * redirect are null and month and day are fixed at 1.
     */
    private void
    signupWithEmail() {
        mLogger.verbose();

        String userName = mAccountName;
        String firstName = null;
        String lastName = null;
        String displayName = null;
        int month = 1;
        int day = 1;
        String infinityTag = null;
        String redirect = null;
        SignUpWorkflow workflow = new SignUpWorkflow(this, mActivityHelper.isOneTimeAccount(), 
                userName, firstName, lastName, displayName, 
                month, day, infinityTag,
                mAppClientId, mAppId, mAppRequestScope, new IdentityRegion(
                        mRegionId, mRegionName, mRegionCountryCode,
                        mRegionServerUri, mRegionProfileServerUri,
                        mRegionNewsOpt), mNewsletter, mHashedPassword, null,
                redirect, mCaptchaNonce, true, ServiceNameUtils.getSourceService(getIntent()), null);

        // The success handler gets the account name, and the only error handlers are the shared
        // toast handler and a default GeneralErrorHandler.
        Workflow.ResultHandler<Bundle> successHandler = new SignInSuccessUpdateEmailListHandler(mAccountName);
        Workflow.UnexpectedExceptionHandler failHandler = new GeneralErrorHandler();

        // Runs the workflow with a modal wait dialog on SIGN_IN_WORKFLOW_EXECUTOR, the same
        // executor every sign-up path here uses.
        new AsyncWorkflowTask.Builder<>(this, workflow)
                .setProgressDialog(HtcProgressDialog.newInstance(this,
                        getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(successHandler)
                .addModelExpHandler(mModelExceptionHandler)
                .addUnexpectedExpHandler(failHandler)
                .build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR,
                        new Void[0]);
    }

    /**
     * Facebook credentials combine the account name, social uid and token. The typed second email
     * and newsletter choice go to the workflow with them.
     */
    private void
    signupWithFacebook() {
        mLogger.verbose();

        // Each social path registers errorHandler as both a model handler and an unexpected
        // handler, ahead of the general handlers.
        ReSignInSuccessHandler successHandler = new ReSignInSuccessHandler(this);
        ReSignInWithSocialAccountErrorHandler errorHandler = new ReSignInWithSocialAccountErrorHandler(this);

        new AsyncWorkflowTask.Builder<>(
                this,
                new ReSignInWithFacebookWorkflow(this,
                        new FacebookCredentials(mAccountName, mSocialUid, mSocialToken),
                        mAppClientId, mAppId, mAppRequestScope,
                        true, getSecondEmail(), mNewsletter, ServiceNameUtils.getSourceService(getIntent())))
        .setProgressDialog(
                HtcProgressDialog.newInstance(this,
                        getString(R.string.dialog_msg_please_wait)))
        .addResultHandler(successHandler)
        .addModelExpHandler(errorHandler)
        .addModelExpHandler(mModelExceptionHandler)
        .addUnexpectedExpHandler(errorHandler)
        .addUnexpectedExpHandler(new GeneralErrorHandler(true))
        .build()
        .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR, new Void[0]);
    }
    /**
     * The Google workflow takes the account name and social uid. Unlike the other providers, it
     * gets no social token from this screen.
     */
    private void
    signupWithGoogle() {
        mLogger.verbose();

        ReSignInSuccessHandler successHandler = new ReSignInSuccessHandler(this);
        ReSignInWithSocialAccountErrorHandler errorHandler = new ReSignInWithSocialAccountErrorHandler(this);

        new AsyncWorkflowTask.Builder<>(
                this,
                new ReSignInWithGoogleWorkflow(this, mAccountName, mSocialUid,
                        mAppClientId, mAppId, mAppRequestScope,
                        true, getSecondEmail(), mNewsletter, ServiceNameUtils.getSourceService(getIntent())))
        .setProgressDialog(
                HtcProgressDialog.newInstance(this,
                        getString(R.string.dialog_msg_please_wait)))
        .addResultHandler(successHandler)
        .addModelExpHandler(errorHandler)
        .addModelExpHandler(mModelExceptionHandler)
        .addUnexpectedExpHandler(errorHandler)
        .addUnexpectedExpHandler(new GeneralErrorHandler(true))
        .build()
        .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR, new Void[0]);
    }

    /**
     * Sina passes both the virtual uid and token pair and the social uid and token pair, along
     * with the app and opt-in arguments.
     */
    private void
    signupWithSina() {
        mLogger.verbose();

        ReSignInSuccessHandler successHandler = new ReSignInSuccessHandler(this);
        ReSignInWithSocialAccountErrorHandler errorHandler = new ReSignInWithSocialAccountErrorHandler(this);

        new AsyncWorkflowTask.Builder<>(
                this,
                new ReSignInWithSinaWorkflow(this,
                        mVirtualUid, mVirtualToken, mAccountName, mSocialUid, mSocialToken,
                        mAppClientId, mAppId, mAppRequestScope,
                        true, getSecondEmail(), mNewsletter, ServiceNameUtils.getSourceService(getIntent())))
                .setProgressDialog(
                        HtcProgressDialog.newInstance(this,
                        getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(successHandler)
                .addModelExpHandler(errorHandler)
                .addModelExpHandler(mModelExceptionHandler)
                .addUnexpectedExpHandler(errorHandler)
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR, new Void[0]);
    }
    /**
     * QQ takes the same argument set as Sina, in the same order.
     */
    private void
    signupWithQQ() {
        mLogger.verbose();

        ReSignInSuccessHandler successHandler = new ReSignInSuccessHandler(this);
        ReSignInWithSocialAccountErrorHandler errorHandler = new ReSignInWithSocialAccountErrorHandler(this);

        new AsyncWorkflowTask.Builder<>(
                this,
                new ReSignInWithQQWorkflow(this, mVirtualUid, mVirtualToken, mAccountName, mSocialUid, mSocialToken,
                        mAppClientId, mAppId, mAppRequestScope,
                        true, getSecondEmail(), mNewsletter, ServiceNameUtils.getSourceService(getIntent())))
                .setProgressDialog(
                        HtcProgressDialog.newInstance(this,
                        getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(successHandler)
                .addModelExpHandler(errorHandler)
                .addModelExpHandler(mModelExceptionHandler)
                .addUnexpectedExpHandler(errorHandler)
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR, new Void[0]);
    }

    /**
     * Steam passes only the social token with the second email and newsletter choice. It also adds
     * no GeneralErrorHandler(true), so unexpected errors reach only errorHandler.
     */
    private void
    signupWithSteam() {
        mLogger.verbose();

        ReSignInSuccessHandler successHandler = new ReSignInSuccessHandler(this);
        ReSignInWithSocialAccountErrorHandler errorHandler = new ReSignInWithSocialAccountErrorHandler(this);

        new AsyncWorkflowTask.Builder<>(
                this,
                new ReSignInSignUpWithSteamWorkflow(this, mSocialToken,
                                                    getSecondEmail(), mNewsletter,
                                                    mAppClientId, mAppId, mAppRequestScope, ServiceNameUtils.getSourceService(getIntent())))
        .setProgressDialog(
                HtcProgressDialog.newInstance(this,
                        getString(R.string.dialog_msg_please_wait)))
        .addResultHandler(successHandler)
        .addModelExpHandler(errorHandler)
        .addModelExpHandler(mModelExceptionHandler)
        .addUnexpectedExpHandler(errorHandler)
        .build()
        .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR, new Void[0]);
    }
}
