/*
 * Signs the user in to an HTC account through Sina Weibo. A session helper runs the Weibo login.
 * On success, two workflows start side by side: one fetches the Weibo screen name, and one fetches
 * a virtual account token using the Weibo token. Each result handler stores its value and checks
 * for the other, so the final Sina sign-in workflow starts once both the screen name and the token
 * are present. If sign-up confirmation is needed, a confirm activity is started with request code
 * 1, and an OK result from it is returned to the caller.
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
import com.htc.cs.identity.R;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.restservice.VirtualAccountResource;
import com.htc.cs.identity.sinaweibo.SimpleSinaWeiboAuthCallbacks;
import com.htc.cs.identity.sinaweibo.SinaSessionHelper;
import com.htc.cs.identity.virtualaccount.VirtualAccountToken;
import com.htc.cs.identity.workflow.CheckDataConsentsWrapperWorkflow;
import com.htc.cs.identity.workflow.GetScreenNameWorkflow;
import com.htc.cs.identity.workflow.SignInVirtualAccountWorkflow;
import com.htc.cs.identity.workflow.SignInWithSinaWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.NeedSignupConfirmHandler;
import com.htc.cs.identity.workflowhandler.SignInSuccessHandler;
import com.htc.cs.identity.workflowhandler.SignInWithSocialAccountErrorHandler;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;

public class SignInWithSinaActivity extends WizardActivity implements SimpleSinaWeiboAuthCallbacks.OnSinaWeiboSignInSuccessListener, NeedSignupConfirmHandler.ConfirmListener {

    /**
     * Receives every activity result, so the Weibo authorization started through it can complete.
     */
    private SinaSessionHelper       mSinaSessionHelper;
    /**
     * Filled by onSinaWeiboSignInSuccess and GetScreenNameResultHandler. mScreenName stays null
     * until the screen name lookup returns, which tells the virtual account handler to wait.
     */
    private String                  mWeiboToken, mWeiboUid, mScreenName;
    /**
     * Null until the virtual account workflow returns. signupConfirmCallback reads it directly,
     * which holds because the confirmation path only starts from the sign-in workflow launched
     * after this is set.
     */
    private VirtualAccountToken     mVirtualAccountToken;

    /** Workflow progress dialog */
    private Dialog                  mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Layout */
        setTitleText(R.string.label_htc_account);
        hideFooter(true);

        /* Progress Dialog */
        mProgressDialog = HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait));
        mProgressDialog.show();

        // The helper gets this activity as its success listener along with the saved state.
        // signInSina starts the Weibo login, and this activity implements the listener used to
        // report success.
        mSinaSessionHelper = new SinaSessionHelper(this, this, savedInstanceState);
        mSinaSessionHelper.signInSina();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mProgressDialog != null) {
          // Shows the dialog again on return to the front, because onPause dismisses it whenever
          // the activity leaves the screen.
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
        // Every result is offered to the session helper first, whatever its request code, before
        // the checks below.
        mSinaSessionHelper.authorizeCallBack(requestCode, resultCode, data);

        /* 1: confirm account request */
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request code 1 is the confirm account activity. Its OK result and data go back to
            // this activity's caller.
            setResult(RESULT_OK, data);
            finish();
        }

        // Checked separately from the branch above, so a cancel from any request ends the
        // activity.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    // ====================================================
    // Sina Weibo Sign In Callbacks
    // ====================================================
    @Override
    public void onSinaWeiboSignInSuccess(String uid, String accessToken) {
        // Stored before either workflow starts, because whichever result handler runs second reads
        // them to build the sign-in call.
        mWeiboUid = uid;
        mWeiboToken = accessToken;

        /* Get Sina weibo screen name */
        getSinaWeiboScreenName(mWeiboUid, mWeiboToken);

        /* Get virtual account uid and access-token */
        signInVirtualAccount(mWeiboToken);
    }

    private void getSinaWeiboScreenName(String weiboUid, String weiboToken) {
        // Only an unexpected-exception handler is attached. A model exception from this lookup
        // therefore reaches none of the handlers given here.
        new AsyncWorkflowTask.Builder<>(this,
                new GetScreenNameWorkflow(this, weiboToken, weiboUid))
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .addResultHandler(new GetScreenNameResultHandler())
                .build().executeOnThreadPool();
    }

    private class GetScreenNameResultHandler implements Workflow.ResultHandler<String> {
        private HtcLogger mmLogger = new IdentityLoggerFactory(this).create();

        @Override
        public boolean onResult(Activity owner, String result) {
            mmLogger.debugS(result);

            // A null or empty screen name falls back to the Weibo uid. For example, uid 98765 with
            // no screen name signs in as 98765.
            mScreenName = TextUtils.isEmpty(result) ? mWeiboUid : result;

            // If the virtual account token is still null, SignInVirtualAccountResultHandler starts
            // the sign-in once it arrives.
            if (mVirtualAccountToken != null) {
                signInWithVirtualAccount(mScreenName, mVirtualAccountToken.getUid(), mVirtualAccountToken.getAccessToken(),
                        mWeiboUid, mWeiboToken);
            }
            return true;
        }
    }

    // ====================================================
    // Sign in with Virtual Account/Sina Weibo
    // ====================================================
    private void signInVirtualAccount(String accessToken) {
        // Asks on the thread pool for a SINA-typed virtual account using the Weibo token. Model
        // errors go to SignInWithSocialAccountErrorHandler, and anything else goes to
        // GeneralErrorHandler.
        new AsyncWorkflowTask.Builder<>(this,
                new SignInVirtualAccountWorkflow(this, accessToken, VirtualAccountResource.RequestType.ADD_ACCOUNT, VirtualAccountResource.AccountType.SINA, ServiceNameUtils.getSourceService(getIntent())))
                .addResultHandler(new SignInVirtualAccountResultHandler())
                .addModelExpHandler(new SignInWithSocialAccountErrorHandler())
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .build().executeOnThreadPool();
    }

    /**
     * Stores the token and starts the final sign-in only if the screen name is already set;
     * otherwise GetScreenNameResultHandler starts it.
     */
    private class SignInVirtualAccountResultHandler implements Workflow.ResultHandler<VirtualAccountToken> {
        private HtcLogger mmLogger = new IdentityLoggerFactory(this).create();

        @Override
        public boolean onResult(Activity owner, VirtualAccountToken result) {
            mmLogger.verbose();

            mVirtualAccountToken = result;

            if (mScreenName != null) {
                signInWithVirtualAccount(mScreenName, result.getUid(), result.getAccessToken(), mWeiboUid, mWeiboToken);
            }

            return true;
        }
    }


    /**
     * App id, client id and scope come from the caller's add account options. The Sina workflow is
     * wrapped in CheckDataConsentsWrapperWorkflow and runs on SIGN_IN_WORKFLOW_EXECUTOR instead of
     * the thread pool.
     */
    private void signInWithVirtualAccount(String userName, String virtualAccountUid, String virtualAccessToken, String weiboUid, String weiboAccessToken) {

        Bundle options = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");

        String appId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppId");
        String appClientId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppClientId");
        String appRequestedScope = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppScope");

        String sourceService = ServiceNameUtils.getSourceService(getIntent());

        // NeedSignupConfirmHandler is given this activity as its ConfirmListener, which is how
        // signupConfirmCallback is reached.
        new AsyncWorkflowTask.Builder<>(this,
                new CheckDataConsentsWrapperWorkflow(this, sourceService,
                        new SignInWithSinaWorkflow(this, mActivityHelper.isOneTimeAccount(), virtualAccountUid, userName, virtualAccessToken, weiboUid, weiboAccessToken, appClientId, appId, appRequestedScope, sourceService)))
                .addModelExpHandler(new NeedSignupConfirmHandler(this))
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .addResultHandler(new SignInSuccessHandler())
                .build().executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    @Override
    public void signupConfirmCallback(Intent confirmIntent) {
        mLogger.verbose();

        // With no confirm intent the flow cannot continue, so the activity ends without setting a
        // result.
        if (confirmIntent == null) {
            mLogger.warning("Confirm activity intent not available.");
            finish();
        } else {
            /* Set up activity input extra */
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Copied before the CONFIRM_ACCOUNT extra is added, so that bundle takes
                // precedence over any incoming extra with the same key.
                confirmIntent.putExtras(extras);
            }

            /* Set up confirm account input extra */
            Bundle confirmInputBundle = new Bundle();
            // The confirm activity receives the Weibo and virtual account credentials, together
            // with the signInSina type tag.
            confirmInputBundle.putString("accountName", mScreenName);
            confirmInputBundle.putString("accountSocialToken", mWeiboToken);
            confirmInputBundle.putString("accountSocialUid", mWeiboUid);
            confirmInputBundle.putString("accountVirtualToken", mVirtualAccountToken.getAccessToken());
            confirmInputBundle.putString("accountVirtualUid", mVirtualAccountToken.getUid());
            confirmInputBundle.putString("accountType", "signInSina");

            /* Add confirm account intent extra and start activity */
            confirmIntent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", confirmInputBundle);
            // Request code 1 sends the confirm result to onActivityResult, where an OK result is
            // returned to the caller.
            startActivityForResult(confirmIntent, 1);
        }
    }

}
