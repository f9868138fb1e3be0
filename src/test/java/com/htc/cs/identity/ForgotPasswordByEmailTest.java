/*
 * Drives the forgot-password screen for e-mail accounts: openForgotPassword starts it, passing an
 * account name as the "account_name" extra when one is given, and each test presses Next. A known
 * address must make the test server record a reset mail and the screen start the e-mail-sent page,
 * including for an account added with "GB". An empty or malformed address must raise the
 * incorrect-e-mail toast and start nothing.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.htc.cs.identity.activity.EmailResetPasswordMessageActivity;
import com.htc.cs.identity.activity.ForgotPasswordActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * J13: forgot password by e-mail, from the forgot-password screen to the e-mail-sent page.
 */
public class ForgotPasswordByEmailTest extends ServerTestCase {

    private Activity openForgotPassword(String accountName) throws Exception {
        Intent intent = new Intent(context(), ForgotPasswordActivity.class);
        // With null the extra is left out, so the address is typed into the username field, as the
        // last test does.
        if (accountName != null) {
            intent.putExtra("account_name", accountName);
        }
        return startActivity(intent);
    }

    @Test
    public void resetMailIsSentAndSentPageShows() throws Exception {
        server.addEmailAccount("ann@example.com", "secret12", true);
        Activity activity = openForgotPassword("ann@example.com");

        activity.findViewById(R.id.suw_navbar_next).performClick();
        // Waiting for the next started page first means the reset mail has been requested by the
        // time the server is asked for it.
        waitUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);

        assertNotNull(server.lastResetMail("ann@example.com"));
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity also takes the intent off the shadow's queue.
        assertEquals(EmailResetPasswordMessageActivity.class.getName(), next.getComponent().getClassName());
        // The e-mail-sent page must name the address the mail went to.
        Activity sent = startActivity(next);
        assertTrue(((TextView) sent.findViewById(R.id.txt_email_sent_to)).getText().toString()
                .contains("ann@example.com"));
    }

    @Test
    public void accountOfAnotherDataCenterIsFollowedThere() throws Exception {
        // The account is added with "GB" as an extra argument; Next must still find it, get a
        // reset mail sent, and open the same sent page.
        server.addEmailAccount("eve@example.com", "secret12", true, "GB");
        Activity activity = openForgotPassword("eve@example.com");

        activity.findViewById(R.id.suw_navbar_next).performClick();
        waitUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);

        assertNotNull(server.lastResetMail("eve@example.com"));
        assertEquals(EmailResetPasswordMessageActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyOrMalformedAddressShowsError() throws Exception {
        // Neither "" nor "ann@" is a full address; each value gets a fresh screen, so no state
        // carries over between them.
        for (String address : new String[] { "", "ann@" }) {
            Activity activity = openForgotPassword(null);
            ((TextView) activity.findViewById(R.id.input_username)).setText(address);
            activity.findViewById(R.id.suw_navbar_next).performClick();

            assertEquals(activity.getString(R.string.toast_txt_error_email_incorrect),
                    ShadowToast.getTextOfLatestToast());
            // No page may be started on bad input.
            assertNull(Shadows.shadowOf(activity).peekNextStartedActivity());
        }
    }
}
