/*
 * Lets the user choose a new password after a phone-number reset, using a reset id passed in the
 * launching intent. The user types the password twice, and a shared text watcher enables Next only
 * while both fields have text. On Next the fields are validated, the password is hashed two ways
 * into an auth ticket, and a reset workflow runs in the background. The activity is itself the
 * workflow's result handler and model-exception handler: success finishes with RESULT_OK, an
 * invalid reset id finishes with result code 54, and other model errors are reported as unhandled.
 * The reset id is read in onCreate, before any click can start the workflow.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.Md5;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.ValidationUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.exception.ResetIdNotValidException;
import com.htc.cs.identity.restservice.AuthTicketUtils;
import com.htc.cs.identity.workflow.ResetPasswordForPhoneNumberWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.lib1.cs.Whirlpool;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

public class ResetPasswordForPhoneNumberActivity extends WizardActivity
        implements Workflow.ModelExceptionHandler, Workflow.ResultHandler<Void> {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    //UI
    private TextInputEditText   mEditPassword;
    /**
     * Both fields are assigned in initUI, and the null checks in isViewFieldsValid guard calls
     * made before that happens.
     */
    private TextInputEditText   mEditConfirmPassword;

    //Data
    private String mResetPasswordId = null;


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBtnNextClick(final View view) {
        super.onBtnNextClick(view);

        // A duplicate click or a missing connection stops here. Otherwise the keyboard is hidden
        // before validation runs.
        if (!mActivityHelper.isDuplicatedClick(view) && mActivityHelper.hasConnectivityOrShowWarningDialog()) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            if (this.isViewFieldsValid(true)) {
                resetPassword();
            }
        }
    }

    /**
     * Returns true only if the password passes the password rules and exactly matches the
     * confirmation. With for_toast_on false the check is silent, which onResume uses only to
     * decide the Next button state.
     */
    public boolean isViewFieldsValid(final boolean for_toast_on) {
        boolean result = true;

        // Checks stop at the first failure, so an invalid password is reported before a mismatch.
        if (((mEditPassword != null) && (!ValidationUtils.isPasswordValid(mEditPassword)))) {
            //invalid password
            if (for_toast_on) {
                ToastUtils.showText(this, R.string.toast_txt_error_invalid_password);
            }
            result = false;
        } else if ((mEditPassword != null) && (mEditConfirmPassword != null) &&
                   0 != mEditPassword.getText().toString().compareTo(mEditConfirmPassword.getText().toString())) {
            if (for_toast_on) {
                ToastUtils.showText(this, R.string.toast_txt_error_password_not_matched);
            }
            result = false;
        }

        mLogger.verbose(result);
        return result;
    }

    private void resetPassword() {
        mLogger.verbose();
        // The same plaintext is hashed with Whirlpool and with MD5, and both hashes form the auth
        // ticket. Only that ticket, not the typed text, is handed to the workflow.
        final String wpdPwd = Whirlpool.getWhirlpoolHash(mEditPassword.getText().toString());
        final String md5Pwd = Md5.getMd5Hash(mEditPassword.getText().toString());
        final String just_verifiedAuthTicket = AuthTicketUtils.getAuthTicketV2(wpdPwd, md5Pwd);

        // The reset id from the intent and the source service taken from the intent are passed
        // along with the ticket.
        final ResetPasswordForPhoneNumberWorkflow resetPasswordWorkflow = new ResetPasswordForPhoneNumberWorkflow(getApplicationContext(), mResetPasswordId, just_verifiedAuthTicket, ServiceNameUtils.getSourceService(getIntent()));

        new AsyncWorkflowTask.Builder<>(this, resetPasswordWorkflow)
                .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(this)
                .addModelExpHandler(this)
                .addUnexpectedExpHandler(new GeneralErrorHandler())
                .build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    @Override
    public boolean onResult(final Activity activity, final Void res) {
        mLogger.verbose();
        // Success finishes the activity given by the task with RESULT_OK and no data.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
        return true;
    }

    @Override
    public boolean onException(final Activity activity, final ModelException e) {
        mLogger.error(e);
        boolean isHandled = true;
        // Only an invalid reset id is handled here, by finishing with result code 54. Returning
        // false marks every other model exception as not handled by this activity.
        if (e instanceof ResetIdNotValidException) {
            setResult(54);
            finish();
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setSubContentView(R.layout.common_fragment_reset_password_for_phone_number);
        setTitleText(R.string.title_reset_password);

        hideFooter(false);
        // Must follow setSubContentView, because setupInputs looks up views in that layout.
        setupInputs();
    }

    private void setupInputs() {
        mLogger.debugS(getIntent());

        initUI();

        final Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // If the key is absent or there are no extras, mResetPasswordId stays null and is
            // passed to the workflow as null.
            if (bundle.containsKey("com.htc.cs.identity.DATA_INTENT")) {
                mResetPasswordId = bundle.getString("com.htc.cs.identity.DATA_INTENT");
            }
        }
    }

    private void initUI() {
        final RelativeLayout mPasswordLayout = (RelativeLayout) findViewById(R.id.phonenumberlayout);
        if (mPasswordLayout != null) {
            // Keeps the top padding and zeroes the left, right and bottom padding.
            mPasswordLayout.setPadding(0, mPasswordLayout.getPaddingTop(), 0, 0);
        } else {
            mLogger.debug("mPasswordLayout is null");
        }

        // One watcher serves both fields, so a change in either field re-runs the same empty-field
        // check.
        final CreateButtonEnabler btnNextEnabler = new CreateButtonEnabler();
        mEditPassword = (TextInputEditText) findViewById(R.id.input_password);
        mEditPassword.addTextChangedListener(btnNextEnabler);

        mEditConfirmPassword = (TextInputEditText) findViewById(R.id.input_confirm_password);
        mEditConfirmPassword.addTextChangedListener(btnNextEnabler);

        // Next starts disabled and is enabled by the watcher once both fields have text.
        setNextBtnEnabled(false);
    }

    private void checkNextButtonState() {
        final boolean isPasswordEmpty = ValidationUtils.isFieldEmpty(mEditPassword);
        final boolean isConfirmPasswordEmpty = ValidationUtils.isFieldEmpty(mEditConfirmPassword);
        // Enables Next only when both fields are non-empty. Password rules and matching are
        // checked only when Next is pressed.
        setNextBtnEnabled(!isPasswordEmpty && !isConfirmPasswordEmpty);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only ever enables the button. If the silent check fails, the state set by the watcher is
        // left as it is.
        if (this.isViewFieldsValid(false)) {
            setNextBtnEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // An OK result from any started activity is passed on unchanged to this activity's caller,
        // and this activity closes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    //----------------------------------------------------------------
    // Inner classes
    //----------------------------------------------------------------
    private class CreateButtonEnabler implements TextWatcher {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            // Every edit in either field updates the Next button.
            checkNextButtonState();
        }
    }
}
