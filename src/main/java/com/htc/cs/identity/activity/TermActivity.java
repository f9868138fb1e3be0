/*
 * Shows one legal document (learn-more page, privacy policy or terms of service) in a dialog and
 * closes the activity when that dialog is dismissed. setup runs on create and again on each new
 * intent: it applies the OOBE flag and checks connectivity, and the warning dialog's button
 * finishes the activity. It then either shows the document at once or first loads regions through
 * a background workflow whose handler calls showTos. showTos picks a country code and URL from the
 * intent action and extras, and keeps the dialog in mTermDialog so that a later intent can detach
 * and dismiss it.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.setupwizardlib.util.SystemBarHelper;
import com.htc.cs.identity.AddAccountActivityHelper;
import com.htc.cs.identity.R;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.NetworkUnavailableDialog;
import com.htc.cs.identity.dialog.TermDialog;
import com.htc.cs.identity.workflow.GetRegionsWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.lib1.cs.account.ConfigurationResource;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.List;
import java.util.Locale;

public class TermActivity extends TransparentStatusBarActivity implements DialogInterface.OnDismissListener {
	private AddAccountActivityHelper mActivityHelper;
	private TermDialog mTermDialog;
	private AsyncWorkflowTask<List<IdentityRegion>> mGetRegionsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityHelper = new AddAccountActivityHelper(this);
		setup();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored first because setup and showTos both read getIntent().
		setIntent(intent);
		if (mTermDialog != null) {
			// The page is replaced, not closed: the old dialog must not finish the activity.
			mTermDialog.setOnDismissListener(null);
			DialogFragmentUtils.dismissDialog(this, mTermDialog, true);
		}
		setup();
	}
	
	private void setup(){
		final Intent intent = getIntent();
		// Re-read on every setup, so a new intent can switch OOBE mode on or off.
		final boolean isOOBE = intent.getBooleanExtra("com.htc.cs.identity.IS_OOBE_INTENT",false);
		mActivityHelper.setOOBE(isOOBE);
		if(isOOBE){
			SystemBarHelper.hideSystemBars(getWindow());
		}
		if (mActivityHelper.hasConnectivityOrShowWarningDialog(new OnNetworkUnavailableDialogClickListener())) {
			// Region data must be loaded before showTos can validate or map country codes.
			if (RegionsHelper.get(this).hasRegionsInitialized()) {
				showTos();
			} else {
				mGetRegionsTask = new AsyncWorkflowTask.Builder<List<IdentityRegion>>(this, new GetRegionsWorkflow(this))
						.setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
						.addUnexpectedExpHandler(new GeneralErrorHandler(true))
						.addResultHandler(new LegalTipsTosHandler())
						.build();
				mGetRegionsTask.executeOnThreadPool();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mActivityHelper != null) {
			// Hides the system bars again on each resume while in OOBE mode.
			if (mActivityHelper.isOOBE()) {
				SystemBarHelper.hideSystemBars(getWindow());
			}
		}
	}

	private class LegalTipsTosHandler implements Workflow.ResultHandler<List<IdentityRegion>> {
		@Override
		public boolean onResult(final Activity activity, final List<IdentityRegion> result) {
			showTos();
			return true;
		}
	}
	
	private void showTos(){
		mLogger.verbose();
		String url = null;
		int title = 0;
		
		// 1. Get default country code
		String countryCode = getIntent().getStringExtra("com.htc.cs.identity.COUNTRY_CODE");
		boolean isValid = RegionsHelper.get(this).findRegionByCountryCode(countryCode, false) != null;
		// A missing or unknown code falls back to the default locale. For example, en-GB gives
		// en_GB, and a locale with no country gives just en.
		if (isValid == false) {
			Locale currentLocale = Locale.getDefault();
			StringBuilder languageCountryBuilder = new StringBuilder();
			languageCountryBuilder.append(currentLocale.getLanguage());
			if (!TextUtils.isEmpty(currentLocale.getCountry())) {
				languageCountryBuilder.append("_");
				languageCountryBuilder.append(currentLocale.getCountry());
			}
			countryCode = languageCountryBuilder.toString();
		}
		
		// 2. Get TOS URL
		if ((getPackageName() + ".SHOW_LEARN_MORE").equals(getIntent().getAction())) {
			url = new ConfigurationResource(this).getLearnMoreUrl(countryCode);
			title = R.string.dialog_title_data_usage_learnmore;
		} else if ((getPackageName() + ".SHOW_PRIVACY_POLICY").equals(getIntent().getAction())) {
			url = new ConfigurationResource(this).getPrivacyPolicyUrl(countryCode);
			title = R.string.dialog_title_privacy_policy;
		} else {
			// TOS url has no language code.
			// e.g. en_us is wrong. us is correct url.
			if(!TextUtils.isEmpty(countryCode) && countryCode.contains("_")){
				// Country Code (e.g. en_gb)
				final String region = countryCode.substring(countryCode.indexOf('_')+1);
				final IdentityRegion rgn = RegionsHelper.get(this).findRegionByCountryCode(region, true);
				countryCode = rgn.getCountryCode();
			}
			url = new ConfigurationResource(this).getPendingLegalDocsUrl(countryCode, null);
			title = R.string.dialog_title_term_of_service;
		}

		// If a fragment identifier is specified, append it to the url.
		String fragment = getIntent().getStringExtra("com.htc.cs.identity.URL_FRAGMENT_IDENTIFIER");
		// Only values that begin with # are appended; #section, for example, is added verbatim to
		// the end of the chosen URL.
		if (!TextUtils.isEmpty(fragment) && fragment.startsWith("#")) {
			url += fragment;
		}

		mLogger.debugS("URL: ", url);
		mTermDialog = TermDialog.newInstance(title, url);
		// Dismissing the dialog finishes the activity through onDismiss.
		mTermDialog.setOnDismissListener(this);
		DialogFragmentUtils.showDialog(this, mTermDialog, true);
	}

	private class OnNetworkUnavailableDialogClickListener implements NetworkUnavailableDialog.OnClickListener {
		@Override
		public void onClick(final NetworkUnavailableDialog dialog, final int which) {
			finish();
			// The zero arguments remove the closing animation; onDismiss does the same.
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		finish();
		overridePendingTransition(0, 0);
	}

}
