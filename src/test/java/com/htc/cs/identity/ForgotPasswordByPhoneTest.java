/*
 * Drives the forgot-password flow for phone accounts. openInPhoneMode switches the screen to phone
 * mode, picks a calling code from the list dialog and types the national number. sendCode presses
 * Next, answers the captcha with the test server's last answer and presses Next again, and
 * nextScreen starts whatever the current page launched. The tests cover the SMS code leading to a
 * new password that is then checked with a direct SignInWorkflow call, a malformed number, an
 * unknown number, a wrong code, and an account with a backup e-mail where the user picks e-mail or
 * SMS. Every click goes through clickNext, which waits first so two clicks in a row are not taken
 * as a double tap.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.cs.identity.activity.EmailResetPasswordMessageActivity;
import com.htc.cs.identity.activity.ForgotPasswordActivity;
import com.htc.cs.identity.activity.ResetPasswordForPhoneNumberActivity;
import com.htc.cs.identity.activity.VerifyPhoneNumberAccountActivity;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.workflow.SignInWorkflow;
import com.htc.lib1.cs.Whirlpool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J14: forgot password by phone, from the forgot-password screen through the SMS code to the new
 * password.
 */
public class ForgotPasswordByPhoneTest extends ServerTestCase {

    /**
     * Taiwan's calling code +886 in front of the national number "912345678" the tests type.
     */
    private static final String PHONE = "+886912345678";

    /** Signs in to the phone account as the sign-in screens do, for one time (no account kept). */
    private Bundle signIn(String password) throws Exception {
        // The password goes in as its Whirlpool hash, as the sign-in screens send it. The returned
        // bundle carries the "accountId" the test compares, and a wrong password throws
        // InvalidCredentialsException.
        return new SignInWorkflow(context(), true, NativeAccountSubType.SUB_TYPE_PHONE, PHONE,
                Whirlpool.getWhirlpoolHash(password), null, null, null, false, "com.android.settings", false)
                .execute();
    }

