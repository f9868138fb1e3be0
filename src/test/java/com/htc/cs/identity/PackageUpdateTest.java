/*
 * Tests the update prompt driven by device-management configuration. configureVersion overrides
 * system properties, reloads them and then initialises the device-management library, so the
 * authenticator sees the configured version; the authenticator is called on a separate thread, as
 * the system would call it. With a minimum supported version set, getAuthToken for an installed
 * app answers with an intent to the update prompt; its put-off button is hidden and its positive
 * button leads through the market adapter page to the store. With a newer latest version, the
 * add-account flow from Settings shows a prompt that can be dismissed and leaves a notification
 * leading to the store.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.htc.cs.identity.activity.MarketAdapterActivity;
import com.htc.cs.identity.activity.PackageUpdateAvailableActivity;
import com.htc.cs.identity.dm2.LibDMUtils;
import com.htc.cs.identity.property.ReloadPropertiesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * J24: when the configuration from device management says the installed version is below the
 * minimum, an app asking for a token is sent to the update prompt, which opens the store.
 */
public class PackageUpdateTest extends ServerTestCase {

    private static final String APP = "com.example.reader";

    /**
     * The configuration comes from device management, whose value of key K is the property
     * "debug.dm.K"; the app reads it when it starts with provisioning on.
     */
    private void configureVersion(String key, int version) {
        ShadowSystemProperties.override("debug.myhtc.prov.on", "true");
        // For key "minSupportedVersion" and version 2 this sets "debug.dm.minSupportedVersion" to
        // "2".
        ShadowSystemProperties.override("debug.dm." + key, String.valueOf(version));
        // The reload service is run synchronously after both overrides, so it reads the new values
        // before initLibDM runs.
        Robolectric.buildIntentService(ReloadPropertiesService.class,
                new Intent("com.htc.cs.identity.RELOAD_PROPERTIES")).create().handleIntent();
        LibDMUtils.initLibDM(RuntimeEnvironment.getApplication());
    }

    interface BinderCall {
        void call() throws RemoteException;
    }

    /** Calls the authenticator as the system does, on a binder thread. */
    private static void onBinderThread(BinderCall call) throws InterruptedException {
        // join blocks until the call has returned, so response.result can be read as soon as
        // onBinderThread returns.
        Thread binder = new Thread(() -> {
            try {
                call.call();
            } catch (RemoteException e) {
                // Wrapping lets the checked RemoteException out of the Runnable lambda.
                throw new IllegalStateException(e);
            }
        });
        binder.start();
        binder.join();
    }

    @Test
    public void tokenRequestBelowMinimumVersionOpensTheStore() throws Exception {
        ConsentsTest.provisionDevice(context());
        ConsentsTest.installApp(APP);
        configureVersion("minSupportedVersion", 2);

        IAccountAuthenticator authenticator = bindAuthenticator();
        Response response = new Response();
        // The caller options name APP, the installed app whose version the configured minimum
        // applies to.
        onBinderThread(() -> authenticator.getAuthToken(response,
                new Account("ann@example.com", "com.htc.cs"), "default", callerOptions(APP)));
        // Instead of a token, the result bundle carries an intent for the update prompt.
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(intent);
        assertEquals(PackageUpdateAvailableActivity.class.getName(), intent.getComponent().getClassName());

        Activity prompt = startActivity(intent);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An update the app needs can't be put off.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The positive button starts a store search for a result; the market adapter page then
        // asks for the store details page of this package.
        ShadowActivity.IntentForResult search = Shadows.shadowOf(prompt).getNextStartedActivityForResult();
        assertEquals("com.htc.cs.identity.SEARCH_APP_STORE", search.intent.getAction());
        Activity market = startActivity(new Intent(search.intent));
        ShadowActivity.IntentForResult store = Shadows.shadowOf(market).getNextStartedActivityForResult();
        assertEquals("market://details?id=com.htc.cs.identity", store.intent.getDataString());

        // Back from the store, both pages close.
        Shadows.shadowOf(market).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertTrue(market.isFinishing());
        Shadows.shadowOf(prompt).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void newerVersionCanBePutOffWithAReminder() throws Exception {
        ConsentsTest.provisionDevice(context());
        // Settings is installed as a system app and named as the caller of addAccount.
        installSystemApp("com.android.settings");
        configureVersion("latestVersion", 2);

        IAccountAuthenticator authenticator = bindAuthenticator();
        Response response = new Response();
        onBinderThread(() -> authenticator.addAccount(response, "com.htc.cs", null, null,
                callerOptions("com.android.settings")));
        Activity authenticatorActivity = startActivity(response.result.getParcelable(AccountManager.KEY_INTENT));
        // The authenticator activity starts the landing page, which starts the update prompt when
        // a newer version is configured.
        waitUntil(() -> Shadows.shadowOf(authenticatorActivity).peekNextStartedActivity() != null);
        Activity landing = startActivity(Shadows.shadowOf(authenticatorActivity).getNextStartedActivity());

        Intent update = Shadows.shadowOf(landing).getNextStartedActivity();
        assertEquals(PackageUpdateAvailableActivity.class.getName(), update.getComponent().getClassName());
        Activity prompt = startActivity(update);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button puts the update off: the prompt must finish and leave a reminder
        // notification.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prompt.isFinishing());

        NotificationManager manager =
                (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is the reminder; its saved intent must resolve to
        // MarketAdapterActivity.
        Notification reminder = Shadows.shadowOf(manager).getAllNotifications().get(0);
        Intent store = Shadows.shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals("com.htc.cs.identity.SEARCH_APP_STORE", store.getAction());
        assertEquals(MarketAdapterActivity.class.getName(), context().getPackageManager()
                .resolveActivity(store, 0).activityInfo.name);
    }
}
