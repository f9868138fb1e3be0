/*
 * Signs a user in to an HTC Account with a Google account. onCreate checks the account permission.
 * If it is granted on a fresh start, it builds a GoogleSignInClient and starts sign-in after 300
 * ms. Otherwise it shows a rationale dialog, and its dismissal requests the permission.
 * startSignInGoogle opens Google's account picker with request code 0. handleSignInResult then
 * takes the email and id and runs a consent-checking sign-in workflow. onActivityResult routes
 * three request codes: 0 for the picker, 1 for a re-sign-in intent that restarts the picker, and 2
 * for the signup confirm activity. Its OK result ends the flow. Any cancel closes the activity
 * after 300 ms.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.R;
import com.htc.cs.identity.RuntimePermissionHelper;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.PermissionRationaleDialog;
import com.htc.cs.identity.exception.ReSignInRequiredException;
import com.htc.cs.identity.workflow.CheckDataConsentsWrapperWorkflow;
import com.htc.cs.identity.workflow.SignInWithGoogleWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.NeedSignupConfirmHandler;
import com.htc.cs.identity.workflowhandler.SignInSuccessHandler;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

	public class SignInWithGoogleActivity extends WizardActivity
			implements PermissionRationaleDialog.DialogDismissListener,NeedSignupConfirmHandler.ConfirmListener {

	/**
	 * Kept distinct from codes 1 and 2, which onActivityResult uses for the re-sign-in intent and
	 * the confirm activity.
	 */
	private static final int RC_SIGN_IN_GOOGLE = 0;

	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	/**
	 * Both are set in handleSignInResult and read later by signupConfirmCallback to build the
	 * confirm bundle.
	 */
	private String mGoogleAccountName;
	private String mGoogleUid;

    private Dialog mProgressDialog;

	/**
	 * Built in onCreate or after the permission is granted. If the activity is recreated from
	 * saved state with the permission already granted, it stays null, and startSignInGoogle then
	 * returns at once.
	 */
	private GoogleSignInClient mGoogleSignInClient;

	private RuntimePermissionHelper mRuntimePermissionHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleText(R.string.label_htc_account, R.string.empty);
		hideBackBtn(mActivityHelper.isOOBE());
		hideNextBtn(mActivityHelper.isOOBE());
		// The footer is shown only during OOBE in portrait orientation.
		hideFooter(!mActivityHelper.isOOBE() || this.getResources().getConfiguration().orientation!= Configuration.ORIENTATION_PORTRAIT);

		mProgressDialog = HtcProgressDialog.newInstance(this,
				getString(R.string.dialog_msg_please_wait));
		mProgressDialog.show();

		mRuntimePermissionHelper = new RuntimePermissionHelper(this);

		// If the permission is missing, the rationale dialog is shown first. onDialogDismissed
		// then requests it, and onRequestPermissionsResult continues.
		if (mRuntimePermissionHelper.isGetAccountPermissionGranted()) {
			if (savedInstanceState == null) {
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						.build();

				// Build a GoogleSignInClient with the options specified by gso.
				mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

				delayAndStartSignInGoogle();
			}
		} else {
			mRuntimePermissionHelper.requestGetAccountPermissionRationale();
		}
	}

	private void delayAndStartSignInGoogle(){
		// The Handler is created from onCreate on the main thread. The isFinishing check stops a
		// sign-in from starting if the activity closed during the 300 ms delay.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!SignInWithGoogleActivity.this.isFinishing()) {
					startSignInGoogle();
				}
			}
		}, 300);
	}

	private void delayFinish(){
		// Used for cancels, so the activity closes 300 ms after the result arrives.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 300);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		mRuntimePermissionHelper.onRequestGetAccountPermissionsResult(requestCode, permissions, grantResults,
				new RuntimePermissionHelper.PermissionResultListener() {
					@Override
					public void onGranted() {
						// the client is only built in onCreate when the permission was already granted
						if (mGoogleSignInClient == null) {
							GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
									.requestEmail()
									.build();
							mGoogleSignInClient = GoogleSignIn.getClient(SignInWithGoogleActivity.this, gso);
						}
						// After a grant, sign-in starts at once, without the 300 ms delay.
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
		mRuntimePermissionHelper.requestGetAccountPermission();
	}

	private void startSignInGoogle() {

		if (mGoogleSignInClient == null) {
			return;
		}

		// silentSignIn and signOut are fired without waiting for their results, and any exception
		// is only logged. Signing out clears the remembered account, so the picker asks the user
		// to choose again.
		try {
			GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
			if (account == null) {
				mGoogleSignInClient.silentSignIn();
				mLogger.debug("first time silent SignIn.");
			}

			mGoogleSignInClient.signOut();
		} catch (Exception e) {
			mLogger.error(e);
		}

		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		try {
			// The picker's result returns to onActivityResult under RC_SIGN_IN_GOOGLE. If no
			// activity can handle it, a toast is shown and the activity closes.
			startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE);
		} catch (ActivityNotFoundException anfe) {
			mLogger.error(anfe);
			ToastUtils.showText(this, R.string.toast_txt_error_access_social_networks_failed);

			finish();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// handleSignInResult runs for every code-0 result, including a cancel; the cancel check
		// below also applies.
		if (requestCode == RC_SIGN_IN_GOOGLE) {
			// The Task returned from this call is always completed, no need to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}

		if (requestCode == 2 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data); // data is from confirm activity
			finish();
		}

		// Code 1 is the re-sign-in intent started by NeedReSignInGoogleHandler. On success the
		// Google picker is shown again.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			startSignInGoogle();
		}

		// This holds for any request code, so a canceled picker, re-sign-in or confirm screen all
		// end here.
		if (resultCode == RESULT_CANCELED) {
			mLogger.debug("Cancel of Google plus sign in.");
			delayFinish();
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException when the sign-in failed or was canceled; the catch
			// below logs it and finishes.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			Intent intent = getIntent();
			Bundle options = intent.getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
			String appId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppId");
			String appClientId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppClientId");
			String appScope = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppScope");
			String countryCode = IdentityAuthenticatorHelper.getStringFromBundle(options, "countryCode");

			// Stored in fields because signupConfirmCallback needs them if the server asks for
			// signup confirmation.
			mGoogleAccountName = account.getEmail();
			mGoogleUid = account.getId();

            String sourceService = ServiceNameUtils.getSourceService(getIntent());
			// The consent check wraps the Google sign-in workflow, and both receive the same
			// source service. NeedReSignInGoogleHandler is added after NeedSignupConfirmHandler,
			// which receives this activity as its ConfirmListener.
			new AsyncWorkflowTask.Builder<>(
					this,
					new CheckDataConsentsWrapperWorkflow(this,
							sourceService,
							new SignInWithGoogleWorkflow(this,
									mActivityHelper.isOneTimeAccount(), mGoogleAccountName, mGoogleUid,
									appClientId, appId, countryCode, appScope, sourceService)))
					.addResultHandler(new SignInSuccessHandler())
					.addModelExpHandler(new NeedSignupConfirmHandler(this))
					.addModelExpHandler(new NeedReSignInGoogleHandler())
					.addUnexpectedExpHandler(new GeneralErrorHandler(true))
					.build().executeOnExecutor(
					IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);

		} catch (ApiException e) {
			mLogger.error(e);
			finish();
		}
	}

	@Override
	public void signupConfirmCallback(Intent intent) {
		mLogger.verbose();

		if (intent == null) {
			mLogger.warning("Confirm activity intent not available.");
			finish();
		} else {
			// pass previous intent extras
			Intent currentIntent = getIntent();
			Bundle currentExtras = currentIntent.getExtras();
			if (currentExtras != null) {
				intent.putExtras(currentExtras);
			}

			// put extras
			Bundle extra = new Bundle();
			// Unlike the Facebook flow, no social token is passed, only the name and uid.
			// accountType tells the confirm screen which provider was used.
			extra.putString("accountName", mGoogleAccountName);
			extra.putString("accountSocialUid", mGoogleUid);
			extra.putString("accountType", "signInGoogle");

			// The newsletter default comes from the region of the suggested country code.
			String countryCode = RegionsHelper.get(SignInWithGoogleActivity.this).getSuggestedCountryCode();
			extra.putBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON", RegionsHelper.get(SignInWithGoogleActivity.this).
					findRegionByCountryCode(countryCode, true).isNewsletterDefaultOn());
			intent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", extra);

			// Code 2 is matched in onActivityResult, which returns the confirm data on OK and
			// finishes.
			startActivityForResult(intent, 2);
		}
	}

	private class NeedReSignInGoogleHandler implements Workflow.ModelExceptionHandler {

		@Override
		public boolean onException(Activity workflowActivity,
								   ModelException e) {
			// Returns true only for ReSignInRequiredException, after starting its intent with
			// request code 1; other model exceptions return false.
			boolean tryAgainSucc = false;
			if( e instanceof ReSignInRequiredException ) {
				mLogger.error(e);
				ReSignInRequiredException rsre = (ReSignInRequiredException)e;
				workflowActivity.startActivityForResult(rsre.getIntent(), 1);
				tryAgainSucc = true;
			}
			return tryAgainSucc;
		}
	}
}
