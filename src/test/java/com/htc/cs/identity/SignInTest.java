/*
 * Covers signing in with a password on the landing page, through SignInActivity directly, and the
 * failures that add no account. The first test follows the consents page back through returnResult
 * to the landing page and the authenticator activity, then checks the account, its visibility, the
 * completion broadcast and the token handed to Settings. The second runs a wrong password, a phone
 * number without country code and a suspended account on one page, using tapAgain to get past the
 * repeat-tap guard. The third checks that an integrating app's options produce a token granted to
 * that app and cached under its own type.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.htc.cs.identity.activity.SignInActivity;
import com.htc.cs.identity.activity.UserConsentsActivity;
import com.htc.cs.identity.dialog.AccountLockedDialog;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in with an e-mail address or a phone number and a password (J3).
 */
public class SignInTest extends SignInTestCase {

    @Test
    public void signInWithEmailOnLandingPage() throws Exception {
        // The account is registered in "JP", which the consents page must show as Japan.
        String accountId = server.addEmailAccount("ann@example.com", "Secret123", true, "JP");
        // GET_ACCOUNTS is granted to Settings here so that, at the end, it receives a token too.
        Activity landing = openLandingPage(Manifest.permission.GET_ACCOUNTS);

        type(landing, R.id.input_username, "ann@example.com");
        type(landing, R.id.input_password, "Secret123");
        landing.findViewById(R.id.btn_sign_in).performClick();

        // The account never answered its consents: the consents page, in the account's country.
        waitUntil(() -> Shadows.shadowOf(landing).peekNextStartedActivityForResult() != null);
        // startForResult consumes the intent the landing page started and records it so
        // returnResult can answer it.
        Activity consents = startForResult(landing);
        assertTrue(consents instanceof UserConsentsActivity);
        TextView region = consents.findViewById(R.id.text_consents);
        waitUntil(() -> "Japan".equals(region.getText().toString()));
        ConsentsTest.shownView(consents, R.id.suw_navbar_next).performClick();
        waitUntil(consents::isFinishing);
        // The consents result goes back to the landing page, which then finishes the sign-in.
        returnResult(consents, landing);
        waitUntil(landing::isFinishing);

        AccountManager am = AccountManager.get(context());
        Account[] accounts = am.getAccountsByType("com.htc.cs");
        assertEquals(1, accounts.length);
        assertEquals("ann@example.com", accounts[0].name);
        assertEquals(accountId, am.getUserData(accounts[0], "accountId"));
        // The aiclient package must be made visible, which the base class's visibility shadow
        // records.
        assertEquals(AccountManager.VISIBILITY_VISIBLE,
                am.getAccountVisibility(accounts[0], "com.htc.aiclient"));
        // broadcast() returns the last ADD_ACCOUNT_COMPLETED broadcast, which must name Settings
        // as the source package.
        assertEquals("com.android.settings", broadcast("com.htc.cs.identity.ADD_ACCOUNT_COMPLETED")
                .getStringExtra("com.htc.cs.identity.SOURCE_PACKAGE"));

        // Settings holds GET_ACCOUNTS, so it gets its token too.
        returnResult(landing, authenticatorActivity);
        // Only after the landing page's result reaches the authenticator activity is the
        // addAccount response filled.
        assertTrue(authenticatorActivity.isFinishing());
        assertEquals("ann@example.com", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.htc.cs", response.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals("com.htc.cs", response.result.getString("accountSubType"));
        assertEquals(accountId, response.result.getString("accountId"));
        String authkey = response.result.getString("authkey");
        // The server's grant for the returned authkey must be for the Settings app id.
        assertTrue(server.appTokenGrant(authkey).contains("\"app_id\":\"com.android.settings\""));
        // The token is cached under the type "package:scope", here Settings with the scope "email
        // profile".
        assertEquals(authkey, am.peekAuthToken(accounts[0], "com.android.settings:email profile"));
    }

    /**
     * Three failures on one landing page, none of which may add an account or close the page.
     */
    @Test
    public void wrongPasswordOrSuspendedAccountAddsNoAccount() throws Exception {
        server.addEmailAccount("ann@example.com", "Secret123", true);
        server.addPhoneAccount("+15551234567", "Secret123", true, null);
        Activity landing = openLandingPage();

        type(landing, R.id.input_username, "ann@example.com");
        type(landing, R.id.input_password, "Wrong123");
        landing.findViewById(R.id.btn_sign_in).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(landing.getString(R.string.toast_txt_error_email_or_password_incorrect),
                ShadowToast.getTextOfLatestToast());
        // A failed attempt clears the password field.
        assertEquals("", ((TextView) landing.findViewById(R.id.input_password)).getText().toString());

        // A phone number without its country code: the hint shows a full number.
        type(landing, R.id.input_username, "5551234567");
        type(landing, R.id.input_password, "Wrong123");
        // Each later attempt on the same button goes through tapAgain to get past the 500 ms
        // guard.
        tapAgain(landing.findViewById(R.id.btn_sign_in));
        TextView tips = landing.findViewById(R.id.error_tips);
        waitUntil(() -> tips.getVisibility() == View.VISIBLE);
        // The tip text is also passed as the assertion message, so a mismatch shows what was
        // actually displayed.
        assertTrue(tips.getText().toString(), tips.getText().toString().matches(
                "Please sign in with the full phone number, for example \\+\\d+\\."));

        // A suspended account: the account-locked dialog.
        server.suspend("ann@example.com");
        type(landing, R.id.input_username, "ann@example.com");
        type(landing, R.id.input_password, "Secret123");
        tapAgain(landing.findViewById(R.id.btn_sign_in));
        waitUntil(() -> landing.getFragmentManager().findFragmentByTag(
                "DIALOG_TAG:" + AccountLockedDialog.class.getName()) != null);

        // The account-locked dialog keeps the page open instead of finishing it.
        assertFalse(landing.isFinishing());
        assertEquals(0, AccountManager.get(context()).getAccountsByType("com.htc.cs").length);
    }

    @Test
    public void signInActivityReturnsAppToken() throws Exception {
        server.addEmailAccount("ann@example.com", "Secret123", true);
        // installCallerApp signs the app with a certificate made from its own package name,
        // distinct from Settings.
        installCallerApp("com.example.notes");
        Bundle options = new Bundle();
        options.putString("integratedAppId", "com.example.notes");
        options.putString("integratedAppClientId", "notes-client");
        options.putString("integratedAppScope", "email");
        // The e-mail is given by extra, so only the password is typed; the options name the app,
        // client and scope the token is for.
        Intent intent = new Intent(context(), SignInActivity.class)
                .putExtra("com.htc.cs.identity.SOURCE_SERVICE", "com.example.notes")
                .putExtra("com.htc.cs.identity.EMAIL_ADDRESS", "ann@example.com")
                .putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", options);
        Activity signIn = startActivity(intent);

        type(signIn, R.id.input_password, "Secret123");
        signIn.findViewById(R.id.btn_sign_in).performClick();
        waitUntil(signIn::isFinishing);

        Intent result = Shadows.shadowOf(signIn).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signIn).getResultCode());
        assertEquals("ann@example.com", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        String grant = server.appTokenGrant(result.getStringExtra(AccountManager.KEY_AUTHTOKEN));
        // The grant must carry both the client id and the app id from the options.
        assertTrue(grant, grant.contains("\"client_id\":\"notes-client\"")
                && grant.contains("\"app_id\":\"com.example.notes\""));
        Account account = AccountManager.get(context()).getAccountsByType("com.htc.cs")[0];
        // The cache key joins the app id and integratedAppScope as "com.example.notes:email".
        assertEquals(result.getStringExtra(AccountManager.KEY_AUTHTOKEN), AccountManager.get(context())
                .peekAuthToken(account, "com.example.notes:email"));
    }
}
