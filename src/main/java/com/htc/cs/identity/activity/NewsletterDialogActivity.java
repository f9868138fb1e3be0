/*
 * Runs a background workflow that reads the user's newsletter subscription, but only on first
 * creation and only with a network connection. The workflow shows a "please wait" progress dialog,
 * passes its result to a NewsletterGetHandler and unexpected exceptions to a
 * GetNewsletterErrorHandler. In every other case a network-unavailable dialog is shown instead.
 * Before any of this, the calling package, or the settings package as a fallback, is recorded in
 * the intent as the source service. Lifecycle events are forwarded to a configuration helper, and
 * the activity finishes itself as soon as it stops.
 */
package com.htc.cs.identity.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;

import com.htc.cs.identity.HtcConfigurationHelper;
import com.htc.cs.identity.R;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.NetworkUnavailableDialog;
import com.htc.cs.identity.newsletter.GetNewsletterErrorHandler;
import com.htc.cs.identity.newsletter.NewsletterGetHandler;
import com.htc.cs.identity.workflow.GetNewsletterSubscriptionWorkflow;
import com.htc.lib1.cs.ConnectivityHelper;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;

public class NewsletterDialogActivity extends TransparentStatusBarActivity {

	private HtcConfigurationHelper mConfigHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is created here and nowhere else, so onResume, onConfigurationChanged and
		// onDestroy all depend on onCreate having set it first.
		mConfigHelper = new HtcConfigurationHelper(this, true);
		mConfigHelper.onActivityCreate(savedInstanceState);

		// getCallingActivity returns null unless the activity was started for a result, so plain
		// starts are attributed to the settings package.
		String sourcePackage = "com.android.settings";
		if (getCallingActivity() != null)
			sourcePackage = getCallingActivity().getPackageName();
		// The source is written into the intent before the workflow is built, so anything that
		// later reads the intent sees it.
		ServiceNameUtils.passSourceService2Intent(getIntent(), sourcePackage);

		final boolean hasNetwork = ConnectivityHelper.get(this).isConnected();
		
		// On recreation from saved state the else branch runs even when connected, so the workflow
		// is only ever started on the first creation.
		if (hasNetwork && savedInstanceState == null) {
			final GetNewsletterSubscriptionWorkflow newsHelper = new GetNewsletterSubscriptionWorkflow(this, sourcePackage);
			final NewsletterGetHandler getNewsHandler = new NewsletterGetHandler();
			final GetNewsletterErrorHandler errorHandler = new GetNewsletterErrorHandler();
			new AsyncWorkflowTask.Builder<>(this, newsHelper)
				.setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
				.addResultHandler(getNewsHandler)
				.addUnexpectedExpHandler(errorHandler)
				.build().executeOnThreadPool();
		} else {
			final NetworkUnavailableDialog dialog = NetworkUnavailableDialog.newInstance();
			dialog.setOnClickListener(new OnNetworkUnavailableDialogClickListener());
			DialogFragmentUtils.showDialog(this, dialog, true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mConfigHelper.onActivityResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mConfigHelper.onActivityConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mConfigHelper.onActivityDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();

    	// Finishing on stop means the activity never lingers hidden in the back stack; the
    	// isFinishing check skips this when a finish is already under way.
    	if (!isFinishing()) {
    		mLogger.debug("FinishActivity");
            finish();
    	}
	}
	
	private class OnNetworkUnavailableDialogClickListener implements NetworkUnavailableDialog.OnClickListener {
		@Override
		public void onClick(NetworkUnavailableDialog dialog, int which) {
			// Only the negative button closes the activity; any other button leaves the dialog's
			// own handling in charge.
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				finish();
			}
		}
	}
}
