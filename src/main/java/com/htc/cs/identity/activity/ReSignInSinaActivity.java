/*
 * Re-authenticates an existing virtual account through Sina Weibo. onCreate checks that the
 * launching package is allowed, shows a wait dialog and, if an account exists, starts the Sina
 * sign-in through SinaSessionHelper. Activity results are handed to that helper, which was given
 * this activity as its success listener. On success the uid and token are kept in fields and a
 * screen-name lookup runs. Its result handler then calls cacheSinaAccount, which runs the
 * re-sign-in workflow with those stored values.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.R;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.sinaweibo.SimpleSinaWeiboAuthCallbacks;
import com.htc.cs.identity.sinaweibo.SinaSessionHelper;
import com.htc.cs.identity.virtualaccount.VirtualAccountAuthenticatorHelper;
import com.htc.cs.identity.workflow.GetScreenNameWorkflow;
import com.htc.cs.identity.workflow.ReSignInSinaWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.ReSignInSocialSuccessHandler;
import com.htc.cs.identity.workflowhandler.ReSignInWithSocialAccountErrorHandler;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;

public class ReSignInSinaActivity extends AccountAuthenticatorActivity implements
        SimpleSinaWeiboAuthCallbacks.OnSinaWeiboSignInSuccessListener {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    /**
     * Created only after the permission check passes, so it stays null for a denied caller;
     * onResume and onPause test for null for that reason.
     */
    private Dialog mProgressDialog;

    private SinaSessionHelper mSinaSessionHelper;

    /**
     * Set in onSinaWeiboSignInSuccess before the screen-name lookup starts. The lookup's fallback
     * and cacheSinaAccount read them later, so that order must hold.
     */
    private String mWeiboUid;
    private String mWeiboToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle b = intent.getBundleExtra(
                "com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        String licensedPackage = "";

        // A caller that used startActivityForResult is identified by getCallingPackage; otherwise
        // the androidPackageName entry of the ADD_ACCOUNT_OPTIONS bundle names the package
        // checked.
        if (!TextUtils.isEmpty(getCallingPackage())) {
            licensedPackage = getCallingPackage();
        } else {
            licensedPackage = IdentityAuthenticatorHelper.getStringFromBundle(b,
                    "androidPackageName");
        }
        // A denied caller finishes before the dialog and session helper exist, so
        // mSinaSessionHelper is null on that path.
        if (!PermissionCheckUtils.allowToLaunchIntent(this, licensedPackage)) {
            mLogger.warning("Permission denied. Finish Activity right now.");
            finish();
        } else {
            mProgressDialog = HtcProgressDialog.newInstance(this,
                    getString(R.string.dialog_msg_please_wait));
            mProgressDialog.show();
            VirtualAccountAuthenticatorHelper accountHelper = new VirtualAccountAuthenticatorHelper(this);
            // The activity is passed both as context and as the sign-in listener, together with
            // the saved state, so the helper can call back onSinaWeiboSignInSuccess.
            mSinaSessionHelper = new SinaSessionHelper(this, this, savedInstanceState);

            // Re-sign-in needs a virtual account already on the device; without one the activity
            // finishes and Sina sign-in is never started.
            if (!accountHelper.accountExists()) {
                mLogger.error("No account exists.");
                finish();
            } else {
                mSinaSessionHelper.signInSina();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows again the dialog that onPause dismissed, so it is visible whenever the activity is
        // in front.
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the session helper, which matches it against the sign-in it
        // started.
        mSinaSessionHelper.authorizeCallBack(requestCode, resultCode, data);
    }

    @Override
    public void onSinaWeiboSignInSuccess(String accountUid, String token) {
        mWeiboUid = accountUid;
        mWeiboToken = token;
        getSinaWeiboScreenName(accountUid, token);
    }

    /**
     * Runs on the thread pool. Unexpected exceptions go to GeneralErrorHandler and the result goes
     * to GetScreenNameResultHandler, which chains into cacheSinaAccount.
     */
    private void getSinaWeiboScreenName(String accountUid, String token) {
        GetScreenNameWorkflow workflow = new GetScreenNameWorkflow(this, token, accountUid);
        new AsyncWorkflowTask.Builder<String>(this, workflow)
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .addResultHandler(new GetScreenNameResultHandler()).build().executeOnThreadPool();
    }

    /**
     * Combines the screen name with the uid and token stored on sign-in success, plus the source
     * service read from the launching intent.
     */
    private void cacheSinaAccount(String screenName) {
        ReSignInSinaWorkflow workflow = new ReSignInSinaWorkflow(this, screenName, mWeiboUid, mWeiboToken,
                ServiceNameUtils.getSourceService(this.getIntent()));
        ReSignInSocialSuccessHandler resultHandler = new ReSignInSocialSuccessHandler(this, screenName, mWeiboUid);
        GeneralErrorHandler generalErrorHandler = new GeneralErrorHandler(true);
        ReSignInWithSocialAccountErrorHandler errorHandler = new ReSignInWithSocialAccountErrorHandler(
                this);
        // Runs on IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR rather than the thread pool.
        // The social error handler takes both model and unexpected exceptions and is registered
        // ahead of the general handler.
        new AsyncWorkflowTask.Builder<>(this, workflow)
                .addResultHandler(resultHandler)
                .addModelExpHandler(errorHandler)
                .addUnexpectedExpHandler(errorHandler)
                .addUnexpectedExpHandler(generalErrorHandler).build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    private class GetScreenNameResultHandler implements Workflow.ResultHandler<String> {
        private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

        @Override
        public boolean onResult(Activity activity, String result) {
            mLogger.debugS(result);
            // An empty or null screen name falls back to the uid, so a result of "" caches the
            // account under mWeiboUid.
            String screenName = TextUtils.isEmpty(result) ? mWeiboUid : result;

            cacheSinaAccount(screenName);
            return true;
        }
    }
}
