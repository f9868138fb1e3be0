/*
 * Re-signs a user into an existing account through a separate Steam sign-in screen. onCreate
 * checks the caller, requires an existing account and, on a fresh start only, launches
 * SignInSteamActivity under request code 1. Its result takes one of two paths. A ConfirmRequired
 * code sends the signup token to the confirm screen under request code 2, and any other code
 * passes the returned tokens to ReSignInWithSteamWorkflow. An OK result from request 2 becomes the
 * authenticator result, and every other unmatched result ends the activity.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.R;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.workflow.ReSignInWithSteamWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.ReSignInSuccessHandler;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;

import java.util.UUID;

public class ReSignInWithSteamActivity extends AccountAuthenticatorActivity {
    private HtcLogger mLogger;
    private Dialog mProgressDialog;

    public ReSignInWithSteamActivity() {
        mLogger = new IdentityLoggerFactory(this).create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle addAccountOptions = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        String callingPackageName = (!TextUtils.isEmpty(getCallingPackage())) ? getCallingPackage() :
                IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "androidPackageName");
        if (!PermissionCheckUtils.allowToLaunchIntent(this, callingPackageName)) {
            mLogger.warning("Permission denied. Finish Activity right now.");
            finish();
            return;
        }

        // Retrieve the app id used for "add" workflow
        String appId = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "integratedAppId");
        // The app id claimed in the options must match the caller's package; any mismatch ends the
        // activity before the Steam screen opens.
        if (!callingPackageName.equals(appId)) {
            mLogger.error("This request might be an impersonation. Finish Activity right now.");
            finish();
            return;
        }

        // Shown while the Steam screen is open; onResume and onPause show and hide it again.
        mProgressDialog = HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait));
        mProgressDialog.show();
        HtcAuthenticatorHelper helper = new HtcAuthenticatorHelper(this);

        if (!helper.accountExists()) {
            mLogger.error("No account exists.");
            finish();

        } else if (savedInstanceState == null){
            this.startReSignIn();
        }
    }


    private void startReSignIn() {
        Intent intent = new Intent(this, SignInSteamActivity.class);
        startActivityForResult(intent, 1);
    }

    protected void onResume() {
        super.onResume();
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
        mLogger.verbose();
        // The Steam screen reported success, but the code extra still decides between finishing
        // the sign-in and confirming a new signup.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // SignIn(SigUp) with Steam success
            mLogger.debugS(data);
            mLogger.debugS("code = ", data.getIntExtra("code", 0));
            // A missing code extra reads as 0 and goes through valueOf like any other value; any
            // code other than ConfirmRequired takes the sign-in path.
            HtcAccountServiceErrorCode errorCode = HtcAccountServiceErrorCode.valueOf(data.getIntExtra("code", 0));
            if (errorCode == HtcAccountServiceErrorCode.ConfirmRequired) {
                this.continueSignUp(data.getStringExtra("signupToken"));
            } else {
                String accessToken = data.getStringExtra("accessToken");
                String refreshToken = data.getStringExtra("refreshToken");
                String accountId = data.getStringExtra("accountId");
                // A null accountId is passed on as null; any other value must be a valid UUID
                // string, or UUID.fromString throws.
                continueSignIn(accessToken, refreshToken, (accountId != null) ? UUID.fromString(accountId) : null);
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK){
            setAccountAuthenticatorResult(data.getExtras());
            // Request code 2 is the confirm screen from continueSignUp; its extras become the
            // account authenticator result.
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // A cancelled or failed result from either request ends the activity.
            finish();
        }
    }

    private void continueSignIn(String accessToken, String refreshToken, UUID accountId) {
        mLogger.verbose();
        // The add-account options are read again from the intent because this activity keeps no
        // fields for them.
        Bundle addAccountOptions = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        String appId = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "integratedAppId");
        String appClientId = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "integratedAppClientId");
        String appScopes = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptions, "integratedAppScope");
        String sourceService = ServiceNameUtils.getSourceService(getIntent());
        // The task gets its own progress dialog, separate from mProgressDialog, and runs on the
        // sign-in executor.
        new AsyncWorkflowTask.Builder<>(
                this,
                new ReSignInWithSteamWorkflow(this, accessToken, refreshToken, accountId, appClientId, appId, appScopes, sourceService))
                .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new ReSignInSuccessHandler(this))
                .addUnexpectedExpHandler(new GeneralErrorHandler(true)).build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    private void continueSignUp(String token) {
        mLogger.verbose();
        // Only the signup token and the "signInSteam" type go to the confirm screen; no
        // virtual-account values exist on this path.
        Intent intent = new Intent(this, ReSignInConfirmAccountActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("accountSocialToken", token);
        bundle.putString("accountType", "signInSteam");
        intent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", bundle);

        // Copies the original extras and removes the authenticator response, so the answer comes
        // from this activity's onActivityResult under request code 2.
        intent.putExtras(getIntent().getExtras());
        intent.removeExtra("accountAuthenticatorResponse");
        startActivityForResult(intent, 2);
    }
}
