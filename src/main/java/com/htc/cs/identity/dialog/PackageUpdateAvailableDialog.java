/*
 * Asks the user to update the app. OK starts a store-search activity inside this package. An
 * optional Cancel posts an update notification and finishes the host activity. The dialog is never
 * cancelable, so pressing a button is the only way to close it.
 */
package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.R;
import com.htc.cs.identity.notification.IntentNotificationHelper;

/**
 * The dialog that prompts user for updating the package to the latest version.
 */
public class PackageUpdateAvailableDialog extends HtcStyleDialogFragment {
	/**
	 * Create a new instance.
	 * @param noCancel True if this dialog cancellation is disallowed, false otherwise.
	 */
	public static PackageUpdateAvailableDialog newInstance(boolean noCancel) {
		PackageUpdateAvailableDialog me = new PackageUpdateAvailableDialog();
		// Non-cancelable whatever noCancel is; noCancel only decides whether a Cancel button
		// exists.
		me.setCancelable(false);

		Bundle args = new Bundle();
		// Stored inverted: noCancel=true stores false, so no negative button is added.
		args.putBoolean("negativeButton", !noCancel);
		me.setArguments(args);
		return me;
	}

	@Override
	public Dialog createDialogInternal(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_update_htc_account)
				.setMessage(R.string.dialog_msg_update_htc_account)
		        .setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						Intent intentSearchAppStore = new Intent("com.htc.cs.identity.SEARCH_APP_STORE");
                        // setPackage limits resolution to components of this app, and the extra
                        // carries the same package name.
                        intentSearchAppStore.setPackage(getActivity().getPackageName());
						intentSearchAppStore.putExtra("com.htc.cs.identity.PACKAGE_NAME", getActivity().getPackageName());
						dialog.dismiss();

						// Request code 1; the result goes to the host activity's onActivityResult,
						// not to this fragment.
						getActivity().startActivityForResult(intentSearchAppStore, 1);
					}
		        });

		// A missing key reads as false, which means no Cancel button.
		boolean isNegativeAllowed = getArguments().getBoolean("negativeButton", false);
		if (isNegativeAllowed) {
			dialogBuilder.setNegativeButton(R.string.va_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
                    IntentNotificationHelper helper
                            = new IntentNotificationHelper(getActivity(), R.drawable.stat_notify_htc_direct);
					helper.raisePackageUpdateAvailableNotification();
					dialog.dismiss();
					// The notification is raised before the host activity is finished.
					getActivity().finish();
				}
			});
		}

		Dialog dialog = dialogBuilder.create();
	    return dialog;
	}

	/**
	 * Only calls super; no extra behavior.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
