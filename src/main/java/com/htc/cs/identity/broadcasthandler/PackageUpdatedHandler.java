/*
 * Cancels the update-available notification, then, only if an account exists, checks the account's
 * user-data key set and rebuilds it when reading it throws MissingUserDataException. A missing
 * account is logged, not thrown.
 */
package com.htc.cs.identity.broadcasthandler;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.notification.IdentityNotification;
import com.htc.cs.identity.notification.NotificationHelper;
import com.htc.cs.identity.receiver.AbstractIntentServiceBroadcastReceiver;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * Runs once the app or the firmware has been updated: the "update available" notification is
 * withdrawn, and an account's user-data key set, which older versions did not keep, is rebuilt.
 */
public final class PackageUpdatedHandler implements AbstractIntentServiceBroadcastReceiver.BroadcastHandler {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    @Override
    public void handle(Context context, String action, Uri data, Bundle extras) {
        // Runs before the account check, so the notification is withdrawn even when no one is
        // signed in.
        new NotificationHelper(context).cancel(IdentityNotification.PACKAGE_UPDATE_AVAILABLE);

        HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(context);
        if (!accountHelper.accountExists()) {
            return;
        }
        try {
            UserDataHelper userData = accountHelper.getUserDataHelper();
            try {
                // Only a probe: the set it returns is discarded, and only its
                // MissingUserDataException leads to the rebuild.
                userData.getUserDataKeySet();
            } catch (MissingUserDataException e) {
                mLogger.info("No user-data key set after the update. Rebuild it.");
                userData.rebuildKeySet();
            }
        } catch (HtcAccountNotExistsException e) {
            mLogger.warning(e);
        }
    }
}
