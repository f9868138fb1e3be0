/*
 * Looks up the signed-in account's email and makes sure it is recorded as verified. The email is
 * the stored social account name, or the account name if that is missing. If the account already
 * shows the email as verified, the activity shows a toast, stores the status and closes. Otherwise
 * it runs an auto-verify workflow in the background. If that workflow returns false, a second
 * workflow checks the verification status, with handlers for success, changed credentials and
 * other errors. Missing account data is rethrown as IllegalStateException throughout.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.os.Bundle;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.emailverification.EmailNotificationCredentialsChangedHandler;
import com.htc.cs.identity.emailverification.EmailNotificationLoginSuccessedHandler;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workflow.AutoVerifyEmailWorkflow;
import com.htc.cs.identity.workflow.CheckEmailVerifiedWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;

public class EmailNotificationActivity extends TransparentStatusBarActivity {

    /**
     * Created in onCreate and reused by AutoVerifyHandler to store the verified status after
     * auto-verification succeeds.
     */
    private HtcAuthenticatorHelper mAccntHelepr;
    /**
     * Set in onCreate and read later by checkEmailVerificationStatus, which passes it to its
     * success handler.
     */
    private String mEmailAddress;
    /**
     * Taken from an intent extra that defaults to false; only the success handler of the status
     * check uses it.
     */
    private boolean mSkipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccntHelepr = new HtcAuthenticatorHelper(this);

        // Without an account there is no address to verify, so the else branch only logs and
        // finishes.
        if (mAccntHelepr.accountExists()) {
            try {
                mEmailAddress = mAccntHelepr.getUserDataHelper().getSocialAccountName();
            } catch (HtcAccountNotExistsException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } catch (MissingUserDataException e) {
                try {
                    mEmailAddress = mAccntHelepr.getName();
                } catch (HtcAccountNotExistsException e1) {
                    throw new IllegalStateException(e1.getMessage(), e1);
                }
            }

            mLogger.debugS("EmailAddress=", mEmailAddress);

            // Read here, before either workflow starts, because checkEmailVerificationStatus reads
            // the field rather than the intent.
            mSkipDialog = getIntent().getBooleanExtra("com.htc.cs.identity.SKIP_EMAIL_UNVERIFIED_DIALOG", false);

            boolean isVerified;
            UserDataHelper userDataHelper;
            try {
                userDataHelper = mAccntHelepr.getUserDataHelper();
            } catch (HtcAccountNotExistsException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }

            try {
                isVerified = userDataHelper.isEmailVerified();
            } catch (MissingUserDataException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }

            // Only an unverified address starts background work; a verified one is written back as
            // true, and the activity closes at once.
            if (!isVerified) {
                AutoVerifyEmailWorkflow workflow = new AutoVerifyEmailWorkflow(this, mEmailAddress, ServiceNameUtils.getSourceService(getIntent()));
                new AsyncWorkflowTask.Builder<Boolean>(this, workflow)
                    .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                    .addResultHandler(new AutoVerifyHandler())
                    .build().executeOnThreadPool();
            } else {
                ToastUtils.showText(this, R.string.toast_txt_email_verified);
                userDataHelper.setEmailVerificationStatus(true);
                finish();
            }
        } else {
            mLogger.error("No HTC Account exists.");
            finish();
        }
    }

    /**
     * Called only when auto-verification returns false. The three handlers cover a normal result,
     * a model exception and any unexpected exception, while a please-wait dialog shows during the
     * run.
     */
    private void checkEmailVerificationStatus() {
        CheckEmailVerifiedWorkflow workflow = new CheckEmailVerifiedWorkflow(this, ServiceNameUtils.getSourceService(getIntent()));
        EmailNotificationLoginSuccessedHandler resultHandler = new EmailNotificationLoginSuccessedHandler(mEmailAddress, mSkipDialog, true);
        EmailNotificationCredentialsChangedHandler modelExpHandler = new EmailNotificationCredentialsChangedHandler();
        GeneralErrorHandler multiErrorHandler = new GeneralErrorHandler(true);

        new AsyncWorkflowTask.Builder<>(this, workflow)
        .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
        .addResultHandler(resultHandler)
        .addModelExpHandler(modelExpHandler)
        .addUnexpectedExpHandler(multiErrorHandler)
        .build().executeOnThreadPool();
    }

    /**
     * Receives the auto-verify outcome. True stores the verified status and closes the activity;
     * false hands off to the full status check and leaves the activity open for it.
     */
    private class AutoVerifyHandler implements Workflow.ResultHandler<Boolean> {

        @Override
        public boolean onResult(Activity activity, Boolean result) {
            if (result) {
                ToastUtils.showText(EmailNotificationActivity.this, R.string.toast_txt_email_verified);
                try {
                    mAccntHelepr.getUserDataHelper().setEmailVerificationStatus(true);
                } catch (HtcAccountNotExistsException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                finally {
                    activity.finish();
                }
            } else {
                checkEmailVerificationStatus();
            }
            return true;
        }
    }
}
