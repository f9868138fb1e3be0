package com.htc.cs.identity.broadcasthandler;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.notification.IntentNotificationHelper;
import com.htc.cs.identity.receiver.AbstractIntentServiceBroadcastReceiver;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * Puts back, after a restart, the reminder that the account's email address is still unverified:
 * notifications do not survive a reboot. The receiver is enabled only while an account exists.
 */
public final class BootCompletedHandler implements AbstractIntentServiceBroadcastReceiver.BroadcastHandler {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    @Override
    public void handle(Context context, String action, Uri data, Bundle extras) {
        HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(context);
        if (!accountHelper.accountExists()) {
            return;
        }

        try {
            UserDataHelper userData = accountHelper.getUserDataHelper();
            // Only an email account of the app's own kind is verified by mail; social and phone
            // accounts have no such reminder.
            if ("com.htc.cs".equals(userData.getSubType())
                    && "email".equals(userData.getHtcNativeAccountSubType())
                    && !userData.isEmailVerified()) {
                mLogger.debug("Email still unverified after boot. Raise the notification again.");
                new IntentNotificationHelper(context, R.drawable.stat_notify_htc_direct)
                        .raiseEmailUnverifiedNotification(false);
            }
        } catch (HtcAccountNotExistsException | MissingUserDataException e) {
            mLogger.warning(e);
        }
    }
}
