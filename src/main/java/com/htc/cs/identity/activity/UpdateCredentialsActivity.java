/*
 * Handles an update-credentials request for the calling app. It finishes at once if the caller
 * fails the launch permission check or does not match the integratedAppId in the
 * ADD_ACCOUNT_OPTIONS bundle. Otherwise it sets the authenticator result to the current account's
 * name and type, then shows the credentials dialog with the caller's client id, app id and scope.
 * If no account exists, it reports an authenticator exception instead and shows no dialog.
 */
package com.htc.cs.identity.activity;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.dialog.RequestCredentialsDialog;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.app.DialogFragmentUtils;

public class UpdateCredentialsActivity extends AccountAuthenticatorActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the caller that Android names is trusted: the calling app starts this screen for a result.
		final String androidPkg = getCallingPackage();
		if (!PermissionCheckUtils.allowToLaunchIntent(this, androidPkg)) {
			mLogger.warning("Permission denied. Finish Activity right now.");
			finish();
		} else {
			final Bundle options = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
			final String integratedAppId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppId");
			final String integratedAppClientId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppClientId");
			final String integratedAppScope = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppScope");

			// The options' integratedAppId must equal the calling package that Android reports, so
			// a caller cannot pass another app's id.
			if (!androidPkg.equals(integratedAppId)) {
				mLogger.error("This request might be an impersonation. Finish Activity right now.");
				finish();
			} else {
				try {
					// 2. Get current selected account name
					final HtcAuthenticatorHelper accntHelper = new HtcAuthenticatorHelper(this);
					final String name = accntHelper.getName();

					// 3. Inherits the latest name
					final Bundle result = new Bundle();
					result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.htc.cs");
					result.putString(AccountManager.KEY_ACCOUNT_NAME, name);
					// Set before the dialog is shown, so the account type and name are already in
					// place as the result.
					setAccountAuthenticatorResult(result);

					// 4. Launch dialog according to result from step #2.
					DialogFragmentUtils.showDialog(this, RequestCredentialsDialog.newInstance(name,
							2, integratedAppClientId, integratedAppId,
							integratedAppScope));
					
				} catch (HtcAccountNotExistsException e) {
					setAccountAuthenticatorException(4, e.getMessage());
				}
			}
		}
	}

}
