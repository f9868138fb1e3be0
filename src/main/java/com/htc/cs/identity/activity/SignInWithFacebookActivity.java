/*
 * Signs a user in to an HTC Account with Facebook credentials. onCreate shows a progress dialog,
 * initializes the Facebook SDK, reads the integration options and, on a fresh start only, calls
 * signInFacebook. That method registers FacebookSessionStatusCallback with LoginManager and runs
 * FacebookSessionWorkflow. Facebook's activity results come back through onActivityResult to the
 * CallbackManager. When credentials are ready, a consent-checking sign-in workflow runs. If the
 * server needs a signup confirmation, NeedSignupConfirmHandler calls signupConfirmCallback, which
 * starts the confirm activity with request code 1; its OK result is returned to the caller.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.htc.cs.identity.FacebookCredentials;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.exception.UnexpectedFacebookException;
import com.htc.cs.identity.facebook.AbstractFacebookSessionStatusCallback;
import com.htc.cs.identity.workflow.CheckDataConsentsWrapperWorkflow;
import com.htc.cs.identity.workflow.FacebookSessionWorkflow;
import com.htc.cs.identity.workflow.SignInWithFacebookWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.cs.identity.workflowhandler.NeedSignupConfirmHandler;
import com.htc.cs.identity.workflowhandler.SignInSuccessHandler;
import com.htc.cs.identity.workflowhandler.SignInWithSocialAccountErrorHandler;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

public class SignInWithFacebookActivity extends WizardActivity
											implements NeedSignupConfirmHandler.ConfirmListener {
	/**
	 * Set only in onCreditialsReady's callback, onCredentialsReady; signupConfirmCallback reads it
	 * to fill the confirm bundle, so it must have run first.
	 */
	private FacebookCredentials mFacebookCredentials;
	/**
	 * These four values come from the ADD_ACCOUNT_OPTIONS bundle in onCreate and are passed
	 * unchanged to SignInWithFacebookWorkflow.
	 */
	private String mAppId;
	private String mAppClientId;
	private String mAppScope;
	private String mCountryCode;

	private Dialog mProgressDialog;

    /**
     * Stays null when the activity is recreated from saved state, because signInFacebook is
     * skipped then; onActivityResult checks for null.
     */
    private CallbackManager mCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setTitleText(R.string.label_htc_account);
		hideFooter(true);

		mProgressDialog = HtcProgressDialog.newInstance(this,
				getString(R.string.dialog_msg_please_wait));
		// The dialog is shown while the workflows run; onPause dismisses it and onResume shows it
		// again, so it is visible only in the foreground.
		mProgressDialog.show();

		// The SDK must be initialized before signInFacebook uses LoginManager.
		FacebookSdk.sdkInitialize(getApplicationContext());

		// getting variable
		Intent intent = getIntent();
		Bundle options = intent.getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
		mAppId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppId");
		mAppClientId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppClientId");
		mAppScope = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppScope");
		mCountryCode = IdentityAuthenticatorHelper.getStringFromBundle(options, "countryCode");

		// On recreation no new Facebook session is started.
		if (savedInstanceState == null) {
			signInFacebook();
		}
	}

	/**
	 * Start the Facebook session to get credentials
	 */
	private void signInFacebook() {
		mCallbackManager = CallbackManager.Factory.create();

		// The callback is registered before the session workflow starts, so the login result
		// reaches onCredentialsReady or onFailure.
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookSessionStatusCallback(this));

		new AsyncWorkflowTask.Builder<>(
				this,
				new FacebookSessionWorkflow(this))
				.addUnexpectedExpHandler(new GeneralErrorHandler(true))
				.build().executeOnExecutor(
						IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(mCallbackManager != null) {
			// Forwarding lets Facebook's login activity result reach the registered callback.
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}

		// Request code 1 is the confirm activity started in signupConfirmCallback; its result data
		// is handed back to the caller.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// finish and pass result back
			setResult(RESULT_OK, data);

			finish();
		}
		// Any cancel, from the Facebook login or from the confirm screen, closes this activity.
		if (resultCode == RESULT_CANCELED) {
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
			extra.putString("accountName", mFacebookCredentials.getFacebookAccountName());
			extra.putString("accountSocialToken", mFacebookCredentials.getAccessToken());
			extra.putString("accountSocialUid", mFacebookCredentials.getUid());
			extra.putString("accountType", "signInFacebook");

			// The newsletter default comes from the region of the suggested country code, not from
			// mCountryCode in the options.
			String countryCode = RegionsHelper.get(SignInWithFacebookActivity.this).getSuggestedCountryCode();
			extra.putBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON", RegionsHelper.get(SignInWithFacebookActivity.this).
					findRegionByCountryCode(countryCode, true).isNewsletterDefaultOn());
			intent.putExtra("com.htc.cs.identity.CONFIRM_ACCOUNT", extra);

			// Code 1 is matched in onActivityResult.
			startActivityForResult(intent, 1);
		}
	}

	private class FacebookExceptionHandler implements Workflow.UnexpectedExceptionHandler {

		@Override
		public boolean onException(Activity workflowActivity,
				UnexpectedException e) {
			// Returns true only for UnexpectedFacebookException, after logging, showing a toast
			// and finishing the workflow activity; any other exception returns false.
			boolean tryAgainSucc = false;
	        if( e instanceof UnexpectedFacebookException ) {
	        	mLogger.error(e);
	        	ToastUtils.showText(SignInWithFacebookActivity.this, R.string.toast_txt_error_access_social_networks_failed);
	        	workflowActivity.finish();
	        	tryAgainSucc = true;
	        }
			return tryAgainSucc;
		}
		
	}

	private class FacebookSessionStatusCallback extends AbstractFacebookSessionStatusCallback {

		public FacebookSessionStatusCallback(Activity originActivity){
			super(originActivity);
		}

		@Override
		public void onCredentialsReady(FacebookCredentials facebookCredentials) {

			mFacebookCredentials = facebookCredentials;
			mLogger.verboseS(facebookCredentials);

			// The source service from the launching intent goes to both the consent wrapper and
			// the inner sign-in workflow. FacebookExceptionHandler is added before
			// GeneralErrorHandler. NeedSignupConfirmHandler receives this activity as its
			// ConfirmListener.
			String sourceService = ServiceNameUtils.getSourceService(getIntent());
			// start the sign in workflow
			new AsyncWorkflowTask.Builder<>(
					SignInWithFacebookActivity.this,
					new CheckDataConsentsWrapperWorkflow(
							SignInWithFacebookActivity.this,
							sourceService,
							new SignInWithFacebookWorkflow(SignInWithFacebookActivity.this,
									mActivityHelper.isOneTimeAccount(), facebookCredentials,
									mAppClientId, mAppId, mCountryCode, mAppScope, sourceService)))
					.addResultHandler(new SignInSuccessHandler())
					.addModelExpHandler(new NeedSignupConfirmHandler(SignInWithFacebookActivity.this))
					.addModelExpHandler(new SignInWithSocialAccountErrorHandler())
					.addUnexpectedExpHandler(new FacebookExceptionHandler())
					.addUnexpectedExpHandler(new GeneralErrorHandler(true))
					.build().executeOnExecutor(
					IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
		}

		@Override
		public void onFailure(UnexpectedFacebookException e) {
			// A session failure closes the activity without a toast.
			mLogger.error(e);
			finish();
		}
	}
}
