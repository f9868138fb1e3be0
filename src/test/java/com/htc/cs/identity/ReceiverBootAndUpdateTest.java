/*
 * Checks that boot, package-replaced and pre-boot broadcasts reach receivers whose services bring
 * back the pending-verification notification, rebuild the "keySet" user data and withdraw the
 * package-update notice. BackgroundLimitsShadow makes startService throw while sRefuse is set, so
 * the test can show that the boot receiver then runs its handler itself. allowServices clears that
 * flag after each test. Accounts are set up through the helpers in ReceiverAccountRemovedTest.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import com.htc.cs.identity.notification.IdentityNotification;
import com.htc.cs.identity.notification.IntentNotificationHelper;
import com.htc.cs.identity.userdata.UserDataHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Boot-completed, package-replaced and firmware-update broadcasts reach their receivers, whose
 * services run the handlers.
 */
@Config(shadows = { ReceiverBootAndUpdateTest.BackgroundLimitsShadow.class })
public class ReceiverBootAndUpdateTest extends ServerTestCase {

    /** Refuses, once set, to start services, as Android does for an app in the background. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BackgroundLimitsShadow extends ShadowContextImpl {
        /**
         * A static flag read by the shadow on every startService call; it is volatile so a value
         * set on one thread is seen on another.
         */
        static volatile boolean sRefuse;

        @Implementation
        protected ComponentName startService(Intent service) {
            if (sRefuse) {
                // Throws the same IllegalStateException that Android throws for an app in the
                // background.
                throw new IllegalStateException("Not allowed to start service " + service);
            }
            return super.startService(service);
        }
    }

    @After
    public void allowServices() {
        // Cleared after each test so that a failing test cannot leave services refused.
        BackgroundLimitsShadow.sRefuse = false;
    }

    private ShadowNotificationManager notifications() {
        return Shadows.shadowOf(context().getSystemService(NotificationManager.class));
    }

    @Test
    public void bootRaisesTheUnverifiedReminderAgain() throws Exception {
        server.addEmailAccount("ann@example.com", "Secret123", false);
        server.answerConsents("ann@example.com");
        ReceiverAccountRemovedTest.signInFromSettings("ann@example.com", "Secret123");
        // The account was added with false as the third argument, and signing in raised the
        // pending-verification notification.
        int unverified = IdentityNotification.HAS_PENDING_EMAIL_VERIFICATION.getId();
        assertNotNull(notifications().getNotification(unverified));
        // Notifications do not outlive a restart.
        context().getSystemService(NotificationManager.class).cancelAll();

        // Runs the boot receivers and their services on this thread, so the notification is
        // checked right after.
        ReceiverAccountRemovedTest.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNotNull(notifications().getNotification(unverified));

        // Where the service may not be started, the receiver runs the handler itself.
        context().getSystemService(NotificationManager.class).cancelAll();
        BackgroundLimitsShadow.sRefuse = true;
        // The broadcast is sent without the helper because no service gets started; the receiver
        // runs the handler, and the test polls until the notification appears.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil(() -> notifications().getNotification(unverified) != null);
    }

    @Test
    public void updatesRebuildTheKeySetAndWithdrawTheUpdateNotice() throws Exception {
        server.addEmailAccount("ann@example.com", "Secret123", true);
        server.answerConsents("ann@example.com");
        ReceiverAccountRemovedTest.signInFromSettings("ann@example.com", "Secret123");
        AccountManager accountManager = AccountManager.get(context());
        Account account = accountManager.getAccountsByType("com.htc.cs")[0];
        int updateAvailable = IdentityNotification.PACKAGE_UPDATE_AVAILABLE.getId();
        // As an older version left it: no key set. The new process starts with no cached helpers.
        accountManager.setUserData(account, "keySet", null);
        UserDataHelper.reset();
        new IntentNotificationHelper(context(), R.drawable.stat_notify_htc_direct)
                .raisePackageUpdateAvailableNotification();

        // The package-replaced handler must withdraw the update notice and write a "keySet" with
        // accountId and serverUri entries.
        ReceiverAccountRemovedTest.broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertNull(notifications().getNotification(updateAvailable));
        String keySet = accountManager.getUserData(account, "keySet");
        // Shows the actual key set in the failure message.
        assertTrue(keySet, keySet.contains("accountId;") && keySet.contains("serverUri;"));

        // A firmware update takes the same path.
        new IntentNotificationHelper(context(), R.drawable.stat_notify_htc_direct)
                .raisePackageUpdateAvailableNotification();
        // The pre-boot broadcast must withdraw a newly raised update notice in the same way.
        ReceiverAccountRemovedTest.broadcast(new Intent(Intent.ACTION_PRE_BOOT_COMPLETED));
        assertNull(notifications().getNotification(updateAvailable));
    }
}
