/*
 * Drives phone-number sign-up end to end in Robolectric, using the step helpers of
 * CreateAccountTest and the landing, authenticator-activity and response state inherited from
 * SignInTestCase. The first test goes from the landing page through the shared fillInPhoneSignUp
 * steps to the verification page. It types the SMS code the test server recorded, then hands each
 * page's result back to the page that started it. The second test registers the number on the
 * server first and expects the same steps to end in the unavailable dialog, with no account added.
 */
package com.htc.cs.identity;

import static com.htc.cs.identity.CreateAccountTest.answerCaptcha;
import static com.htc.cs.identity.CreateAccountTest.chooseItem;
import static com.htc.cs.identity.CreateAccountTest.chooseRegion;
import static com.htc.cs.identity.CreateAccountTest.dialogTitled;
import static com.htc.cs.identity.CreateAccountTest.fillUserInfo;
import static com.htc.cs.identity.CreateAccountTest.landingPage;
import static com.htc.cs.identity.CreateAccountTest.next;
import static com.htc.cs.identity.CreateAccountTest.openSignUp;
import static com.htc.cs.identity.CreateAccountTest.pager;
import static com.htc.cs.identity.CreateAccountTest.setText;
import static com.htc.cs.identity.CreateAccountTest.waitForCaptcha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.htc.cs.identity.activity.CreateAccountActivity;
import com.htc.cs.identity.activity.VerifyPhoneNumberAccountActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Creating an account with a phone number: the sign-up page sends an SMS code and opens the
 * verification page, which signs in to the new account and verifies the code.
 */
public class CreateAccountWithPhoneTest extends SignInTestCase {

    /**
     * The number as the server keys it: the calling code +1 in front of the ten digits that
     * fillInPhoneSignUp types with United States chosen, so lookups such as lastSmsCode(PHONE)
     * match what the page sent.
     */
    private static final String PHONE = "+12025550143";

    @Test
    public void createAccountWithPhoneNumber() throws Exception {
        Activity landing = openLandingPage();
        landing.findViewById(R.id.btn_sign_up).performClick();
        waitUntil(() -> Shadows.shadowOf(landing).peekNextStartedActivityForResult() != null);
        // startForResult starts the intent the landing page asked for; the cast fails unless that
        // is the sign-up page.
        CreateAccountActivity activity = fillInPhoneSignUp((CreateAccountActivity) startForResult(landing));
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // The verification page is started only after the confirm dialog that ends
        // fillInPhoneSignUp, so the test waits for that start before launching it.
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Activity verify = startForResult(activity);
        assertTrue(verify instanceof VerifyPhoneNumberAccountActivity);

        // The page signs in to the new account while the user reads the SMS.
        AccountManager am = AccountManager.get(activity);
        // The page signs in on its own, so the test waits for exactly one account of the type;
        // reading index 0 further down relies on that count.
        waitUntil(() -> am.getAccountsByType("com.htc.cs").length == 1);
        ((TextView) verify.findViewById(R.id.input_verification_code)).setText(server.lastSmsCode(PHONE));
        next(verify);
        waitUntil(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(verify).getResultCode());
        assertTrue(server.isVerified(PHONE));
        Account account = am.getAccountsByType("com.htc.cs")[0];
        // "Ann Lee" must be the name of the account the page created from the details the shared
        // helper filled in.
        assertEquals("Ann Lee", account.name);

        // The sign-up's result goes back through the landing page to Settings.
        returnResult(verify, activity);
        returnResult(activity, landing);
        returnResult(landing, authenticatorActivity);
        assertTrue(authenticatorActivity.isFinishing());
        assertEquals("Ann Lee", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.htc.cs", response.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void phoneNumberInUse() throws Exception {
        // The number already belongs to an account on the server before sign-up starts.
        server.addPhoneAccount(PHONE, "secret12", true, null);
        CreateAccountActivity activity = fillInPhoneSignUp(openSignUp(landingPage()));
        // The sign-up must stop at the unavailable dialog, and the zero account count shows no
        // sign-in happened.
        dialogTitled(activity.getString(R.string.dialog_title_phone_number_unavailable));
        assertEquals(0, AccountManager.get(activity).getAccounts().length);
    }

    /** Fills in the sign-up page for a US phone number and confirms the number. */
    private CreateAccountActivity fillInPhoneSignUp(CreateAccountActivity activity) throws Exception {
        // Granted before the first step, so any permission check made later in the flow sees
        // RECEIVE_SMS as held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        activity.findViewById(R.id.txt_account_type).performClick();
        // Idling the main looper lets the account-type chooser appear before chooseItem looks for
        // the phone-number entry.
        ShadowLooper.idleMainLooper();
        chooseItem(activity.getString(R.string.hint_sign_up_phone_number));
        setText(activity, R.id.input_phone_number, "2025550143");
        fillUserInfo(activity, null, "annlee");
        next(activity);
        // The pager reaching index 1 marks the second step, where the region is chosen.
        waitUntil(() -> pager(activity).getCurrentItem() == 1);
        chooseRegion(activity, "United States");
        next(activity);
        // The captcha the page shows is answered with the answer the test server reports for it.
        answerCaptcha(activity, server.captchaAnswer(waitForCaptcha(activity)));
        dialogTitled(activity.getString(R.string.dialog_title_confirm_phone_number))
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, so the caller's wait for the next
        // page starts after it.
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
