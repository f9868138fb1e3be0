/*
 * Signs in an existing account with an email address and a password. onCreate inflates the form,
 * and setupInputs fills in the email from an intent extra or, failing that, from the preferred
 * account. A watcher on the password field enables Sign in only while both fields have text. Sign
 * in, or Next, checks for duplicate clicks and whether sign-in is allowed, validates the input,
 * then runs SignInWorkflow in the background with the Whirlpool hash of the password and the
 * integrated-app details from the add-account options. The typed email is cached in onStop and
 * restored in onResume, which also clears the password. Forgot password opens
 * ForgotPasswordActivity under request code 1, and OK results from other requests are forwarded to
 * the caller.
 */
package com.htc.cs.identity.activity;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.htc.cs.identity.EditEmailAddrList;
import com.htc.cs.identity.EmailAccountUtils;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.ValidationUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.AccountLockedDialog;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.workflow.SignInWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.SignInAccountSuspendedHandler;
import com.htc.cs.identity.workflowhandler.SignInInvalidCredentialsClearPasswordHandler;
import com.htc.cs.identity.workflowhandler.SignInSuccessUpdateEmailListHandler;
import com.htc.lib1.cs.Whirlpool;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;

/**
 * Sign in an account with your email address and password
 */
public class SignInActivity extends WizardActivity
        implements AccountLockedDialog.DialogResetPasswordClickedListener {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private AutoCompleteTextView mEditUsername;
    private TextInputEditText   mEditPassword;

    private Button mSignInButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSubContentView(R.layout.common_fragment_signin);
        setTitleText(R.string.title_sign_in_account);
        hideNextBtn(true);

        setupInputs();
    }

    private void setupInputs() {
        final Intent intent = getIntent();
        if (intent == null) {
            mLogger.error("Passed intent is null!");
        } else {
            mEditUsername = (AutoCompleteTextView) findViewById(R.id.input_username);

            String emailAddress = getIntent().getStringExtra("com.htc.cs.identity.EMAIL_ADDRESS");
            if (TextUtils.isEmpty(emailAddress)) {
                // With no email in the intent, the preferred account's name is used. If there is
                // none, the field keeps whatever text it already had.
                final Account account = EmailAccountUtils.getPreferredAccount(this);
                if (account != null) {
                    emailAddress = account.name;
                }
            } else {
                mActivityHelper.storeStringCache("com.htc.cs.identity.EMAIL_ADDRESS", mEditUsername.getText().toString());
            }

            if (!TextUtils.isEmpty(emailAddress)) {
                mEditUsername.setText(emailAddress);
            }

            // set autocomplete adapter with delay
            EditEmailAddrList.setAutoCompleteAdapterDelay(this, mEditUsername);

            mEditPassword = (TextInputEditText) findViewById(R.id.input_password);
            // Only the password field carries the watcher, so the Sign in state is recomputed on
            // password edits. The username is still read inside the watcher.
            mEditPassword.addTextChangedListener(new CommandButtonsEnabler());

            mSignInButton = (Button) findViewById(R.id.btn_sign_in);

            // Starts disabled until the watcher sees both fields filled.
            mSignInButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Drops the working-request entry recorded for this request code before the result is
        // examined.
        mActivityHelper.removeWorkingRequest(requestCode);

        //forward activity result to caller
        if (requestCode != 1) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadCache();

        mActivityHelper.removeWorkingRequest(-1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving in onStop pairs with loadCache in onResume, so the typed email survives the
        // activity being stopped and restarted.
        saveCache();
    }

    private void saveCache() {
        if (mEditUsername != null) {
            mActivityHelper.storeStringCache("com.htc.cs.identity.EMAIL_ADDRESS", mEditUsername);
        }
    }

    private void loadCache() {
        if (mEditUsername != null) {
            // A missing or empty cached value leaves the field's current text unchanged.
            final String cachedEmail = mActivityHelper.loadStringCache("com.htc.cs.identity.EMAIL_ADDRESS", null);
            if (!TextUtils.isEmpty (cachedEmail)) {
                mEditUsername.setText(cachedEmail);
            }
        }
        // clear password field
        clearPasswordField();
    }

    public void clearPasswordField() {
        if (mEditPassword != null) {
            mEditPassword.setText("");
        }
    }

    private boolean showToastOnEmailOrPasswordIncorrect() {
        boolean isIncorrect = false;
        // A single toast covers both an invalid email and an empty password without saying which
        // one failed, and focus then moves to the email field.
        if (!ValidationUtils.isEmailValid(mEditUsername) || ValidationUtils.isFieldEmpty(mEditPassword)) {
            ToastUtils.showText(this, R.string.toast_txt_error_email_or_password_incorrect);
            isIncorrect =  true;
        }

        if (isIncorrect) {
            mEditUsername.requestFocus();
        }

        return isIncorrect;
    }

    /**
     * When click Sign in button
     * @param view - Button view
     */
    public void onBtnSignInClick(final View view) {
        mLogger.verbose();

        // The soft keyboard is hidden only after both the duplicate-click check and the sign-in
        // permission check pass.
        if (!mActivityHelper.isDuplicatedClick(view) && mActivityHelper.canSignInAndAddAccountOrShowWarning(0)) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            trySignIn();
        }
    }
    public void trySignIn() {
        // Sign-in starts only when the email and password pass the local check above.
        if (!showToastOnEmailOrPasswordIncorrect()) {
            signInWithEmail();
        }
    }
    private void signInWithEmail() {
        mLogger.debug();

        final String emailAddress = mEditUsername.getText().toString();
        final String password = mEditPassword.getText().toString();

        // The integrated-app client id, id and scope are forwarded to the workflow so that it can
        // also act for that app.
        final Bundle extras = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        final String integratedAppId = IdentityAuthenticatorHelper.getStringFromBundle(extras, "integratedAppId");
        final String integratedAppClientId = IdentityAuthenticatorHelper.getStringFromBundle(extras, "integratedAppClientId");
        final String integratedAppRequestScope = IdentityAuthenticatorHelper.getStringFromBundle(extras, "integratedAppScope");

        //update email address to AutoCompleteAddrList
        EditEmailAddrList.updateEmailAddrToPublicAccount(emailAddress, this);

        // Only the Whirlpool hash of the password is passed on, together with the one-time-account
        // flag, the email sub type and the source service from the intent.
        final SignInWorkflow signinflow = new SignInWorkflow(
                this,
                mActivityHelper.isOneTimeAccount(),
                NativeAccountSubType.SUB_TYPE_EMAIL,
                emailAddress,
                Whirlpool.getWhirlpoolHash(password),
                integratedAppClientId,
                integratedAppId,
                integratedAppRequestScope,
                false,
                ServiceNameUtils.getSourceService(this.getIntent()), false);

        mLogger.debugS("emailAddress=", emailAddress);

        final GeneralErrorHandler errorServerHandler;
        errorServerHandler = new GeneralErrorHandler();

        // Success updates the stored email list for this address. The two model-exception handlers
        // cover suspended accounts and invalid credentials, and GeneralErrorHandler takes
        // unexpected errors.
        new AsyncWorkflowTask.Builder<>(this, signinflow)
                .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new SignInSuccessUpdateEmailListHandler(emailAddress))
                .addModelExpHandler(new SignInAccountSuspendedHandler())
                .addModelExpHandler(new SignInInvalidCredentialsClearPasswordHandler(NativeAccountSubType.SUB_TYPE_EMAIL))
                .addUnexpectedExpHandler(errorServerHandler)
                .build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     * Launch forgot password page
     */
    public void onBtnForgotPassword(final View view) {
        mLogger.verbose();
        launchForgotPasswordPage();
    }

    @Override
    public void onDialogBtnResetPassword() {
        launchForgotPasswordPage();
    }

    private void launchForgotPasswordPage() {
        mLogger.verbose();
        // Connectivity checks
        if (mActivityHelper.hasConnectivityOrShowWarningDialog()) {
            // Launch activities
            final Intent intent = new Intent(this, ForgotPasswordActivity.class);
            // The OOBE progress and the source service are copied into the intent so that the
            // forgot-password flow continues with the same context.
            mActivityHelper.getOOBEHelper().passOOBEProgress2Intent(intent);
            ServiceNameUtils.passSourceService2Intent(intent, this.getIntent());

            // Request code 1 matches the check in onActivityResult that keeps this result from
            // being forwarded.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onBtnNextClick(final View view) {
        // The Next button is hidden in onCreate, but a Next click still runs the full sign-in
        // path.
        onBtnSignInClick(view);
    }

    private class CommandButtonsEnabler implements TextWatcher {
        @Override
        public void onTextChanged(
                final CharSequence s,
                final int start,
                final int before,
                final int count) {
        }

        @Override
        public void beforeTextChanged(
                final CharSequence s,
                final int start,
                final int count,
                final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            // Enabled only while both fields are non-empty; email format is checked later, on
            // click.
            mSignInButton.setEnabled(
                    !ValidationUtils.isFieldEmpty(mEditUsername) &&
                    !ValidationUtils.isFieldEmpty(mEditPassword));
        }
    }
}
