/*
 * Re-signs a user into an existing account with a Sina Weibo login. onCreate checks the caller and
 * requires that an account already exists before SinaSessionHelper starts the Weibo authorization.
 * When the authorization succeeds, a screen-name lookup and a virtual-account sign-in run as
 * separate workflows. Each of their result handlers checks whether the other value has arrived, so
 * the re-sign-in workflow starts once both mScreenName and mVirtualAccountToken are set. If a
 * signup confirmation is needed, signupConfirmCallback opens the confirm screen under request code
 * 1. onActivityResult returns that screen's OK result as the authenticator result.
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
import com.htc.cs.identity.restservice.VirtualAccountResource;
import com.htc.cs.identity.sinaweibo.SimpleSinaWeiboAuthCallbacks;
import com.htc.cs.identity.sinaweibo.SinaSessionHelper;
import com.htc.cs.identity.virtualaccount.VirtualAccountAuthenticatorHelper;
import com.htc.cs.identity.virtualaccount.VirtualAccountToken;
import com.htc.cs.identity.workflow.GetScreenNameWorkflow;
import com.htc.cs.identity.workflow.ReSignInWithSinaWorkflow;
import com.htc.cs.identity.workflow.SignInVirtualAccountWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.ReSignInNeedSignupConfirmHandler;
import com.htc.cs.identity.workflowhandler.ReSignInSuccessHandler;
import com.htc.cs.identity.workflowhandler.ReSignInWithSocialAccountErrorHandler;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;

public class ReSignInWithSinaActivity extends AccountAuthenticatorActivity
        implements SimpleSinaWeiboAuthCallbacks.OnSinaWeiboSignInSuccessListener,
        ReSignInNeedSignupConfirmHandler.ConfirmListener {
    /**
     * Created in the constructor so that it can already be used for the permission warnings in
     * onCreate.
     */
    private HtcLogger mLogger;
    /**
     * Built in onCreate with the saved state; every onActivityResult call is forwarded to it.
     */
    private SinaSessionHelper mSinaSessionHelper;
    /**
     * Null until the virtual-account sign-in returns; it is one of the two values the re-sign-in
     * waits for.
     */
    private VirtualAccountToken mVirtualAccountToken;
    private String mWeiboUid;
    private String mWeiboToken;
    /**
     * Null until GetScreenNameResultHandler runs; it is the other value the re-sign-in waits for.
     */
    private String mScreenName;
    private Dialog mProgressDialog;
    /**
     * Read from the add-account options in onCreate and passed unchanged to the re-sign-in
     * workflow.
     */
    private String mAppId, mAppClientId, mAppScopes;

    public ReSignInWithSinaActivity() {
        mLogger = new IdentityLoggerFactory(this).create();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Bundle addAccountOptions = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        // getCallingPackage is only non-empty when the activity was started for a result, so
        // otherwise the package named in the options bundle is used.
        String callingPackageName = (!TextUtils.isEmpty(getCallingPackage())) ? getCallingPackage() :
                IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "androidPackageName");
        if (!PermissionCheckUtils.allowToLaunchIntent(this, callingPackageName)) {
            mLogger.warning("Permission denied. Finish Activity right now.");
            finish();
            return;
        }

        // Retrieve the app id used for "add" workflow
        mAppId = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "integratedAppId");
        mAppClientId = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "integratedAppClientId");
        mAppScopes = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "integratedAppScope");
        mLogger.debug(mAppId, ", ", mAppClientId);
        // The app id claimed in the options must match the caller's package; any mismatch ends the
        // activity before any sign-in starts.
        if (!callingPackageName.equals(mAppId)) {
            mLogger.error("This request might be an impersonation. Finish Activity right now.");
            finish();
            return;
        }

        // Kept in a field so that onResume and onPause can show and hide the same dialog.
        mProgressDialog = HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait));
        mProgressDialog.show();

        VirtualAccountAuthenticatorHelper helper = new VirtualAccountAuthenticatorHelper(this);
        mSinaSessionHelper = new SinaSessionHelper(this, this, icicle);

        // A re-sign-in needs an existing account; without one the activity ends and Weibo
        // authorization never starts.
        if (!helper.accountExists()) {
            mLogger.error("No account exists.");
            finish();

        } else {
            mSinaSessionHelper.signInSina();
        }


    }

    protected void onResume() {
        super.onResume();
        // onPause dismisses the dialog, so it is shown again here; it stays null when onCreate
        // returned early.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the session helper first, so the Weibo authorization can finish
        // whatever the request code.
        mSinaSessionHelper.authorizeCallBack(requestCode, resultCode, intent);

        // Request code 1 is the confirm screen started by signupConfirmCallback; its extras become
        // the account authenticator result.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setAccountAuthenticatorResult(intent.getExtras());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        // A cancelled result from any request, including the Weibo authorization, ends the
        // activity.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }


    @Override
    public void onSinaWeiboSignInSuccess(String uid, String accessToken) {
        // Both values are stored before the two asynchronous calls start, because the re-sign-in
        // workflow and signupConfirmCallback read them later.
        mWeiboUid = uid;
        mWeiboToken = accessToken;
        getSinaWeiboScreenName(uid, accessToken);
        signInVirtualAccount(accessToken);
    }


    private void getSinaWeiboScreenName(String weiboUid, String weiboAccessToken) {
        // Fetches the Weibo screen name on the thread pool; only unexpected exceptions get a
        // handler here.
        AsyncWorkflowTask<String> getScreenNameWorkflow = new AsyncWorkflowTask.Builder<String>(
                this,
                new GetScreenNameWorkflow(
                        this,
                        weiboAccessToken,
                        weiboUid))
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .addResultHandler(new GetScreenNameResultHandler()).build();
        getScreenNameWorkflow.executeOnThreadPool();
    }

    private class GetScreenNameResultHandler implements Workflow.ResultHandler<String> {
        private HtcLogger mmLogger = new IdentityLoggerFactory(this).create();

        @Override
        public boolean onResult(Activity activity, String result) {
            mmLogger.debugS(result);
            // An empty or null screen name falls back to the Weibo uid; for example, a result of
            // "" gives the uid "12345". The re-sign-in starts here only if the virtual sign-in
            // finished first.
            mScreenName = (TextUtils.isEmpty(result)) ? mWeiboUid : result;
            if (mVirtualAccountToken != null) {
                resignInWithVirtualAccount(mScreenName, mVirtualAccountToken.getUid(), mVirtualAccountToken.getAccessToken());
            }
            return true;
        }
    }


    private void signInVirtualAccount(String weiboAccessToken) {
        // Exchanges the Weibo access token for a virtual-account token as an ADD_ACCOUNT request
        // of the SINA type.
        AsyncWorkflowTask<VirtualAccountToken> signInVirtualAccountWorkflow = new AsyncWorkflowTask.Builder<VirtualAccountToken>(
                this,
                new SignInVirtualAccountWorkflow(
                        this,
                        weiboAccessToken,
                        VirtualAccountResource.RequestType.ADD_ACCOUNT,
                        VirtualAccountResource.AccountType.SINA,
                        ServiceNameUtils.getSourceService(getIntent())))
                .addResultHandler(new SignInVirtualAccountResultHandler())
                .addModelExpHandler(new ReSignInWithSocialAccountErrorHandler(this))
                .addUnexpectedExpHandler(new GeneralErrorHandler(true)).build();
        signInVirtualAccountWorkflow.executeOnThreadPool();
    }

    /**
     * Stores the virtual-account token and starts the re-sign-in if the screen name has already
     * arrived.
     */
    private class SignInVirtualAccountResultHandler implements Workflow.ResultHandler<VirtualAccountToken> {
        private HtcLogger mmLogger = new IdentityLoggerFactory(this).create();

        @Override
        public boolean onResult(Activity activity, VirtualAccountToken result) {
            mmLogger.verbose();
            mVirtualAccountToken = result;
            if (mScreenName != null) {
                resignInWithVirtualAccount(mScreenName, result.getUid(), result.getAccessToken());
            }
            return true;
        }
    }

    private void resignInWithVirtualAccount(String accountName, String virtualAccountUid, String virtualAccountToken) {
        // One error-handler instance serves both model and unexpected exceptions. The
        // signup-confirm handler is added ahead of it, and the workflow runs on the sign-in
        // executor instead of the thread pool.
        ReSignInWithSocialAccountErrorHandler errHandler = new ReSignInWithSocialAccountErrorHandler(this);
        new AsyncWorkflowTask.Builder<>(
                this,
                new ReSignInWithSinaWorkflow(this,
                        virtualAccountUid,
                        virtualAccountToken,
                        accountName,
                        mWeiboUid,
                        mWeiboToken,
                        mAppClientId, mAppId, mAppScopes,
                        ServiceNameUtils.getSourceService(getIntent())))
                .addResultHandler(new ReSignInSuccessHandler(this))
                .addModelExpHandler(new ReSignInNeedSignupConfirmHandler(this))
                .addModelExpHandler(errHandler)
                .addUnexpectedExpHandler(errHandler)
                .addUnexpectedExpHandler(new GeneralErrorHandler(true)).build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    @Override
    public void signupConfirmCallback(Intent intent) {
        mLogger.verbose();

        // Copies the original extras so the confirm screen gets the same add-account options. The
        // authenticator response is removed so that the answer comes from this activity's
        // onActivityResult.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.removeExtra("accountAuthenticatorResponse");

        // Carries everything the confirm screen needs to finish the signup; accountType
        // "signInSina" marks the provider.
        Bundle accountDataBundle = new Bundle();
        accountDataBundle.putString("accountName", mScreenName);
        accountDataBundle.putString("accountSocialToken", mWeiboToken);
        accountDataBundle.putString("accountSocialUid", mWeiboUid);
        accountDataBundle.putString("accountVirtualToken", mVirtualAccountToken.getAccessToken());
        accountDataBundle.putString("accountVirtualUid", mVirtualAccountToken.getUid());
        accountDataBundle.putString("accountType", "signInSina");

        intent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", accountDataBundle);

        // Request code 1 matches the branch in onActivityResult that returns the confirmed
        // account.
        startActivityForResult(intent, 1);
    }
}
