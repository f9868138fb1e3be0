/*
 * Result handler that receives an auth key and reads the email-verified flag from the account's
 * user data. If the email is verified, it shows a toast and finishes the activity. If it is
 * unverified and skipDialog is set, it opens a mail app and finishes. Otherwise it shows
 * EmailNotificationDialog, which finishes the activity later only if finishActivityOnDialogDismiss
 * is set. It returns true in every branch that completes.
 */
package com.htc.cs.identity.emailverification;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.htc.cs.identity.EmailAccountUtils;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

public final class EmailNotificationLoginSuccessedHandler implements Workflow.ResultHandler<String> {

	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	private String mEmailAddress;
	private boolean mSkipDialog;
	private boolean mFinishActivity;

	public EmailNotificationLoginSuccessedHandler(String emailAddress, boolean skipDialog,
			boolean finishActivityOnDialogDismiss) {

		if (TextUtils.isEmpty(emailAddress)) throw new IllegalArgumentException("'emailAddress' is null or empty.");

		mLogger.verboseS(emailAddress, skipDialog);

		mEmailAddress = emailAddress;
		mSkipDialog = skipDialog;
		mFinishActivity = finishActivityOnDialogDismiss;
	}

	@Override
	public boolean onResult(Activity anchor, String authKey) {
		HtcAuthenticatorHelper helper = new HtcAuthenticatorHelper(anchor);
		boolean isEmailVerified = false;
		try {
			isEmailVerified = helper.getUserDataHelper().isEmailVerified();
		} catch (MissingUserDataException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} catch (HtcAccountNotExistsException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

		if (isEmailVerified) {
			// Show toast if email has been verified.
			ToastUtils.showText(anchor, R.string.toast_txt_email_verified);
			anchor.finish(); // Do not resume if email is verified and login succeeded.
		} else if (mSkipDialog) {
			Intent mailIntent = EmailAccountUtils.getEmailActivityIntent(anchor, mEmailAddress);
			try {
				// A launch failure is only logged, and the activity finishes either way.
				anchor.startActivity(mailIntent);
			} catch (Exception e) {
				// Ignore exception.
				mLogger.error(e);
			}
			anchor.finish();
		} else {
			// Show dialog if email has not been verified.
			EmailNotificationDialog dialog = EmailNotificationDialog.newInstance(mEmailAddress, authKey,
					ServiceNameUtils.getSourceService(anchor.getIntent()), mFinishActivity);
			DialogFragmentUtils.showDialog(anchor, dialog);
		}

		return true;
	}
}
