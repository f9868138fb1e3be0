/*
 * Handles model exceptions raised while creating an account. When the exception is
 * EmailNotAvailableException, it shows a non-cancelable email-in-use dialog and returns true. If
 * the host is a CreateAccountActivity, it also reloads the captcha. Any other exception gets
 * false, meaning not handled.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.cs.identity.DialogSystemUiUtils;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.activity.CreateAccountActivity;
import com.htc.cs.identity.exception.EmailNotAvailableException;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.app.SelfLogDialog;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

public class CreateAccountEmailNotAvailableHandler implements Workflow.ModelExceptionHandler {

	private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	@Override
	public boolean onException(Activity activity, ModelException e) {
		mLogger.info(e);
		boolean result;
		if (e instanceof EmailNotAvailableException) {
			EmailInUseDialog emailInUseDialog = new EmailInUseDialog();
			// Not cancelable, so the dialog closes only through its OK button.
			emailInUseDialog.setCancelable(false);
			DialogFragmentUtils.showDialog(activity, emailInUseDialog);

			// Only the sign-up activity has a captcha to refresh; any other host just gets the
			// dialog.
			if (activity instanceof CreateAccountActivity) {
				CreateAccountActivity sigupActivity = (CreateAccountActivity) activity;
				// Reloads the captcha after the rejected attempt, passing both arguments as null.
				sigupActivity.loadCaptcha(null, null);
			}

			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Static nested class so the fragment framework can recreate it from its class alone, without
	 * an outer handler instance.
	 */
	public static class EmailInUseDialog extends SelfLogDialog {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new HtcAlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_email_unavailable).setMessage(R.string.dialog_msg_email_unavailable)
					.setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			// Matches the dialog's system UI to the host activity before it is shown.
			DialogSystemUiUtils.alignSystemUI(getActivity(), dialog);
			return dialog;
		}
	}
}
