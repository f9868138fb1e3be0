/*
 * Shows a non-cancelable dialog that asks the user to re-enter the account's user name and
 * password, then starts a background re-sign-in workflow that depends on the account's native sub
 * type. createDialogInternal reads the arguments packed by newInstance, decides email or phone
 * from the account's user data, and inflates the layout through buildLayout, which relies on that
 * sub type already being set. Two TextWatchers keep OK enabled only while both fields hold text,
 * and an on-show listener starts it disabled. On OK, the password goes through
 * Whirlpool.getWhirlpoolHash and then to triggerSignInWithEmail or triggerSignInWithPhone. For
 * request type 2, either button only finishes the activity.
 */
package com.htc.cs.identity.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.htc.cs.identity.EditEmailAddrList;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.R;
import com.htc.cs.identity.activity.AccountAuthenticatorActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.notification.IntentNotificationHelper;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workflow.ReSignInWithPhoneNumberWorkflow;
import com.htc.cs.identity.workflow.ReSignInWorkflow;
import com.htc.cs.identity.workflowhandler.NeedVerifyEmailHandler;
import com.htc.cs.identity.workflowhandler.ReSignInAccountSuspendedHandler;
import com.htc.cs.identity.workflowhandler.ReSignInInvalidCredentialsHandler;
import com.htc.cs.identity.workflowhandler.ReSignInSuccessHandler;
import com.htc.cs.identity.workflowhandler.ReSigninGeneralErrorHandler;
import com.htc.lib1.cs.Whirlpool;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;

public class RequestCredentialsDialog extends HtcStyleDialogFragment {
	private HtcLogger mLogger;
	private AutoCompleteTextView mEditUserName;
	private TextView mEditUserPassword;

	/**
	 * Copied from the arguments in createDialogInternal and forwarded, together with mAppId and
	 * mAppScope, to both workflows and their error handlers.
	 */
	private String mAppClientId;
	private String mAppId;
	private String mAppScope;
	/**
	 * Set once per dialog creation. buildLayout and the OK handler both branch on it, so it must
	 * be assigned before buildLayout runs.
	 */
	private HtcNativeAccountSubType mNativeAccountSubType;

	public RequestCredentialsDialog() {
		mLogger = new IdentityLoggerFactory(this).create();
	}

	/**
	 * Stores the inputs as fragment arguments so they survive recreation. requestType 1 means
	 * confirm, 2 means update, and any other value means request, as the switches in
	 * createDialogInternal and buildLayout read it.
	 */
	public static RequestCredentialsDialog newInstance(final String username,
			int requestType, final String appClientId, final String appId,
			final String appScope) {
		final RequestCredentialsDialog f = new RequestCredentialsDialog();
		final Bundle args = new Bundle();
		args.putString("username", username);
		args.putInt("requestType", requestType);
		args.putString("appClientId", appClientId);
		args.putString("appId",
				appId);
		args.putString("appScope",
				appScope);
		f.setArguments(args);
		// Not cancelable, so back or an outside touch cannot close it; the user has to press a
		// button.
		f.setCancelable(false);

		return f;
	}

