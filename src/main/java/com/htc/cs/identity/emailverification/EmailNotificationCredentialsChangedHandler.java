/*
 * Workflow exception handler that acts only on InvalidCredentialsException. It shows a
 * credentials-changed toast, raises the credentials-changed notification for the requesting
 * package and the email-unverified notification, then finishes the anchor activity. Any other
 * exception returns false and is left unhandled.
 */
package com.htc.cs.identity.emailverification;

import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.notification.IntentNotificationHelper;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

public class EmailNotificationCredentialsChangedHandler implements Workflow.ModelExceptionHandler {

	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	@Override
	public boolean onException(Activity anchor, ModelException exception) {

		mLogger.info(exception);

		boolean handled = true;

		if (exception instanceof InvalidCredentialsException) {
			ToastUtils.showText(anchor, R.string.toast_txt_error_credentials_changed);

			// The add-account options come from this extra on the launching intent. They are only
			// consulted when getCallingPackage is empty, which happens when the activity was not
			// started for a result.
			Bundle options = anchor.getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
			// Fall back to the package name in the add-account options if there is no calling package.
			String sourcePackage = !TextUtils.isEmpty(anchor.getCallingPackage()) ? anchor.getCallingPackage()
					: IdentityAuthenticatorHelper.getStringFromBundle(options, AccountManager.KEY_ANDROID_PACKAGE_NAME);

			IntentNotificationHelper notificationHelper = new IntentNotificationHelper(anchor,
					R.drawable.stat_notify_htc_direct);
			notificationHelper.raiseCredentialsChangedNotification(sourcePackage);
			notificationHelper.raiseEmailUnverifiedNotification(false);

			anchor.finish();
		} else {
			handled = false;
		}

		return handled;
	}
}
