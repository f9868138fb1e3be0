/*
 * Starts account creation from an activity and makes sure region data is available first.
 * triggerSignUp asks AddAccountActivityHelper whether sign-up may proceed and marks request 1 as
 * working. If regions are already initialized it opens CreateAccountActivity at once. Otherwise it
 * runs GetRegionsWorkflow on a thread pool behind a progress dialog. A non-empty region result
 * opens the activity, and an unexpected failure clears the working mark before the default failure
 * handling runs.
 */
package com.htc.cs.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.activity.CreateAccountActivity;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.workflow.GetRegionsWorkflow;
import com.htc.cs.identity.workflowhandler.GetRegionsFailHandler;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.List;

public class TriggerSignUpHelper {

    private Activity mActivity;
    private AddAccountActivityHelper mActivityHelper;

    public TriggerSignUpHelper(Activity activity, AddAccountActivityHelper activityHelper) {
        mActivity = activity;
        mActivityHelper = activityHelper;
    }

    public void triggerSignUp(String prefillEmail) {
        // Request code 1 is used for this check, the working mark, startActivityForResult and the
        // failure cleanup, so all four must stay in step.
        if (!mActivityHelper.canSignInAndAddAccountOrShowWarning(1)) {
            return;
        }

        mActivityHelper.addWorkingRequest(1);

        RegionsHelper helper = RegionsHelper.get(mActivity);
        boolean fetchRegion = !helper.hasRegionsInitialized();

        // With regions already initialized, the fetch and the progress dialog are skipped
        // entirely.
        if (!fetchRegion) {
            onSignUpAccount(prefillEmail);
            return;
        }

        AsyncWorkflowTask<List<IdentityRegion>> getRegionsTask = new AsyncWorkflowTask.Builder<List<IdentityRegion>>(
                mActivity,
                new GetRegionsWorkflow(mActivity)
                )
                .setProgressDialog(HtcProgressDialog.newInstance(mActivity, mActivity.getString(R.string.dialog_msg_please_wait)))
                .addUnexpectedExpHandler(new SignUpGetRegionsFailHandler())
                .addResultHandler(new SignUpAccountHandler(prefillEmail))
                .build();
        getRegionsTask.executeOnThreadPool();
    }

    /**
     * The current intent's extras are copied first, so an empty prefillEmail leaves any forwarded
     * EMAIL_ADDRESS extra in place, while a non-empty one replaces it.
     */
    private void onSignUpAccount(String prefillEmail) {
        Intent in = new Intent(mActivity, CreateAccountActivity.class);
        Bundle args = mActivity.getIntent().getExtras();
        if (args != null) {
            in.putExtras(args);
        }
        if (!TextUtils.isEmpty(prefillEmail)) {
            in.putExtra("com.htc.cs.identity.EMAIL_ADDRESS", prefillEmail);
        }
        mActivity.startActivityForResult(in, 1);
    }

    private class SignUpAccountHandler implements Workflow.ResultHandler<List<IdentityRegion>> {

        private String mPrefillEmail;

        public SignUpAccountHandler(String prefillEmail) {
            mPrefillEmail = prefillEmail;
        }

        /**
         * Starts the sign-up activity and returns true only for a non-null, non-empty region list;
         * otherwise it returns false without starting anything.
         */
        @Override
        public boolean onResult(Activity activity, List<IdentityRegion> result) {
            if (result != null && !result.isEmpty()) {
                onSignUpAccount(mPrefillEmail);
                return true;
            }
            return false;
        }
    }

    private class SignUpGetRegionsFailHandler extends GetRegionsFailHandler {

        /**
         * Clears the working mark for request 1, because sign-up never started, then defers to
         * GetRegionsFailHandler.
         */
        @Override
        public boolean onException(Activity activity, UnexpectedException exception) {
            mActivityHelper.removeWorkingRequest(1);
            return super.onException(activity, exception);
        }
    }
}