	@Override
	public Dialog createDialogInternal(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		this.mAppClientId = args.getString("appClientId");
		this.mAppId = args.getString("appId");
		this.mAppScope = args.getString("appScope");
		final int requestType = args.getInt("requestType");
        // A null or empty user name leaves the field blank.
        final String username = args.getString("username", null);
		// isPhoneRegisteredAccount rethrows a missing account as IllegalStateException, so dialog
		// creation fails in that case.
		this.mNativeAccountSubType = isPhoneRegisteredAccount(getActivity()) ? HtcNativeAccountSubType.NATIVE_SUB_TYPE_PHONE : HtcNativeAccountSubType.NATIVE_SUB_TYPE_EMAIL;
		// Must come after the sub type assignment above, because buildLayout picks its texts by
		// mNativeAccountSubType.
		View layout = buildLayout(requestType);
		this.mEditUserName = (AutoCompleteTextView) layout.findViewById(R.id.input_username);
		this.mEditUserPassword = (TextView) layout
				.findViewById(R.id.input_password);
		
		if (!TextUtils.isEmpty(username)) {
    		this.mEditUserName.setText(username);
    	}

		// Both fields get the same check, so typing in either one re-evaluates OK. The prefilled
		// text was set before this watcher was attached, so it fires no callback.
		this.mEditUserName.addTextChangedListener(new PositiveButtonEnabler());
		EditEmailAddrList.setAutoCompleteAdapterDelay(getActivity(), this.mEditUserName); 
		this.mEditUserPassword.addTextChangedListener(new PositiveButtonEnabler());

		Dialog dialog;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		RequestCredentialsDialogListener requestCredentialsListener = new RequestCredentialsDialogListener();
		UpdateCredentialsDialogListener updateCredentialsListener = new UpdateCredentialsDialogListener();

		// For example, requestType 2 uses the update title and UpdateCredentialsDialogListener, so
		// the typed credentials are never submitted.
		switch (requestType) {
		case 1:
			dialogBuilder.setTitle(R.string.dialog_title_confirm_credentials);
			dialogBuilder.setPositiveButton(R.string.va_ok, requestCredentialsListener);
			dialogBuilder.setNegativeButton(R.string.va_cancel, requestCredentialsListener);
			break;
		case 2:
			dialogBuilder.setTitle(R.string.dialog_title_update_credentials);
			dialogBuilder.setPositiveButton(R.string.va_ok, updateCredentialsListener);
			dialogBuilder.setNegativeButton(R.string.va_cancel, updateCredentialsListener);
			break;
		default:
			dialogBuilder.setTitle(R.string.dialog_title_request_credentials);
			dialogBuilder.setPositiveButton(R.string.va_ok, requestCredentialsListener);
			dialogBuilder.setNegativeButton(R.string.va_cancel, requestCredentialsListener);
			break;
		}

		dialogBuilder.setView(layout);
		dialog = dialogBuilder.create();
		// Registers PositiveButtonDisabler. OK stays off until a watcher fires, and a prefilled
		// user name alone cannot enable it because the password starts empty.
		addOnShowListener(new PositiveButtonDisabler());
		return dialog;
	}
	
	@SuppressLint("InflateParams")
	private View buildLayout(int requestType) {
		final LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(
                R.layout.specific_dialog_request_credentials, null);
        TextView requestCredentialsText = (TextView)layout.findViewById(R.id.txt_request_credentials);
        TextView inputUserName = (TextView)layout.findViewById(R.id.input_username);
        TextView inputUserNameDescription = (TextView)layout.findViewById(R.id.txt_user_name);

        if (this.mNativeAccountSubType == HtcNativeAccountSubType.NATIVE_SUB_TYPE_EMAIL) {
            switch (requestType) {
               case 1:
                   requestCredentialsText.setText(R.string.dialog_msg_confirm_credentials);
                   break;
               case 2:
                   requestCredentialsText.setText(R.string.dialog_msg_update_credentials);
                   inputUserName.setFocusable(false);
                   break;
               default:
                   requestCredentialsText.setText(R.string.dialog_msg_request_credentials);
                   break;
            }
        } else {
            requestCredentialsText.setText(R.string.dialog_msg_request_credentials_phone);
            inputUserNameDescription.setText(R.string.hint_sign_up_phone_number);
            inputUserName.setEnabled(false);
        }

		return layout;
	}

