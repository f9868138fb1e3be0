/*
 * Reacts to the system's account-changed broadcast by detecting that the identity account has just
 * been removed and undoing local state for it. Removal is inferred by comparing the live check
 * from HtcAuthenticatorHelper with an "accountExisted" flag kept in shared preferences. Cleanup
 * runs only when the stored flag is true and no live account exists. It disables two receivers,
 * broadcasts completion, cancels notifications, clears the preferences and user data, and deletes
 * cached avatar files.
 */
package com.htc.cs.identity.broadcasthandler;

import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.htc.cs.identity.BroadcastUtils;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityDefs;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.SharedPrefsHelper;
import com.htc.cs.identity.notification.NotificationHelper;
import com.htc.cs.identity.receiver.AbstractIntentServiceBroadcastReceiver;
import com.htc.cs.identity.receiver.AccountChangedReceiver;
import com.htc.cs.identity.receiver.SystemBootCompletedReceiver;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.app.AppComponentSettingUtils;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.File;

public final class AccountRemovelHandler implements AbstractIntentServiceBroadcastReceiver.BroadcastHandler {

	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	@Override
	public void handle(Context context, String action, Uri data, Bundle extras) {
		SharedPrefsHelper sharedPrefs = new SharedPrefsHelper(context, "account_prefs",
				"com.htc.cs.identity.receivers.handlers.AccountAddRemoveHandler");

		if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
			// Held across both the check and the cleanup, so other code that synchronizes on the
			// same lock can't change account state between the comparison and the reset.
			synchronized (IdentityDefs.ACCOUNT_CHANGE_LOCK) {
				// Check whether the HTC account has been removed
				HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(context);
				boolean accountExist = accountHelper.accountExists();
				boolean accountExistInPerference = sharedPrefs.getBoolean("accountExisted", false);

				mLogger.debug("accountExistInPerference = ", accountExistInPerference, ", accountExist = ", accountExist);
				// If the flag was never stored, its default of false means nothing is cleaned up,
				// even when no account exists.
				if (accountExistInPerference && !accountExist) {
					mLogger.info("HTC Account is removed from the system.");

					// Disable the receivers
		        	AppComponentSettingUtils.disable(context, AccountChangedReceiver.class);
		        	AppComponentSettingUtils.disable(context, SystemBootCompletedReceiver.class);

				    BroadcastUtils.removeAccountCompleted(context);

				    // Cancel all notifications
				    new NotificationHelper(context).cancelAll();

					// Reset the preference
					sharedPrefs.clear();

					// Reset the user data
					UserDataHelper.reset();

					// Clear the avatar cache if existing.
					File avatarPath = new File(context.getCacheDir() + "/avatar_icon");
					// Deletes only the files directly inside the folder; the folder itself stays.
					if (avatarPath.exists()) {
						for (File file : avatarPath.listFiles()) {
				            file.delete();
				        }
					}
				}
			}
		}
	}

}
