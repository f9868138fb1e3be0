/*
 * Re-authenticates an existing account with Google for an integrated app. onCreate applies the
 * same caller and integratedAppId checks, stores the app id, client id and scopes, and then starts
 * sign-in, or first asks for the get-accounts permission through a rationale dialog.
 * startSignInGoogle launches either a caller-supplied sign-in intent (request code 1) or the
 * default Google Sign-In intent (code 0). onActivityResult turns either into an account name and
 * uid for signInWithGoogleAccount, which runs the re-sign-in workflow on the serial sign-in
 * executor. A needed signup confirmation goes through signupConfirmCallback with request code 2,
 * whose OK result becomes the authenticator result.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.R;
import com.htc.cs.identity.RuntimePermissionHelper;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.PermissionRationaleDialog;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workflow.ReSignInWithGoogleWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.ReSignInNeedSignupConfirmHandler;
import com.htc.cs.identity.workflowhandler.ReSignInSuccessHandler;
import com.htc.cs.identity.workflowhandler.ReSignInWithSocialAccountErrorHandler;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;

public class ReSignInWithGoogleActivity extends AccountAuthenticatorActivity
        implements PermissionRationaleDialog.DialogDismissListener, ReSignInNeedSignupConfirmHandler.ConfirmListener {
    /**
     * Created in onCreate. onActivityResult uses it on request code 1 to read the stored social
     * account name and Google uid.
     */
    private HtcAuthenticatorHelper mAccountHelper;
    private Dialog mProgressDialog;

    /**
     * Set by signInWithGoogleAccount before the workflow starts and read by signupConfirmCallback.
     */
    private String mGoogleAccountName;
    private String mGoogleUid;
    /**
     * Read once from the options bundle in onCreate and passed unchanged to the re-sign-in
     * workflow.
     */
    private String mAppId;
    private String mAppClientId;
    private String mAppScopes;
    /**
     * Built lazily on the first default sign-in and reused if sign-in starts again.
     */
    private GoogleSignInClient mGoogleSignInClient;

    private RuntimePermissionHelper mRuntimePermissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle b = intent.getBundleExtra(
                "com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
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
            mAppId = IdentityAuthenticatorHelper.getStringFromBundle(b, "integratedAppId");
            mAppClientId = IdentityAuthenticatorHelper.getStringFromBundle(b, "integratedAppClientId");
            mAppScopes = IdentityAuthenticatorHelper.getStringFromBundle(b, "integratedAppScope");
            // The allowed package must equal integratedAppId. A missing value fails equals, so the
            // activity finishes.
            if (!licensedPackage.equals(mAppId)) {
                mLogger.error("This request might be an impersonation. Finish Activity right now.");
                finish();
            } else {
                mProgressDialog = HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait));
                mProgressDialog.show();
                mAccountHelper = new HtcAuthenticatorHelper(this);
                mRuntimePermissionHelper = new RuntimePermissionHelper(this);
                if (!mAccountHelper.accountExists()) {
                    mLogger.error("No account exists.");
                    finish();
                } else if (mRuntimePermissionHelper.isGetAccountPermissionGranted()) {
                    startSignInGoogle();
                } else {
                    mRuntimePermissionHelper.requestGetAccountPermissionRationale();
                }
            }
        }
    }

    @Override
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

    private void startSignInGoogle() {
        // An optional sign-in intent supplied by the caller in the launching intent's extras.
        Intent signInIntent = getIntent().<Intent>getParcelableExtra("com.htc.cs.identity.GOOGLE_INTENT");
        if (signInIntent != null) {
            ComponentName target = signInIntent.resolveActivity(getPackageManager());
            // An intent that resolves to an activity of this app's own package is discarded, and
            // the default sign-in is used instead.
            if (target != null && getPackageName().equals(target.getPackageName())) {
                mLogger.warning("Sign-in intent resolves to this package, using default sign-in.");
                signInIntent = null;
            } else {
                // The URI grant flags are cleared, so launching the caller's intent passes no
                // read, write, persistable or prefix URI permissions to the target.
                signInIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            }
        }
        // Code 1 marks the caller-supplied intent and code 0 the default client intent;
        // onActivityResult branches on exactly these values.
        int requestCode = 1;
        if (signInIntent == null) {
            if (mGoogleSignInClient == null) {
                GoogleSignInOptions gso = new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
                mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
            }
            signInIntent = mGoogleSignInClient.getSignInIntent();
            requestCode = 0;
        }
        try {
            // If no activity handles the chosen intent, a toast is shown and the activity
            // finishes.
            startActivityForResult(signInIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            mLogger.error(e);
            ToastUtils.showText(this, R.string.toast_txt_error_access_social_networks_failed);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } else if (requestCode == 1) {
                try {
                    UserDataHelper userDataHelper = mAccountHelper.getUserDataHelper();
                    String googleAccountName = userDataHelper.getSocialAccountName();
                    String googleUid = userDataHelper.getGoogleUid();
                    signInWithGoogleAccount(googleAccountName, googleUid);
                } catch (HtcAccountNotExistsException | MissingUserDataException e) {
                    finish();
                }

            } else {
                // Only code 2, from signupConfirmCallback, reaches here. The confirm activity's
                // extras become the authenticator result.
                setAccountAuthenticatorResult(data.getExtras());
                setResult(RESULT_OK, data);
                finish();

            }
        }
        // A canceled result from any request code, including the permission-driven sign-in paths,
        // finishes the activity.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when Google sign-in failed. That case is logged and
            // the activity finishes; otherwise the email and id become the account name and uid.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            mGoogleAccountName = account.getEmail();
            mGoogleUid = account.getId();
            signInWithGoogleAccount(mGoogleAccountName, mGoogleUid);

        } catch (ApiException e) {
            mLogger.error(e);
            finish();
        }
    }

    /**
     * Both sign-in paths meet here. The values are copied into fields for signupConfirmCallback
     * before the workflow runs on the serial sign-in executor. Handlers are registered in the same
     * order as the Facebook activity's.
     */
    private void signInWithGoogleAccount(String googleAccountName, String googleUid) {
        ReSignInSuccessHandler successHandler = new ReSignInSuccessHandler(ReSignInWithGoogleActivity.this);
        ReSignInNeedSignupConfirmHandler needSignupConfirmHandler = new ReSignInNeedSignupConfirmHandler(
                ReSignInWithGoogleActivity.this);
        GeneralErrorHandler generalErrorHandler = new GeneralErrorHandler(true);

        ReSignInWithSocialAccountErrorHandler errorHandler = new ReSignInWithSocialAccountErrorHandler(
                ReSignInWithGoogleActivity.this);

        mGoogleAccountName = googleAccountName;
        mGoogleUid = googleUid;
        ReSignInWithGoogleWorkflow workflow = new ReSignInWithGoogleWorkflow(this, mGoogleAccountName, mGoogleUid,
                mAppClientId, mAppId,
                mAppScopes, ServiceNameUtils.getSourceService(getIntent()));
        new AsyncWorkflowTask.Builder<>(this, workflow)
                .addResultHandler(successHandler)
                .addModelExpHandler(needSignupConfirmHandler)
                .addModelExpHandler(errorHandler)
                .addUnexpectedExpHandler(errorHandler)
                .addUnexpectedExpHandler(generalErrorHandler).build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper interprets the permission result. A grant starts sign-in; a denial finishes
        // the activity.
        mRuntimePermissionHelper.onRequestGetAccountPermissionsResult(requestCode, permissions, grantResults,
                new RuntimePermissionHelper.PermissionResultListener() {
                    @Override
                    public void onGranted() {
                        startSignInGoogle();
                    }

                    @Override
                    public void onDenied() {
                        finish();
                    }
                });
    }

    @Override
    public void onDialogDismissed() {
        // Closing the rationale dialog is the step that actually requests the get-accounts
        // permission.
        mRuntimePermissionHelper.requestGetAccountPermission();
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
        confirmData.putString("accountName", mGoogleAccountName);
        confirmData.putString("accountSocialUid", mGoogleUid);
        confirmData.putString("accountType", "signInGoogle");

        String userCountry = RegionsHelper.get(this).getSuggestedCountryCode();
        confirmData.putBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON", RegionsHelper.get(this).findRegionByCountryCode(userCountry, true).isNewsletterDefaultOn());
        intent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", confirmData);

        startActivityForResult(intent, 2);
    }
}
