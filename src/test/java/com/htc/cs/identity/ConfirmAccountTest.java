/*
 * Runs the e-mail sign-up steps shared from CreateAccountTest with an address that a Google user
 * was first registered with, straight through the server's HTTP API, so the final sign-up request
 * gets the confirm-required answer. confirmIntent captures the intent that the sign-up page starts
 * instead of finishing. One test opens that intent as it is and reads the listed account. The
 * other empties its associated accounts, points it at the confirm page, then completes the region
 * and consents to create the account.
 */
package com.htc.cs.identity;

import static com.htc.cs.identity.CreateAccountTest.answerCaptcha;
import static com.htc.cs.identity.CreateAccountTest.chooseRegion;
import static com.htc.cs.identity.CreateAccountTest.dialogTitled;
import static com.htc.cs.identity.CreateAccountTest.fillUserInfo;
import static com.htc.cs.identity.CreateAccountTest.landingPage;
import static com.htc.cs.identity.CreateAccountTest.next;
import static com.htc.cs.identity.CreateAccountTest.openSignUp;
import static com.htc.cs.identity.CreateAccountTest.pager;
import static com.htc.cs.identity.CreateAccountTest.waitForCaptcha;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.cs.identity.activity.AssociatedAccountActivity;
import com.htc.cs.identity.activity.ConfirmAccountActivity;
import com.htc.cs.identity.activity.CreateAccountActivity;
import com.htc.cs.identity.restobj.ConfirmAccountInfo;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Sign-up confirmation: the server answers "confirm required" when the e-mail address of a new
 * account is already used by a Google user. The sign-up page then opens the page that lists the
 * associated accounts, or, with none, the page that confirms the new account.
 */
public class ConfirmAccountTest extends ServerTestCase {

    /**
     * Used for both the Google sign-up and the new e-mail account, which is what makes the server
     * ask for confirmation.
     */
    private static final String EMAIL = "ann@example.com";

    @Test
    public void associatedAccountsAreListed() throws Exception {
        Intent intent = confirmIntent();
        assertEquals(AssociatedAccountActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = startActivity(intent);
        ViewGroup list = activity.findViewById(R.id.list_other_accounts);
        // One associated account is expected: the Google user added by signUpWithGoogle.
        assertEquals(1, list.getChildCount());
        assertEquals(EMAIL, ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void confirmingSignsUp() throws Exception {
        // With no associated accounts, as the sign-up page's confirm handler routes it.
        Intent intent = confirmIntent();
        ConfirmAccountInfo info = (ConfirmAccountInfo) intent.getSerializableExtra(
                "com.htc.cs.identity.ASSOCIATED_ACCOUNT");
        // Emptying the list and switching the class reproduces the route the sign-up page takes
        // when there are no associated accounts, without any other server setup.
        info.associatedAccount = new ArrayList<>();
        intent.putExtra("com.htc.cs.identity.ASSOCIATED_ACCOUNT", info);
        intent.setClassName(intent.getComponent().getPackageName(), ConfirmAccountActivity.class.getName());

        Activity activity = startActivity(intent);
        // The consents fragment is added asynchronously, so the region can only be chosen once it
        // exists.
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag("com.htc.cs.identity.TAG_USER_CONSENTS") != null);
        chooseRegion(activity, "United States");
        next(activity);
        dialogTitled(activity.getString(R.string.dialog_title_sign_up_with_email_success))
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog click, after which the page has finished and set its
        // result.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        // Only the confirmed account is added on the device; the Google user exists on the server
        // alone.
        assertEquals(1, AccountManager.get(activity).getAccountsByType("com.htc.cs").length);
    }

    /** Signs up with an address a Google user has; returns the confirmation page's intent. */
    private Intent confirmIntent() throws Exception {
        signUpWithGoogle(EMAIL);
        CreateAccountActivity activity = openSignUp(landingPage());
        fillUserInfo(activity, EMAIL, "annlee");
        next(activity);
        // The second pager page holds region and consents; next moves there only after the first
        // page's checks pass.
        waitUntil(() -> pager(activity).getCurrentItem() == 1);
        chooseRegion(activity, "United States");
        next(activity);
        // The answer is read from the test server by the captcha key, so the captcha is solved
        // correctly here.
        answerCaptcha(activity, server.captchaAnswer(waitForCaptcha(activity)));
        // Instead of the success dialog, the confirm-required answer makes the page start another
        // activity; peeking leaves it queued for getNextStartedActivity.
        waitUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** A Google user signs up on the server, as from another device. */
    private void signUpWithGoogle(String email) throws Exception {
        // Posts the JSON body straight to the server's signup_with_google endpoint, bypassing the
        // app, so only the server knows about this user.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl()
                + "Services/Accounts/v2/signup_with_google").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"socialAccessToken\":\"google-token-" + email + "\",\"confirm\":true}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A non-200 answer fails the test here rather than later in the sign-up.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
