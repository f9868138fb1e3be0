/*
 * An unverified phone account signs in from the landing page, which starts the verification screen
 * for a result. The test enters a wrong code first, expecting the incorrect-code message and no
 * verification on the server, then the code the server sent, expecting RESULT_OK and a verified
 * number.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.htc.cs.identity.activity.VerifyPhoneNumberAccountActivity;

import org.junit.Test;
import org.robolectric.Shadows;

/**
 * Signing in with a phone number that is not verified yet leads to the SMS code (J4).
 */
public class SignInPhoneVerifyTest extends SignInTestCase {

    @Test
    public void unverifiedPhoneIsVerifiedWithSmsCode() throws Exception {
        server.addPhoneAccount("+15551234567", "Secret123", false, null);
        Activity landing = openLandingPage();

        type(landing, R.id.input_username, "+15551234567");
        type(landing, R.id.input_password, "Secret123");
        landing.findViewById(R.id.btn_sign_in).performClick();
        waitUntil(() -> Shadows.shadowOf(landing).peekNextStartedActivityForResult() != null);
        Activity verify = startForResult(landing);
        assertTrue(verify instanceof VerifyPhoneNumberAccountActivity);
        // The code is sent; the screen counts down its lifetime.
        TextView countdown = verify.findViewById(R.id.txt_countdown);
        // Text in the countdown shows the code has been sent and the timer started.
        waitUntil(() -> countdown.getText().length() > 0);

        TextView error = verify.findViewById(R.id.txt_tips_err_msg);
        String code = server.lastSmsCode("+15551234567");
        // The wrong code is "000000" unless that is the real code, in which case "111111", so it
        // always differs from the sent one.
        type(verify, R.id.input_verification_code, code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.suw_navbar_next).performClick();
        waitUntil(() -> error.getText().length() > 0);
        assertEquals(verify.getString(R.string.txt_error_empty_incorrect_code), error.getText().toString());
        assertFalse(server.isVerified("+15551234567"));

        type(verify, R.id.input_verification_code, code);
        // tapAgain waits 600 ms, past the screen's 500 ms guard, so the second tap on next counts.
        tapAgain(verify.findViewById(R.id.suw_navbar_next));
        waitUntil(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(verify).getResultCode());
        assertTrue(server.isVerified("+15551234567"));
    }
}
