/*
 * Turns the sign-up text of a wizard screen into a link that starts account creation. set installs
 * a span on the text. A click on it, or performClick, asks the activity helper whether adding an
 * account is allowed and marks request 1 as working. It then either opens CreateAccountActivity at
 * once or first loads regions in a background workflow with a progress dialog. The opened activity
 * receives the screen's intent extras plus any typed email, and its result returns to the activity
 * under request code 1.
 */
package com.htc.cs.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.htc.cs.identity.activity.CreateAccountActivity;
import com.htc.cs.identity.activity.WizardActivity;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.widget.LinkableTextView;
import com.htc.cs.identity.workflow.GetRegionsWorkflow;
import com.htc.cs.identity.workflowhandler.GetRegionsFailHandler;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.List;

/**
 * Helper class to manage sign-up text in setup mode.
 */
public class SetupSignUpTextHelper {

    private WizardActivity mActivity;
    private LinkableTextView mTxtSignUp;

    private AddAccountActivityHelper mActivityHelper;
    private AutoCompleteTextView mEditEmailPrefill;

    /**
     * Created in the constructor and never reset, so the click methods below always reach it.
     */
    private SignUpClickableSpan mClickableSpan = null;

    public SetupSignUpTextHelper(WizardActivity activity, LinkableTextView txtSignUpAccount, AutoCompleteTextView editEmailPrefill) {
        if (activity == null) {
            throw new IllegalArgumentException("'activity' is null");
        }
        if (txtSignUpAccount == null) {
            throw new IllegalArgumentException("'txtSignUpAccount' is null");
        }

        mActivity = activity;
        mTxtSignUp = txtSignUpAccount;
        // May be null; onSignUpAccount then skips the email prefill.
        mEditEmailPrefill = editEmailPrefill;
        mActivityHelper = activity.getActivityHelper();

        mClickableSpan = new SignUpClickableSpan();
    }

    public void set() {
        // The link text comes from the same string resource as the full text.
        mTxtSignUp.setLinkableText(R.string.txt_dont_have_account_link, new LinkableTextView.LinkText[] {
                new LinkableTextView.LinkText(mActivity.getString(R.string.txt_dont_have_account_link), mClickableSpan)
        });
    }

    public void setClickableSignUpText(boolean value) {
        if(mClickableSpan != null) {
            mClickableSpan.setClickable(value);
        }
    }

    public void performClick(View v) {
        if(mClickableSpan != null) {
            mClickableSpan.onClick(v);
        }
    }

    class SignUpClickableSpan extends ClickableSpan {

        private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

        /**
         * When false, clicks are logged and ignored; toggled through setClickableSignUpText.
         */
        private boolean isClickable = true;

        @Override
        public void updateDrawState(TextPaint ds) {
            // Keeps the link colour but drops the default underline.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }

        public void setClickable(boolean value) {
            isClickable = value;
        }

        @Override
        public void onClick(View widget) {
            mLogger.verbose("SignUpClickableSpan: ", widget);

            if(!isClickable) {
                mLogger.debug("Cannot be clicked, return!");
                return;
            }

            // request code 1: create account
            if(mActivityHelper.canSignInAndAddAccountOrShowWarning(1)) {
                // Marked working before any region load; the failure handler removes it again.
                mActivityHelper.addWorkingRequest(1);

                // With regions already loaded, the workflow is skipped and the form opens
                // directly.
                if(RegionsHelper.get(mActivity).hasRegionsInitialized()) {
                    onSignUpAccount();
                } else {
                    AsyncWorkflowTask<List<IdentityRegion>> getRegionsTask =
                            new AsyncWorkflowTask.Builder<List<IdentityRegion>>(mActivity,
                                    new GetRegionsWorkflow(mActivity))
                                    .setProgressDialog(HtcProgressDialog.newInstance(mActivity,
                                            mActivity.getString(R.string.dialog_msg_please_wait)))
                                    .addUnexpectedExpHandler(new SignUpGetRegionsFailHandler())
                                    .addResultHandler(new SignUpAccountHandler())
                                    .build();
                    // Runs on a thread pool; the handlers registered above receive the region list
                    // or the failure.
                    getRegionsTask.executeOnThreadPool();
                }
            }
        }

        private void onSignUpAccount() {

            Intent intent = new Intent(mActivity, CreateAccountActivity.class);

            //Forward Bundle extra if exists
            Bundle ex = mActivity.getIntent().getExtras();
            if(ex != null){
                // Extras from the wizard's intent are copied first, so the email extra put below
                // overrides any entry with the same key.
                intent.putExtras(ex);
            }

            // If current view has email input, try to add to intent extra.
            if(mEditEmailPrefill != null) {
                String input = mEditEmailPrefill.getText().toString();
                // Empty input is not forwarded.
                if(!TextUtils.isEmpty(input)) {
                    intent.putExtra("com.htc.cs.identity.EMAIL_ADDRESS", input);
                }
            }

            // Request code 1 matches the working request registered in onClick.
            mActivity.startActivityForResult(intent, 1);
        }

        private class SignUpGetRegionsFailHandler extends GetRegionsFailHandler {
            @Override
            public boolean onException(Activity activity, UnexpectedException exception) {
                // Clears the working request set in onClick before the standard failure handling.
                mActivityHelper.removeWorkingRequest(1);
                return super.onException(activity, exception);
            }
        }

        private class SignUpAccountHandler implements Workflow.ResultHandler<List<IdentityRegion>> {

            @Override
            public boolean onResult(Activity activity, List<IdentityRegion> regions) {
                boolean result = false;
                // A null or empty list returns false without opening the form.
                if(regions != null && !regions.isEmpty()) {
                    result = true;
                    onSignUpAccount();
                }
                return result;
            }
        }
    }
}