    /** The forgot-password screen in phone mode with a calling code chosen from the list. */
    private Activity openInPhoneMode(String country, String nationalNumber) throws Exception {
        Activity activity = startActivity(new Intent(context(), ForgotPasswordActivity.class));
        activity.findViewById(R.id.txt_switch_account).performClick();
        activity.findViewById(R.id.item_country_code).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = shownList();
        // Every row whose text starts with the country and " (" is clicked, e.g. "Taiwan (" for
        // "Taiwan"; the loop does not stop at the first match.
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(country + " (")) {
                list.performItemClick(null, i, i);
            }
        }
        // Idling lets the choice reach the view before the check that the shown code text starts
        // with the country.
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) activity.findViewById(R.id.text)).getText().toString().startsWith(country));
        ((TextView) activity.findViewById(R.id.input_phone_Number)).setText(nationalNumber);
        return activity;
    }

    /** The list of the dialog shown that offers a choice, or null. */
    private static ListView shownList() {
        // Only a dialog that is still showing and has a list view counts; dismissed dialogs stay
        // in the shadow's list and are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
                return ((AlertDialog) dialog).getListView();
            }
        }
        return null;
    }

    /** Clicks Next; a second click within half a second would count as a double tap. */
    private static void clickNext(Activity activity) throws Exception {
        // 600 ms is more than the half second in which a second click would count as a double tap,
        // so back-to-back calls both register.
        Thread.sleep(600);
        activity.findViewById(R.id.suw_navbar_next).performClick();
    }

    /** Presses Next and answers the captcha the server then asks for. */
    private void sendCode(Activity activity) throws Exception {
        clickNext(activity);
        // The captcha only shows after the first Next, and its answer is read from the server
        // before the second Next.
        waitUntil(() -> activity.findViewById(R.id.img_captcha).isShown());
        ((TextView) activity.findViewById(R.id.input_captcha)).setText(server.lastCaptchaAnswer());
        clickNext(activity);
    }

    /** Waits for the screen an activity starts next and starts it. */
    private static Activity nextScreen(Activity activity) throws Exception {
        waitUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees
        // only newer starts.
        return startActivity(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the forgot-password screen for the phone number and sends the code by SMS. */
    private Activity verifyScreen() throws Exception {
        Activity forgot = openInPhoneMode("Taiwan", "912345678");
        sendCode(forgot);
        Activity verify = nextScreen(forgot);
        assertEquals(VerifyPhoneNumberAccountActivity.class, verify.getClass());
        return verify;
    }

    @Test
    public void smsCodeLetsUserSetNewPasswordAndSignIn() throws Exception {
        // The returned id is compared with the account the new password signs in to.
        String accountId = server.addPhoneAccount(PHONE, "oldpass1", true, null);
        Activity verify = verifyScreen();
        ((TextView) verify.findViewById(R.id.input_verification_code)).setText(server.lastSmsCode(PHONE));
        clickNext(verify);

        Activity reset = nextScreen(verify);
        assertEquals(ResetPasswordForPhoneNumberActivity.class, reset.getClass());
        ((TextView) reset.findViewById(R.id.input_password)).setText("newpass2");
        ((TextView) reset.findViewById(R.id.input_confirm_password)).setText("newpass2");
        clickNext(reset);
        waitUntil(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(reset).getResultCode());

        // The new password must reach the same account, and the old one must be refused with
        // InvalidCredentialsException.
        Bundle signedIn = signIn("newpass2");
        assertEquals(accountId, signedIn.getString("accountId"));
        try {
            signIn("oldpass1");
            fail();
        } catch (InvalidCredentialsException expected) {
        }
    }

    @Test
    public void malformedOrUnknownNumberShowsError() throws Exception {
        // "12" is too short, and the toast is checked right after the click with no wait, so the
        // number is rejected before any server call.
        Activity forgot = openInPhoneMode("Taiwan", "12");
        clickNext(forgot);
        assertEquals(forgot.getString(R.string.toast_txt_error_phone_number_incorrect),
                ShadowToast.getTextOfLatestToast());

        ((TextView) forgot.findViewById(R.id.input_phone_Number)).setText("987654321");
        sendCode(forgot);
        String unknown = forgot.getString(R.string.toast_txt_error_phone_number_does_not_exist_incorrect);
        waitUntil(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.lastSmsCode("+886987654321"));
    }

    @Test
    public void wrongCodeShowsError() throws Exception {
        server.addPhoneAccount(PHONE, "oldpass1", true, null);
        Activity verify = verifyScreen();
        // Picks a six-digit code that differs from the one sent: "000000", unless that was the
        // real code, then "111111".
        String wrong = server.lastSmsCode(PHONE).equals("000000") ? "111111" : "000000";
        ((TextView) verify.findViewById(R.id.input_verification_code)).setText(wrong);
        clickNext(verify);

        TextView error = verify.findViewById(R.id.txt_tips_err_msg);
        // The page must show the incorrect-code text and start no next page.
        waitUntil(() -> error.getText().toString().equals(verify.getString(R.string.txt_error_empty_incorrect_code)));
        assertTrue(error.isShown());
        assertNull(Shadows.shadowOf(verify).peekNextStartedActivity());
    }

    @Test
    public void accountWithBackupEmailLetsUserChooseEmailOrSms() throws Exception {
        // The last argument gives the account a backup address, which makes sendCode end in a
        // choice dialog instead of a new page.
        server.addPhoneAccount(PHONE, "oldpass1", true, "backup@example.com");
        // Granted so that the SMS row's path runs with RECEIVE_SMS held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECEIVE_SMS");

        // Row 1 of the dialog is the backup e-mail address, row 2 the phone number.
        for (int row = 1; row <= 2; row++) {
            Activity forgot = openInPhoneMode("Taiwan", "912345678");
            sendCode(forgot);
            // The choice list has three rows; the loop uses rows 1 and 2 only, each on a fresh
            // screen.
            waitUntil(() -> shownList() != null && shownList().getCount() == 3);
            shownList().performItemClick(null, row, row);

            Activity next = nextScreen(forgot);
            if (row == 1) {
                // Choosing e-mail must send the reset mail to the backup address and send no SMS.
                assertEquals(EmailResetPasswordMessageActivity.class, next.getClass());
                assertNotNull(server.lastResetMail("backup@example.com"));
                assertNull(server.lastSmsCode(PHONE));
            } else {
                assertEquals(VerifyPhoneNumberAccountActivity.class, next.getClass());
                // Choosing SMS must get a code sent to the phone and open the verification page.
                assertNotNull(server.lastSmsCode(PHONE));
            }
        }
    }
}
