/*
 * Signs in to an HTC account through Steam. On first creation it starts SignInSteamActivity for
 * result with request code 1, then branches on the returned error code. ConfirmRequired sends the
 * sign-up token to ConfirmAccountActivity under request code 2, and an OK result from that
 * activity goes back to the caller. Otherwise, the returned access token, refresh token and
 * account id drive the Steam sign-in workflow, wrapped in CheckDataConsentsWrapperWorkflow. App
 * info and the source service are read once in onCreate into the fields that workflow uses, and
 * any other result ends the activity.
 */
package com.htc.cs.identity.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.workflow.CheckDataConsentsWrapperWorkflow;
import com.htc.cs.identity.workflow.SignInWithSteamWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.SignInSuccessHandler;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;

import java.util.UUID;

public class SignInWithSteamActivity extends WizardActivity {

    /* App info */
    private String                          mAppClientId = null;
    private String                          mAppId = null;
    private String                          mAppScope = null;

    private String                          mSourceService = null;

    /** Workflow progress dialog */
    private Dialog                          mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Layout */
        setTitleText(R.string.label_htc_account, R.string.empty);
        hideBackBtn(mActivityHelper.isOOBE());
        hideNextBtn(mActivityHelper.isOOBE());
        // The footer is shown only in OOBE portrait. For example, OOBE in landscape gives
        // hideFooter(true), and outside OOBE the footer is hidden in either orientation.
        hideFooter(!(mActivityHelper.isOOBE() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));

        /* Progress Dialog */
        mProgressDialog = HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait));
        mProgressDialog.show();

        Bundle options = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");

        /* Get app info from the add account options */
        mAppId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppId");
        mAppClientId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppClientId");
        mAppScope = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppScope");

        /* BI source service */
        mSourceService = ServiceNameUtils.getSourceService(getIntent());

        // Start Steam sign in only on first creation, not when restored
        if (savedInstanceState == null) {
            // A recreated activity skips this so the Steam screen is not launched twice; a pending
            // result is still delivered to onActivityResult.
            startSignIn();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mProgressDialog != null) {
          // Shows the dialog again on return from the Steam or confirm screen, because onPause
          // dismisses it.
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

    private void startSignIn() {
        Intent steamSignInActivity = new Intent(this, SignInSteamActivity.class);
        // Request code 1 identifies this screen's result in onActivityResult.
        startActivityForResult(steamSignInActivity, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.verbose();

        /* 1: Steam sign in request, 2: confirm account request */
        if (requestCode == 1 && resultCode == RESULT_OK) {
            mLogger.debugS(data);

            mLogger.debugS("code = ", data.getIntExtra("code", 0));
            // A missing code extra is read as 0 before conversion.
            HtcAccountServiceErrorCode errorCode = HtcAccountServiceErrorCode.valueOf(data.getIntExtra("code", 0));
            // Confirm is required
            if (errorCode == HtcAccountServiceErrorCode.ConfirmRequired) {
                // Only the sign-up token is read on this path; the access token extras are
                // ignored.
                String tempToken = data.getStringExtra("signupToken");
                continueSignUp(tempToken);
            } else {
                String token = data.getStringExtra("accessToken");
                String refToken = data.getStringExtra("refreshToken");
                String identityId = data.getStringExtra("accountId");
                // An empty or null access token cannot sign in, so a general failure toast is
                // shown and the activity ends.
                if (!TextUtils.isEmpty(token)) {
                    // accountId must be in UUID string form when present. A null id is passed on
                    // as null.
                    continueSignIn(token, refToken, identityId != null ? UUID.fromString(identityId) : null);
                } else {
                    mLogger.debug("accessToken is empty or null, need sign in again");
                    ToastUtils.showText(this, R.string.toast_txt_error_general_failure);
                    finish();
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Request code 2 is the confirm account activity. Its OK result and data go to the
            // caller.
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Covers non-OK results from either request and any other request code.
            finish();
        }
    }

    private void continueSignIn(String steamToken, String refToken, UUID accountId) {
        mLogger.verbose();

        // The workflow gets its own new progress dialog, separate from mProgressDialog, and runs
        // on SIGN_IN_WORKFLOW_EXECUTOR. Only result and unexpected-exception handlers are
        // attached.
        new AsyncWorkflowTask.Builder<>(this,
                new CheckDataConsentsWrapperWorkflow(this, mSourceService,
                        new SignInWithSteamWorkflow(this, mActivityHelper.isOneTimeAccount(), steamToken, refToken, accountId, mAppClientId, mAppId, mAppScope, mSourceService)))
                .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(new SignInSuccessHandler())
                .addUnexpectedExpHandler(new GeneralErrorHandler(true))
                .build().executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    private void continueSignUp(String signUpToken) {
        mLogger.verbose();
        Intent confirmActivityIntent = new Intent(this, ConfirmAccountActivity.class);

        /* Set temporary token to confirm account workflow */
        Bundle bundle = new Bundle();
        // The confirm bundle carries only the sign-up token and the signInSteam type tag. The
        // Steam path provides no uid or virtual account token to add here.
        bundle.putString("accountSocialToken", signUpToken);
        bundle.putString("accountType", "signInSteam");
        confirmActivityIntent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", bundle);

        /* Set account options */
        confirmActivityIntent.putExtras(getIntent().getExtras());

        /* Start confirm account activity */
        startActivityForResult(confirmActivityIntent, 2);
    }
}
