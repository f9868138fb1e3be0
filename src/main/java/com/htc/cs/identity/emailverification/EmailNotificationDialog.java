/*
 * Non-cancelable dialog fragment asking the user to verify an email address. newInstance checks
 * the email and auth key and stores them, the finish flag and the source service in the fragment
 * arguments. createDialogInternal reads those back into fields, so they survive fragment
 * recreation. The message carries the address and a resend link that runs
 * ResendVerificationEmailWorkflow on the thread pool behind a progress dialog. The positive button
 * opens a mail app for the address and the negative one just closes; both dismiss the dialog and,
 * when the flag is set, finish the host activity.
 */
package com.htc.cs.identity.emailverification;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.cs.identity.EmailAccountUtils;
import com.htc.cs.identity.R;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.HtcStyleDialogFragment;
import com.htc.cs.identity.widget.LinkableTextView;
import com.htc.cs.identity.workflow.ResendVerificationEmailWorkflow;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;

public class EmailNotificationDialog extends HtcStyleDialogFragment {

	/**
	 * Filled from the arguments in createDialogInternal and read by the click listeners, so they
	 * stay unset until the dialog is built.
	 */
	private String mEmailAddress;
	private String mAuthKey;
	private String mSourcePackage;
	private boolean mFinishActivity;

	/**
	 * Create a dialog to notify users to verify email address.
	 * 
	 * @param emailAddress
	 * @param authKey
	 * @param sourcePackage
	 * @param finishActivityOnDialogDismiss
	 * @return
	 */
	public static EmailNotificationDialog newInstance(String emailAddress, String authKey, String sourcePackage,
			boolean finishActivityOnDialogDismiss) {

		if (TextUtils.isEmpty(emailAddress)) {
			throw new IllegalArgumentException("'emailAddress' is null or empty.");
		}

		if (TextUtils.isEmpty(authKey)) {
			throw new IllegalArgumentException("'authKey' is null or empty.");
		}

		EmailNotificationDialog dlg = new EmailNotificationDialog();
		Bundle args = new Bundle();
		args.putString("authKey", authKey);
		args.putString("email", emailAddress);
		args.putBoolean("finishActivity", finishActivityOnDialogDismiss);
		// The source package is stored through ServiceNameUtils and read back with
		// ServiceNameUtils.getSourceService, so both sides must use the same helper.
		dlg.setArguments(ServiceNameUtils.passSourceService2Bundle(args, sourcePackage));
		// Back presses and outside touches cannot close the dialog; the user has to pick a button.
		dlg.setCancelable(false);
		return dlg;
	}

	@Override
	public Dialog createDialogInternal(Bundle savedInstanceState) {

		// Get arguments.
		Bundle args = getArguments();
		// Arguments are null only for an instance not made by newInstance, and the fields then
		// keep their defaults.
		if (args != null) {
			mAuthKey = args.getString("authKey");
			mEmailAddress = args.getString("email");
			mFinishActivity = args.getBoolean("finishActivity");
			mSourcePackage = ServiceNameUtils.getSourceService(args);
		}

		// Confirmation dialog.
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_email_verification)
				.setView(getMessageView(mEmailAddress))
				.setPositiveButton(R.string.dialog_btn_open_mail, new OnOpenMailClickListener())
				.setNegativeButton(R.string.dialog_btn_later, new OnLaterClickListener())
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Returning false leaves every key event unconsumed.
						return false;
					}
				})
				.create();

		return dialog;
	}

	private View getMessageView(String emailAddress) {

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because AlertDialog's setView attaches it.
		View v = inflater.inflate(R.layout.common_message_email_verify, null);

		LinkableTextView textMessage = (LinkableTextView) v.findViewById(R.id.txt_verify_email);
		if (textMessage != null) {
			// Two LinkText entries go with the message string: the address, as plain text, and the
			// localized resend label bound to OnResendClickListener.
			textMessage.setLinkableText(R.string.dialog_msg_email_verification, new LinkableTextView.LinkText[] {
					new LinkableTextView.LinkText(emailAddress, null), // if second argument is null, it just output text.
					new LinkableTextView.LinkText(getString(R.string.dialog_link_resend), new OnResendClickListener()) });
		}
		return v;
	}

	private class OnResendClickListener extends ClickableSpan {

		@Override
		public void updateDrawState(TextPaint ds) {
			// Keeps the theme's link color but drops the underline that ClickableSpan draws by
			// default.
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {

			// Each tap starts a new workflow, and this dialog stays open while the progress dialog
			// shows.
			ResendVerificationEmailWorkflow resendVerifyEmailWorkflow =
					new ResendVerificationEmailWorkflow(getActivity(), mEmailAddress, mAuthKey, mSourcePackage);
			AsyncWorkflowTask<Void> asyncWorkflowTask =
					new AsyncWorkflowTask.Builder<Void>(getActivity(), resendVerifyEmailWorkflow)
							.setProgressDialog(HtcProgressDialog.newInstance(getActivity(),
									getString(R.string.dialog_msg_please_wait)))
							.addUnexpectedExpHandler(new GeneralErrorHandler())
							.build();
			asyncWorkflowTask.executeOnThreadPool();
		}
	}

	private class OnOpenMailClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent mailIntent = EmailAccountUtils.getEmailActivityIntent(getActivity(), mEmailAddress);
			try {
				// startActivity can throw, for example ActivityNotFoundException when no mail app
				// handles the intent. The error is only logged.
				getActivity().startActivity(mailIntent);
			} catch (Exception e) {
				// Ignore exception.
				mLogger.error(e);
			} finally {
				// Runs whether or not the mail app opened, so the dialog always closes and the
				// activity finishes when requested.
				dialog.dismiss();
				if(mFinishActivity){
					getActivity().finish();
				}
			}
		}

	}

	private class OnLaterClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closes without starting anything, and with mFinishActivity set the host activity
			// ends just as on the open-mail path.
			dismiss();
			if(mFinishActivity){
				getActivity().finish();
			}
		}

	}

}
