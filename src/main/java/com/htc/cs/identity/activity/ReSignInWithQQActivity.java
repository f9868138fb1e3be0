/*
 * Re-signs a user into an existing account with a QQ login. onCreate first checks the caller and
 * shows a wait dialog, then starts the Tencent login. When the login succeeds, a nickname lookup
 * and a virtual-account sign-in are started together. Each of their completion paths checks
 * whether the other value has arrived yet, so the re-sign-in workflow starts once both mNickName
 * and mVirtualAccountToken are set. If the server needs a signup confirmation,
 * signupConfirmCallback opens the confirm screen under request code 1. onActivityResult then
 * returns that screen's OK result as the authenticator result.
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
import com.htc.cs.identity.qq.GetQQNickNameCallbacks;
import com.htc.cs.identity.qq.QQUtils;
import com.htc.cs.identity.qq.SimpleQQAuthCallbacks;
import com.htc.cs.identity.restservice.VirtualAccountResource;
import com.htc.cs.identity.virtualaccount.VirtualAccountToken;
import com.htc.cs.identity.workflow.ReSignInWithQQWorkflow;
import com.htc.cs.identity.workflow.SignInVirtualAccountWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.ReSignInNeedSignupConfirmHandler;
import com.htc.cs.identity.workflowhandler.ReSignInSuccessHandler;
import com.htc.cs.identity.workflowhandler.ReSignInWithSocialAccountErrorHandler;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class ReSignInWithQQActivity extends AccountAuthenticatorActivity implements
        GetQQNickNameCallbacks.OnGetQQNickNameSuccessListener, SimpleQQAuthCallbacks.OnQQSignInSuccessListener,
        ReSignInNeedSignupConfirmHandler.ConfirmListener {
    /**
     * Created in onCreate; its session token also feeds the nickname lookup in onQQSignInSuccess.
     */
    private Tencent mTencent;
    /**
     * Kept in a field because the same listener must be passed to Tencent.onActivityResultData so
     * that the login result reaches onQQSignInSuccess.
     */
    private IUiListener mLoginListener;
    /**
     * Null until the virtual-account sign-in returns; it is one of the two values the re-sign-in
     * waits for, and signupConfirmCallback reads it.
     */
    private VirtualAccountToken mVirtualAccountToken;
    private String mQQUid;
    private String mQQToken;
    /**
     * Null until the nickname callback runs; it is the other value the re-sign-in waits for.
     */
    private String mNickName;
    /**
     * Read from the add-account options in onCreate and passed unchanged to the re-sign-in
     * workflow.
     */
    private String mAppId, mAppClientId, mAppScopes;
    private Dialog mProgressDialog;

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
        // The app id claimed in the options must equal the caller's package; for example, a caller
        // "com.example.app" sending integratedAppId "com.example.other" is refused here.
        if (!callingPackageName.equals(mAppId)) {
            mLogger.error("This request might be an impersonation. Finish Activity right now.");
            finish();
            return;
        }

        // Kept in a field so that onResume and onPause can show and hide the same dialog.
        mProgressDialog = HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait));
        mProgressDialog.show();

        mTencent = Tencent.createInstance(QQUtils.getAppId(this), this.getApplicationContext());
        mLoginListener = new SimpleQQAuthCallbacks(this, this);
        mLogger.debugS("Is Tencent session valid: ", mTencent.isSessionValid());
        mTencent.login(this, "all", mLoginListener);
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

        // Request code of the Tencent login activity
        if (requestCode == 11101) {
            // Hands the login activity's result back to the SDK, which then calls mLoginListener.
            Tencent.onActivityResultData(requestCode, resultCode, intent, mLoginListener);

        } else {
            // Request code 1 is the confirm screen started by signupConfirmCallback; its extras
            // become the account authenticator result.
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                setAccountAuthenticatorResult(intent.getExtras());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            // A cancelled result from any request other than the login ends the activity.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onQQSignInSuccess(String uid, String accessToken) {
        // Both values are stored before the two asynchronous calls start, because the re-sign-in
        // workflow and signupConfirmCallback read them later.
        mQQUid = uid;
        mQQToken = accessToken;
        UserInfo qqUserInfo = new UserInfo(this, mTencent.getQQToken());
        qqUserInfo.getUserInfo(new GetQQNickNameCallbacks(this, this));

        // Runs alongside the nickname lookup; the two are not ordered.
        signInVirtualAccount(accessToken);
    }

    @Override
    public void onGetQQNickNameSuccess(String nickName) {
        // An empty or null nickname falls back to the QQ uid; for example, a nickname of "" gives
        // the uid "12345".
        mNickName = (TextUtils.isEmpty(nickName)) ? mQQUid : nickName;
        // The re-sign-in starts here only if the virtual sign-in finished first; otherwise
        // SignInVirtualAccountResultHandler starts it.
        if (mVirtualAccountToken != null) {
            resignInWithVirtualAccount(mNickName, mVirtualAccountToken.getUid(), mVirtualAccountToken.getAccessToken());
        }
    }

    private void signInVirtualAccount(String qqAccessToken) {
        // Exchanges the QQ access token for a virtual-account token as an ADD_ACCOUNT request of
        // the QQ type.
        AsyncWorkflowTask<VirtualAccountToken> signInVirtualAccountWorkflow = new AsyncWorkflowTask.Builder<VirtualAccountToken>(
                this,
                new SignInVirtualAccountWorkflow(
                        this,
                        qqAccessToken,
                        VirtualAccountResource.RequestType.ADD_ACCOUNT,
                        VirtualAccountResource.AccountType.QQ,
                        ServiceNameUtils.getSourceService(getIntent())))
                .addResultHandler(new SignInVirtualAccountResultHandler())
                .addModelExpHandler(new ReSignInWithSocialAccountErrorHandler(this))
                .addUnexpectedExpHandler(new GeneralErrorHandler(true)).build();
        signInVirtualAccountWorkflow.executeOnThreadPool();
    }

    /**
     * Stores the virtual-account token and starts the re-sign-in if the nickname has already
     * arrived.
     */
    private class SignInVirtualAccountResultHandler implements Workflow.ResultHandler<VirtualAccountToken> {
        private HtcLogger mmLogger = new IdentityLoggerFactory(this).create();

        @Override
        public boolean onResult(Activity activity, VirtualAccountToken result) {
            mmLogger.verbose();
            mVirtualAccountToken = result;
            if (mNickName != null) {
                resignInWithVirtualAccount(mNickName, result.getUid(), result.getAccessToken());
            }
            return true;
        }
    }

    private void resignInWithVirtualAccount(String accountName, String virtualAccountUid, String virtualAccountToken) {
        // One error-handler instance is registered both for model exceptions and for unexpected
        // exceptions. The signup-confirm handler is added ahead of it.
        ReSignInWithSocialAccountErrorHandler errHandler = new ReSignInWithSocialAccountErrorHandler(this);
        new AsyncWorkflowTask.Builder<>(
                this,
                new ReSignInWithQQWorkflow(this,
                        virtualAccountUid,
                        virtualAccountToken,
                        accountName,
                        mQQUid,
                        mQQToken,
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
        // authenticator response is then removed, so that the answer comes from this activity's
        // onActivityResult.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.removeExtra("accountAuthenticatorResponse");

        // Carries everything the confirm screen needs to finish the signup; accountType "signInQQ"
        // marks the provider.
        Bundle accountDataBundle = new Bundle();
        accountDataBundle.putString("accountName", mNickName);
        accountDataBundle.putString("accountSocialToken", mQQToken);
        accountDataBundle.putString("accountSocialUid", mQQUid);
        accountDataBundle.putString("accountVirtualToken", mVirtualAccountToken.getAccessToken());
        accountDataBundle.putString("accountVirtualUid", mVirtualAccountToken.getUid());
        accountDataBundle.putString("accountType", "signInQQ");

        intent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", accountDataBundle);

        // Request code 1 matches the branch in onActivityResult that returns the confirmed
        // account.
        startActivityForResult(intent, 1);
    }
}
