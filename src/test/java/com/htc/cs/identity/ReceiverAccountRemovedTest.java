/*
 * Checks that removing the account from the system leads AccountChangedReceiver's service to clean
 * up after it. The static helpers are shared with ReceiverBootAndUpdateTest. openLandingPage and
 * signInFromSettings add an account the way Settings and a user would. broadcast sends an intent
 * and then runs, one at a time, every service the receivers started. The test signs in, shows that
 * a change that keeps the account does nothing, then removes the account and checks notifications,
 * component states, preferences and the completion broadcast.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.htc.cs.identity.receiver.AccountChangedReceiver;
import com.htc.cs.identity.receiver.SystemBootCompletedReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


/**
 * The account is removed from the system: the account-change broadcast reaches
 * AccountChangedReceiver, whose service cleans up after the account.
 */
public class ReceiverAccountRemovedTest extends ServerTestCase {

    /** Calls addAccount as Settings does and follows its intents to the landing page. */
    static Activity openLandingPage() throws Exception {
        // Settings is installed as a system app so that its addAccount call is accepted; the
        // authenticator activity from KEY_INTENT then starts the landing page.
        installSystemApp("com.android.settings");
        Response response = new Response();
        bindAuthenticator().addAccount(response, "com.htc.cs", null, null,
                callerOptions("com.android.settings"));
        Activity authenticatorActivity = startActivity(
                (Intent) response.result.getParcelable(AccountManager.KEY_INTENT));
        // The authenticator activity starts the landing page later rather than at once, so the
        // test polls until a started activity appears.
        waitUntil(() -> Shadows.shadowOf(authenticatorActivity).peekNextStartedActivity() != null);
        return startActivity(Shadows.shadowOf(authenticatorActivity).getNextStartedActivity());
    }

    /** Signs in on the landing page, as a user does, and waits until the account is added. */
    static void signInFromSettings(String email, String password) throws Exception {
        Activity landing = openLandingPage();
        ((TextView) landing.findViewById(R.id.input_username)).setText(email);
        ((TextView) landing.findViewById(R.id.input_password)).setText(password);
        // Signs in with the typed credentials; the landing page finishing shows the account was
        // added.
        landing.findViewById(R.id.btn_sign_in).performClick();
        waitUntil(landing::isFinishing);
    }

    /** Delivers a broadcast to the app's receivers and runs the service they start. */
    static void broadcast(Intent broadcast) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        // Lets the receivers run before the test looks for the services they started.
        ShadowLooper.idleMainLooper();
        Intent started;
        // Services are drained until none are left, so services started by a handler also run.
        // Each one is created as an IntentService and its intent is handled on this thread.
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(
                    started.getComponent().getClassName());
            Robolectric.buildIntentService(cls, started).create().handleIntent();
        }
    }

    @Test
    public void removingTheAccountCleansUp() throws Exception {
        server.addEmailAccount("ann@example.com", "Secret123", false);
        server.answerConsents("ann@example.com");
        signInFromSettings("ann@example.com", "Secret123");
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        // The sign-in leaves at least one notification, which the removal must then clear.
        assertFalse(Shadows.shadowOf(notifications).getAllNotifications().isEmpty());
        PackageManager pm = context().getPackageManager();
        ComponentName changed = new ComponentName(context(), AccountChangedReceiver.class);
        ComponentName boot = new ComponentName(context(), SystemBootCompletedReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(changed));

        // A change that leaves the account in place does nothing.
        broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // With the account still present, the change broadcast must not send
        // REMOVE_ACCOUNT_COMPLETED.
        assertFalse(removeCompletedSent());

        AccountManager accountManager = AccountManager.get(context());
        accountManager.removeAccountExplicitly(accountManager.getAccountsByType("com.htc.cs")[0]);
        // The same broadcast, sent after removal, triggers the cleanup.
        broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));

        assertTrue(removeCompletedSent());
        assertTrue(Shadows.shadowOf(notifications).getAllNotifications().isEmpty());
        // Both receivers are disabled and the "accountExisted" preference is cleared once the
        // account is gone.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(changed));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
        assertFalse(context().getSharedPreferences("account_prefs", Context.MODE_PRIVATE)
                .contains("accountExisted"));
    }

    /**
     * Scans every broadcast sent so far, not only those sent since the last check.
     */
    private static boolean removeCompletedSent() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED".equals(i.getAction()));
    }
}
