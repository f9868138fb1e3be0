package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.cs.identity.activity.ForgotPasswordActivity;
import com.htc.cs.identity.activity.ResetPasswordForPhoneNumberActivity;
import com.htc.cs.identity.activity.VerifyPhoneNumberAccountActivity;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.workflow.SignInWorkflow;
import com.htc.lib1.cs.Whirlpool;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * J14: forgot password by phone, from the forgot-password screen through the SMS code to the new
 * password.
 */
public class ForgotPasswordByPhoneTest extends ServerTestCase {

    private static final String PHONE = "+886912345678";

    /** Signs in to the phone account as the sign-in screens do, for one time (no account kept). */
    private Bundle signIn(String password) throws Exception {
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
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).startsWith(country + " (")) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) activity.findViewById(R.id.text)).getText().toString().startsWith(country));
        ((TextView) activity.findViewById(R.id.input_phone_Number)).setText(nationalNumber);
        return activity;
    }

    /** Clicks Next; a second click within half a second would count as a double tap. */
    private static void clickNext(Activity activity) throws Exception {
        Thread.sleep(600);
        activity.findViewById(R.id.suw_navbar_next).performClick();
    }

    /** Presses Next, answers the captcha the server asks for, and returns the next screen. */
    private Activity sendCode(Activity activity) throws Exception {
        clickNext(activity);
        waitUntil(() -> activity.findViewById(R.id.img_captcha).isShown());
        ((TextView) activity.findViewById(R.id.input_captcha)).setText(server.lastCaptchaAnswer());
        clickNext(activity);
        waitUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return startActivity(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void smsCodeLetsUserSetNewPasswordAndSignIn() throws Exception {
        String accountId = server.addPhoneAccount(PHONE, "oldpass1", true, null);
        Activity forgot = openInPhoneMode("Taiwan", "912345678");

        Activity verify = sendCode(forgot);
        assertEquals(VerifyPhoneNumberAccountActivity.class, verify.getClass());
        ((TextView) verify.findViewById(R.id.input_verification_code)).setText(server.lastSmsCode(PHONE));
        clickNext(verify);
        waitUntil(() -> Shadows.shadowOf(verify).peekNextStartedActivity() != null);

        Activity reset = startActivity(Shadows.shadowOf(verify).getNextStartedActivity());
        assertEquals(ResetPasswordForPhoneNumberActivity.class, reset.getClass());
        ((TextView) reset.findViewById(R.id.input_password)).setText("newpass2");
        ((TextView) reset.findViewById(R.id.input_confirm_password)).setText("newpass2");
        clickNext(reset);
        waitUntil(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(reset).getResultCode());

        Bundle signedIn = signIn("newpass2");
        assertEquals(accountId, signedIn.getString("accountId"));
        try {
            signIn("oldpass1");
            fail();
        } catch (InvalidCredentialsException expected) {
        }
    }
}
