/*
 * Covers the unverified e-mail reminder. After provisioning and signing in with an unverified
 * address, the reminder is opened from its notification, and the last link in its message asks the
 * test server to resend the mail. A POST like a browser's then verifies the address. Opened again,
 * the reminder must finish by itself with the verified toast, and the account's user data must
 * report the address as verified.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.htc.cs.identity.userdata.UserDataHelper;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * J22: signing in with an unverified e-mail address raises the reminder; it offers to resend the
 * verification mail, and ends once the server has the address verified.
 */
public class EmailVerificationTest extends ServerTestCase {

    private static final String EMAIL = "ann@example.com";

    /** Opens the e-mail reminder from the notification bar, as the user does. */
    private Activity openReminder() throws Exception {
        NotificationManager manager =
                (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is the notification posted under id 1; the test fails here if none was
        // posted.
        Notification reminder = Shadows.shadowOf(manager).getNotification(1);
        assertNotNull(reminder);
        Intent intent = Shadows.shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals("com.htc.cs.identity.HANDLE_EMAIL_UNVERIFIED_NOTIFICATION", intent.getAction());
        // A copy of the saved intent is started, as tapping the notification would do.
        return startActivity(new Intent(intent));
    }

    /** The user follows the link of the verification mail in a browser. */
    private void followMailLink(String verificationId) throws Exception {
        // Posts the VerificationId as a JSON body to the server's verify endpoint; any status
        // other than 200 fails the test.
        HttpURLConnection post = (HttpURLConnection) new URL(
                server.baseUrl() + "Services/Accounts.svc/Accounts/VerifyEmailAddress/").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"VerificationId\":\"" + verificationId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void reminderResendsTheMailAndEndsOnceVerified() throws Exception {
        ConsentsTest.provisionDevice(context());
        server.addEmailAccount(EMAIL, "Secret123", false);
        ConsentsTest.signIn(context(), EMAIL, "Secret123");

        Activity reminder = openReminder();
        // The message lives in a dialog the activity shows, so the test waits until the latest
        // dialog holds the view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_verify_email) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_verify_email);
        assertTrue(message.getText().toString().contains(EMAIL));
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The resend link is taken to be the last clickable span in the message text.
        links[links.length - 1].onClick(message);
        waitUntil(() -> server.lastVerificationMail(EMAIL) != null);
        // Resending must leave the reminder open.
        assertFalse(reminder.isFinishing());

        followMailLink(server.lastVerificationMail(EMAIL));
        assertTrue(server.isVerified(EMAIL));

        // The same notification is opened again, now with the server holding the address as
        // verified.
        Activity again = openReminder();
        waitUntil(again::isFinishing);
        assertEquals(context().getString(R.string.toast_txt_email_verified), ShadowToast.getTextOfLatestToast());
        assertTrue(UserDataHelper.get(context(), new HtcAuthenticatorHelper(context()).getAccount())
                .isEmailVerified());
    }
}
