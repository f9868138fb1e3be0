/*
 * Handles model exceptions raised while creating an account. For PhoneNumberNotAvailableException,
 * it shows a non-cancelable phone-in-use dialog and returns true. If the host is a
 * CreateAccountActivity, it also reloads the captcha. Every other exception is declined by
 * returning false.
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
import com.htc.cs.identity.exception.PhoneNumberNotAvailableException;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.app.SelfLogDialog;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

public class CreateAccountPhoneNumberNotAvailableHandler implements Workflow.ModelExceptionHandler {

	private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	@Override
	public boolean onException(Activity activity, ModelException e) {
		mLogger.info(e);
		boolean result;
		if (e instanceof PhoneNumberNotAvailableException) {
			PhoneNumberInUseDialog phoneInUseDialog = new PhoneNumberInUseDialog();
			// With cancel disabled, the user must press OK to dismiss the dialog.
			phoneInUseDialog.setCancelable(false);
			DialogFragmentUtils.showDialog(activity, phoneInUseDialog);

			// The cast is guarded, so other host activities only see the dialog.
			if (activity instanceof CreateAccountActivity) {
				CreateAccountActivity sigupActivity = (CreateAccountActivity) activity;
				// Requests a new captcha after the failed attempt, with null for both arguments.
				sigupActivity.loadCaptcha(null, null);
			}

			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Declared static so the dialog fragment can be rebuilt by class name after a configuration
	 * change without a handler instance.
	 */
	public static class PhoneNumberInUseDialog extends SelfLogDialog {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new HtcAlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_phone_number_unavailable).setMessage(R.string.dialog_msg_phone_number_unavailable)
					.setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			// Applies the activity's system UI settings to the dialog so it matches its host.
			DialogSystemUiUtils.alignSystemUI(getActivity(), dialog);
			return dialog;
		}
	}
}
