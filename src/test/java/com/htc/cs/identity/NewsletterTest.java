/*
 * Checks the newsletter page that Settings starts by class name. openChoice clears recorded
 * dialogs, starts the page and waits for its AlertDialog. In the first test, ticking the checkbox
 * and confirming queues the SET_NEWS_SUBSCRIPTION service; the test runs it by hand, after which
 * the server profile and a reopened dialog show the new choice. The second test shows that with no
 * account the page finishes without a toast, and that confirming an unchanged choice starts no
 * service.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.htc.cs.identity.newsletter.SetNewsletterService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J21: Settings opens the newsletter choice, which shows the account's current choice and sends
 * a change through the newsletter service to the server.
 */
public class NewsletterTest extends ServerTestCase {

    /** Opens the choice from Settings and waits for its dialog. */
    private AlertDialog openChoice() throws Exception {
        // Clearing recorded dialogs stops getLatestDialog from returning the dialog of an earlier
        // openChoice call.
        ShadowDialog.reset();
        startActivity(new Intent().setClassName(context(),
                "com.htc.cs.identity.activity.NewsletterDialogActivity"));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void changedChoiceReachesTheServer() throws Exception {
        ConsentsTest.provisionDevice(context());
        String accountId = server.addEmailAccount("ann@example.com", "Secret123", true);
        ConsentsTest.signIn(context(), "ann@example.com", "Secret123");

        AlertDialog dialog = openChoice();
        CheckBox subscribe = dialog.findViewById(R.id.checkbox_newsletter);
        // The account is added unsubscribed on the server, so one click turns the box on.
        assertFalse(subscribe.isChecked());
        subscribe.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Robolectric records started services instead of running them, so the intent is read back
        // here and handled by hand below.
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.htc.cs.identity.SET_NEWS_SUBSCRIPTION", service.getAction());
        // The action must resolve through the manifest to SetNewsletterService.
        assertEquals("com.htc.cs.identity.newsletter.SetNewsletterService", context().getPackageManager()
                .resolveService(service, 0).serviceInfo.name);
        Robolectric.buildIntentService(SetNewsletterService.class, service).create().handleIntent();
        // The profile field sendEmailAboutOtherProducts holds the choice on the server.
        assertTrue(new JSONObject(server.profileOf(accountId)).getBoolean("sendEmailAboutOtherProducts"));

        // Opened again, the choice shows what the server now holds.
        assertTrue(((CheckBox) openChoice().findViewById(R.id.checkbox_newsletter)).isChecked());
    }

    @Test
    public void unchangedChoiceSendsNothingAndNoAccountEndsQuietly() throws Exception {
        ConsentsTest.provisionDevice(context());

        // Without an account there is no choice to show: the page ends without a message.
        Activity page = startActivity(new Intent().setClassName(context(),
                "com.htc.cs.identity.activity.NewsletterDialogActivity"));
        // The device is provisioned but no account is signed in yet.
        waitUntil(page::isFinishing);
        assertNull(ShadowToast.getLatestToast());

        server.addEmailAccount("ann@example.com", "Secret123", true);
        ConsentsTest.signIn(context(), "ann@example.com", "Secret123");
        openChoice().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming without changing the box must start no service.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
