/*
 * Signs the user in to an HTC account through Tencent QQ. The QQ SDK login runs first. Its success
 * callback starts two lookups without waiting for either: the QQ nickname, and a virtual account
 * token obtained with the QQ token. Each lookup stores its result in a field and checks whether
 * the other has arrived, so the final sign-in workflow starts once both are present. If sign-up
 * confirmation is needed, the collected credentials go to a confirm activity started with request
 * code 1, and an OK result from it is passed back to the caller.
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
import com.htc.cs.identity.qq.GetQQNickNameCallbacks;
import com.htc.cs.identity.qq.QQUtils;
import com.htc.cs.identity.qq.SimpleQQAuthCallbacks;
import com.htc.cs.identity.restservice.VirtualAccountResource;
import com.htc.cs.identity.virtualaccount.VirtualAccountToken;
import com.htc.cs.identity.workflow.CheckDataConsentsWrapperWorkflow;
import com.htc.cs.identity.workflow.SignInVirtualAccountWorkflow;
import com.htc.cs.identity.workflow.SignInWithQQWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.NeedSignupConfirmHandler;
import com.htc.cs.identity.workflowhandler.SignInSuccessHandler;
import com.htc.cs.identity.workflowhandler.SignInWithSocialAccountErrorHandler;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class SignInWithQQActivity extends WizardActivity implements GetQQNickNameCallbacks.OnGetQQNickNameSuccessListener, SimpleQQAuthCallbacks.OnQQSignInSuccessListener, NeedSignupConfirmHandler.ConfirmListener {

    private Tencent                         mTencent;
    /**
     * Kept as a field because the same listener is given to the login started in onCreate and to
     * the result forwarded in onActivityResult.
     */
    private IUiListener                     mLoginListener;
    /**
     * Filled in onQQSignInSuccess. mNickName stays null until the nickname callback runs, and
     * SignInVirtualAccountResultHandler uses that null to know it must wait.
     */
    private String                          mQQToken, mQQUid, mNickName;
    /**
     * Null until the virtual account workflow returns. signupConfirmCallback reads it directly;
     * that holds because the confirmation path only starts from the sign-in workflow, which is
     * launched after this is set.
     */
    private VirtualAccountToken             mVirtualAccountToken;

    /** Workflow progress dialog */
    private Dialog                          mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Layout */
        setTitleText(R.string.label_htc_account);
        hideFooter(true);

        /* Progress Dialog */
        mProgressDialog = HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait));
        mProgressDialog.show();

        /* QQ SDK */
        mTencent = Tencent.createInstance(QQUtils.getAppId(this), getApplicationContext());
        mLoginListener = new SimpleQQAuthCallbacks(this, this);
        mLogger.debugS("Is Tencent session valid: ", mTencent.isSessionValid());
        // Opens the QQ login UI. Its outcome returns through onActivityResult under request code
        // 11101 and is handed to mLoginListener, which was built with this activity as its success
        // listener.
        mTencent.login(this, "all", mLoginListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mProgressDialog != null) {
          // Shows the dialog again when the activity returns to the front, for example after the
          // QQ login screen closes, because onPause dismisses it.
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

        /* 11101: QQ login request, 1: confirm account request */
        if (requestCode == 11101) {
            // Every result for the QQ request goes to the SDK listener here, cancelled ones
            // included, so the cancel branch below only sees other requests.
            Tencent.onActivityResultData(requestCode, resultCode, data, mLoginListener);
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request code 1 is the confirm account activity. Its result data goes back to this
            // activity's caller unchanged.
            setResult(RESULT_OK, data);
            finish();
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled confirm activity, or a cancel from any request other than the QQ login,
            // ends this activity.
            finish();
        }
    }

    // ====================================================
    // Get Tencent QQ Results
    // ====================================================
    @Override
    public void onQQSignInSuccess(String uid, String token) {
        // Stored before the lookups start, because whichever lookup finishes second reads these to
        // build the sign-in call.
        this.mQQUid = uid;
        this.mQQToken = token;

        /* Get QQ nick name */
        UserInfo userInfo = new UserInfo(this, mTencent.getQQToken());
        // The nickname request and the virtual account workflow below run at the same time.
        userInfo.getUserInfo(new GetQQNickNameCallbacks(this, this));

        /* Get virtual account uid and access-token */
        signInVirtualAccount(mQQToken);
    }

    @Override
    public void onGetQQNickNameSuccess(String nickName) {
        // A null or empty nickname falls back to the QQ uid. For example, uid 12345 with no
        // nickname signs in under the name 12345.
        mNickName = TextUtils.isEmpty(nickName) ? mQQUid : nickName;

        // If the virtual account token has not arrived yet, nothing happens here;
        // SignInVirtualAccountResultHandler starts the sign-in when it does.
        if (mVirtualAccountToken != null) {
            signInWithVirtualAccount(mNickName, mVirtualAccountToken.getUid(), mVirtualAccountToken.getAccessToken(),
                    mQQUid, mQQToken);
        }
    }

    // ====================================================
    // Sign in with Virtual Account/Tencent QQ
    // ====================================================
    private void signInVirtualAccount(String accessToken) {
        // Asks on the thread pool for a QQ-typed virtual account using the QQ token. Model errors
        // go to SignInWithSocialAccountErrorHandler and anything else goes to GeneralErrorHandler.
        new AsyncWorkflowTask.Builder<>(this,
                new SignInVirtualAccountWorkflow(this, accessToken, VirtualAccountResource.RequestType.ADD_ACCOUNT, VirtualAccountResource.AccountType.QQ, ServiceNameUtils.getSourceService(getIntent())))
                .addResultHandler(new SignInVirtualAccountResultHandler())
                .addModelExpHandler(new SignInWithSocialAccountErrorHandler())
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .build().executeOnThreadPool();
    }

    /**
     * Stores the virtual account token. It starts the final sign-in only if the nickname is
     * already known; otherwise onGetQQNickNameSuccess starts it later.
     */
    private class SignInVirtualAccountResultHandler implements Workflow.ResultHandler<VirtualAccountToken> {
        private HtcLogger mmLogger = new IdentityLoggerFactory(this).create();

        @Override
        public boolean onResult(Activity owner, VirtualAccountToken result) {
            mmLogger.verbose();

            mVirtualAccountToken = result;

            if (mNickName != null) {
                signInWithVirtualAccount(mNickName, result.getUid(), result.getAccessToken(), mQQUid, mQQToken);
            }

            return true;
        }
    }

    /**
     * App id, client id and scope come from the caller's add account options. The QQ sign-in
     * workflow is wrapped in CheckDataConsentsWrapperWorkflow and run on
     * SIGN_IN_WORKFLOW_EXECUTOR, not on the thread pool used by the lookups.
     */
    private void signInWithVirtualAccount(String userName, String virtualAccountUid, String virtualAccessToken, String socialUid, String socialAccessToken) {

        Bundle options = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");

        String appId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppId");
        String appClientId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppClientId");
        String appRequestedScope = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppScope");

        String sourceService = ServiceNameUtils.getSourceService(getIntent());

        // NeedSignupConfirmHandler receives this activity as its ConfirmListener, which is how
        // signupConfirmCallback gets called.
        new AsyncWorkflowTask.Builder<>(this,
                new CheckDataConsentsWrapperWorkflow(this, sourceService,
                        new SignInWithQQWorkflow(this, mActivityHelper.isOneTimeAccount(), virtualAccountUid, userName, virtualAccessToken, socialUid, socialAccessToken, appClientId, appId, appRequestedScope, sourceService)))
                .addModelExpHandler(new NeedSignupConfirmHandler(this))
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .addResultHandler(new SignInSuccessHandler())
                .build().executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    @Override
    public void signupConfirmCallback(Intent confirmIntent) {
        mLogger.verbose();

        // With no confirm intent there is nothing to continue, so the activity ends without
        // setting a result.
        if (confirmIntent == null) {
            mLogger.warning("Confirm activity intent not available.");
            finish();
        } else {
            /* Set up activity input extra */
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Copied first, so the CONFIRM_ACCOUNT bundle added below takes precedence over
                // any incoming extra with the same key.
                confirmIntent.putExtras(extras);
            }

            /* Set up confirm account input extra */
            Bundle confirmInputBundle = new Bundle();
            // The confirm activity receives both the QQ and virtual account credentials, together
            // with the signInQQ type tag.
            confirmInputBundle.putString("accountName", mNickName);
            confirmInputBundle.putString("accountSocialToken", mQQToken);
            confirmInputBundle.putString("accountSocialUid", mQQUid);
            confirmInputBundle.putString("accountVirtualToken", mVirtualAccountToken.getAccessToken());
            confirmInputBundle.putString("accountVirtualUid", mVirtualAccountToken.getUid());
            confirmInputBundle.putString("accountType", "signInQQ");

            /* Add confirm account intent extra and start activity */
            confirmIntent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", confirmInputBundle);
            // Request code 1 sends the confirm result to onActivityResult, where an OK result is
            // passed on to the caller.
            startActivityForResult(confirmIntent, 1);
        }
    }
}
