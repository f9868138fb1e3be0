/*
 * Re-authenticates an existing account with Facebook for an integrated app. onCreate requires the
 * launching package to be allowed and to equal the integratedAppId option, shows a wait dialog
 * and, if an account exists, initializes the Facebook SDK and calls tryReSignIn. That method
 * registers FacebookSessionStatusCallback with LoginManager and runs the session workflow. Login
 * results arrive through onActivityResult and mCallbackManager. Once credentials are ready, the
 * callback stores them and runs the re-sign-in workflow. When that workflow needs a signup
 * confirmation, signupConfirmCallback starts the confirm activity with request code 1, and its OK
 * result becomes the authenticator result.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.htc.cs.identity.FacebookCredentials;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.R;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.exception.UnexpectedFacebookException;
import com.htc.cs.identity.facebook.AbstractFacebookSessionStatusCallback;
import com.htc.cs.identity.workflow.FacebookSessionWorkflow;
import com.htc.cs.identity.workflow.ReSignInWithFacebookWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.ReSignInNeedSignupConfirmHandler;
import com.htc.cs.identity.workflowhandler.ReSignInSuccessHandler;
import com.htc.cs.identity.workflowhandler.ReSignInWithSocialAccountErrorHandler;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;

public class ReSignInWithFacebookActivity extends AccountAuthenticatorActivity
        implements ReSignInNeedSignupConfirmHandler.ConfirmListener {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private Dialog mProgressDialog;

    /**
     * Written by FacebookSessionStatusCallback.onCredentialsReady and read by
     * signupConfirmCallback. The confirm step can only follow a credentials callback.
     */
    private FacebookCredentials mFacebookCredentials;
    /**
     * Created in tryReSignIn and null before it; onActivityResult checks for null before
     * forwarding.
     */
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle b = intent.getBundleExtra(
                "com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        // Resolved the same way in all three activities: the calling package if known, otherwise
        // androidPackageName from the options bundle.
        String licensedPackage = "";

        if (!TextUtils.isEmpty(getCallingPackage())) {
            licensedPackage = getCallingPackage();
        } else {
            licensedPackage = IdentityAuthenticatorHelper.getStringFromBundle(b,
                    "androidPackageName");
        }
        if (!PermissionCheckUtils.allowToLaunchIntent(this, licensedPackage)) {
            mLogger.warning("Permission denied. Finish Activity right now.");
            finish();
        } else {
            String appPackage = IdentityAuthenticatorHelper.getStringFromBundle(b, "integratedAppId");
            // The allowed package must also be the integrated app named in the options. For
            // example, caller "a.b" with integratedAppId "c.d" finishes here, and so does a
            // missing integratedAppId.
            if (!licensedPackage.equals(appPackage)) {
                mLogger.error("This request might be an impersonation. Finish Activity right now.");
                finish();
            } else {
                mProgressDialog = HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait));
                mProgressDialog.show();

                HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(this);
                if (!accountHelper.accountExists()) {
                    mLogger.error("No account exists.");
                    finish();
                } else {
                    // The SDK is initialized before tryReSignIn because that method uses
                    // CallbackManager and LoginManager.
                    FacebookSdk.sdkInitialize(getApplicationContext());

                    tryReSignIn();
                }
            }
        }
    }

    /**
     * Reads the integrated app id, client id and scopes from the launching intent again. It
     * registers the callback before the session workflow runs, so login results forwarded in
     * onActivityResult reach FacebookSessionStatusCallback.
     */
    public void tryReSignIn() {
        Intent intent = getIntent();
        Bundle b = intent.getBundleExtra(
                "com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        String appPackage = IdentityAuthenticatorHelper.getStringFromBundle(b, "integratedAppId");
        String appClientId = IdentityAuthenticatorHelper.getStringFromBundle(b, "integratedAppClientId");
        String appScopes = IdentityAuthenticatorHelper.getStringFromBundle(b, "integratedAppScope");

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookSessionStatusCallback(this, appClientId, appPackage, appScopes));

        FacebookSessionWorkflow workflow = new FacebookSessionWorkflow(this);

        // Uses execute() instead of the serial sign-in executor that the Sina and Google
        // activities use.
        new AsyncWorkflowTask.Builder<>(this, workflow)
                .addUnexpectedExpHandler(new GeneralErrorHandler(true)).build().execute();
    }

    /**
     * An inner class, so it can write the enclosing activity's mFacebookCredentials. The app
     * values it holds are passed on unchanged to the re-sign-in workflow.
     */
    private class FacebookSessionStatusCallback extends AbstractFacebookSessionStatusCallback {
        private String mAppClientId;
        private String mAppId;
        private String mAppScopes;

        public FacebookSessionStatusCallback(Activity ctx, String appClientId, String appId, String appScopes) {
            super(ctx);
            mAppClientId = appClientId;
            mAppId = appId;
            mAppScopes = appScopes;
        }

        @Override
        public void onCredentialsReady(FacebookCredentials facebookCredentials) {
            // Stored before the workflow starts, so signupConfirmCallback, reached through
            // ReSignInNeedSignupConfirmHandler, can read the name, token and uid.
            mFacebookCredentials = facebookCredentials;

            ReSignInWithFacebookWorkflow workflow = new ReSignInWithFacebookWorkflow(
                    ReSignInWithFacebookActivity.this, facebookCredentials, mAppClientId, mAppId, mAppScopes,
                    ServiceNameUtils.getSourceService(ReSignInWithFacebookActivity.this.getIntent()));
            ReSignInSuccessHandler resultHandler = new ReSignInSuccessHandler(ReSignInWithFacebookActivity.this);
            ReSignInNeedSignupConfirmHandler needSignupConfirmHandler = new ReSignInNeedSignupConfirmHandler(
                    ReSignInWithFacebookActivity.this);
            GeneralErrorHandler generalErrorHandler = new GeneralErrorHandler(true);
            ReSignInWithSocialAccountErrorHandler errorHandler = new ReSignInWithSocialAccountErrorHandler(
                    ReSignInWithFacebookActivity.this);
            // Model exceptions go first to the signup-confirm handler, which has this activity as
            // its ConfirmListener, then to the social error handler. Unexpected exceptions go to
            // the social error handler, then the general one.
            new AsyncWorkflowTask.Builder<>(ReSignInWithFacebookActivity.this, workflow)
                    .addResultHandler(resultHandler)
                    .addModelExpHandler(needSignupConfirmHandler)
                    .addModelExpHandler(errorHandler)
                    .addUnexpectedExpHandler(errorHandler)
                    .addUnexpectedExpHandler(generalErrorHandler).build()
                    .execute();
        }

        @Override
        public void onFailure(UnexpectedFacebookException e) {
            // Any Facebook session failure is logged and the activity finishes without setting a
            // result.
            ReSignInWithFacebookActivity.this.mLogger.error(e);
            ReSignInWithFacebookActivity.this.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the Facebook callback manager first, whatever the request code,
        // so login outcomes reach FacebookSessionStatusCallback.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // account signup
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            setAccountAuthenticatorResult(data.getExtras());
            setResult(RESULT_OK, data);
            finish();
        }

        // Any canceled result, whether from login or from confirmation, ends the activity.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void signupConfirmCallback(Intent intent) {
        mLogger.verbose();
        Bundle originBundle = getIntent().getExtras();
        if (originBundle != null) {
            intent.putExtras(originBundle);
        }

        intent.removeExtra("accountAuthenticatorResponse");
        Bundle confirmData = new Bundle();
        confirmData.putString("accountName", mFacebookCredentials.getFacebookAccountName());
        confirmData.putString("accountSocialToken", mFacebookCredentials.getAccessToken());
        confirmData.putString("accountSocialUid", mFacebookCredentials.getUid());
        confirmData.putString("accountType", "signInFacebook");

        String userCountry = RegionsHelper.get(this).getSuggestedCountryCode();
        // The newsletter default comes from the region that matches the suggested country code.
        confirmData.putBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON", RegionsHelper.get(this).findRegionByCountryCode(userCountry, true).isNewsletterDefaultOn());
        intent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", confirmData);

        // Request code 1 is the value onActivityResult treats as a finished signup.
        startActivityForResult(intent, 1);
    }
}