    /**
     * True only when the sub type is exactly "com.htc.cs" and the native sub type is "phone". Any
     * other combination, including null values, counts as email.
     */
    private boolean isPhoneRegisteredAccount(Context context) {
        try {
            UserDataHelper userDataHelper = new HtcAuthenticatorHelper(context).getUserDataHelper();
            return "com.htc.cs".equals(userDataHelper.getSubType())
                    && "phone".equals(
                    userDataHelper.getHtcNativeAccountSubType());
        } catch (HtcAccountNotExistsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

	/**
	 * Runs ReSignInWorkflow with a progress dialog. A result goes to ReSignInSuccessHandler, model
	 * exceptions go to the suspended, invalid-credential and verify-email handlers, and unexpected
	 * ones go to the general error handler. Those error handlers receive the workflow's email
	 * address rather than the raw input.
	 */
	private void triggerSignInWithEmail(final String username, final String whpassword) {
		final ReSignInWorkflow workflow = new ReSignInWorkflow(getActivity(),
				ServiceNameUtils.getSourceService(getActivity().getIntent()),
				whpassword, username, mAppClientId,
				mAppId, mAppScope);
		final AsyncWorkflowTask<String> resigninTask = new AsyncWorkflowTask.Builder<String>(
				getActivity(), workflow)
				.setProgressDialog(
						HtcProgressDialog.newInstance(getActivity(), getActivity().getString(R.string.dialog_msg_please_wait)))
				.addResultHandler(
                        new ReSignInSuccessHandler((AccountAuthenticatorActivity) getActivity()))
				.addModelExpHandler(
						new ReSignInAccountSuspendedHandler())
				.addModelExpHandler(
						new ReSignInInvalidCredentialsHandler(workflow.getEmailAddress(),
								mAppClientId,
								mAppId, mAppScope, NativeAccountSubType.SUB_TYPE_EMAIL))
                .addModelExpHandler(
                        new NeedVerifyEmailHandler((AccountAuthenticatorActivity) getActivity()))
				.addUnexpectedExpHandler(
						new ReSigninGeneralErrorHandler(
                                workflow.getEmailAddress(),
                                mAppClientId, mAppId, mAppScope))
				.build();
		// Queued on the shared SIGN_IN_WORKFLOW_EXECUTOR, which the phone path also uses.
		resigninTask.executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
	}

	/**
	 * Same pipeline as the email path but with the phone workflow and no verify-email handler. The
	 * invalid-credential and general error handlers receive the typed user name, and the former
	 * also receives SUB_TYPE_PHONE.
	 */
	private void triggerSignInWithPhone(final String username,
			final String whpassword) {
		final ReSignInWithPhoneNumberWorkflow workflow = new ReSignInWithPhoneNumberWorkflow(
				getActivity(),
				ServiceNameUtils.getSourceService(getActivity().getIntent()),
				whpassword, username, mAppClientId, mAppId, mAppScope);
		final AsyncWorkflowTask<String> resigninTask = new AsyncWorkflowTask.Builder<String>(
				getActivity(), workflow)
				.setProgressDialog(
						HtcProgressDialog.newInstance(getActivity(),
								getActivity().getString(
										R.string.dialog_msg_please_wait)))
				.addResultHandler(
						new ReSignInSuccessHandler(
								(AccountAuthenticatorActivity) getActivity()))
				.addModelExpHandler(
						new ReSignInAccountSuspendedHandler())
				.addModelExpHandler(
						new ReSignInInvalidCredentialsHandler(username,
								mAppClientId, mAppId,
								mAppScope,
								NativeAccountSubType.SUB_TYPE_PHONE))
				.addUnexpectedExpHandler(
						new ReSigninGeneralErrorHandler(
								username, mAppClientId,
								mAppId, mAppScope))
				.build();
		resigninTask.executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
	}

	/**
	 * Cancel raises a credentials-changed notification for mAppId and finishes the activity. OK
	 * dismisses first, then reads the fields and starts a sign-in.
	 */
	private class RequestCredentialsDialogListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (Dialog.BUTTON_NEGATIVE == which) {
				new IntentNotificationHelper(getActivity(),
						R.drawable.stat_notify_htc_direct)
						.raiseCredentialsChangedNotification(mAppId);

				getActivity().finish();
			} else if (Dialog.BUTTON_POSITIVE == which) {
				// The field references are still held after dismissal, so their text can be read
				// below.
				DialogFragmentUtils.dismissDialog(getActivity(),
						RequestCredentialsDialog.this);

				String username = mEditUserName.getText().toString();
				String whpassword = Whirlpool
						.getWhirlpoolHash(mEditUserPassword.getText()
								.toString());

				// An empty user name is only logged; the dialog is already gone and no workflow
				// starts.
				if (TextUtils.isEmpty(username)) {
					mLogger.error("username is empty");
				} else if (getActivity() instanceof AccountAuthenticatorActivity) {
					if (mNativeAccountSubType == HtcNativeAccountSubType.NATIVE_SUB_TYPE_EMAIL) {
						triggerSignInWithEmail(username, whpassword);
					} else {
						triggerSignInWithPhone(username, whpassword);
					}
				} else {
					mLogger.error("The parent activity must be an AccountAuthenticatorActivity.");
				}
			}
		}

	}

	/**
	 * Used for request type 2; either button only finishes the activity.
	 */
	private class UpdateCredentialsDialogListener implements
			DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			getActivity().finish();
		}

	}

	/**
	 * Example: a user name of "a" with an empty password keeps OK disabled, and typing one
	 * password character enables it.
	 */
	private class PositiveButtonEnabler implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			final boolean enabled = !TextUtils.isEmpty(mEditUserName.getText().toString())
					&& !TextUtils.isEmpty(mEditUserPassword.getText().toString());

			// Enable or disable the positive button.
			final AlertDialog dialog = ((AlertDialog) getDialog());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
					enabled);
		}
	}

	/**
	 * Runs when the dialog is displayed, so OK starts disabled before any watcher has fired.
	 */
	private class PositiveButtonDisabler implements DialogInterface.OnShowListener {

		@Override
		public void onShow(final DialogInterface dialog) {
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}


	}

	/**
	 * Private to this dialog and distinct from NativeAccountSubType, which the handlers take.
	 */
	private enum HtcNativeAccountSubType {
		NATIVE_SUB_TYPE_EMAIL, NATIVE_SUB_TYPE_PHONE
	}
}
