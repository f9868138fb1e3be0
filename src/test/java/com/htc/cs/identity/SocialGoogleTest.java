package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.htc.cs.identity.activity.SignInWithGoogleActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * J8: sign in with Google.
 */
public class SocialGoogleTest extends SocialSignInTest {

    @Before
    public void googleUserOnDevice() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Shadows.shadowOf(AccountManager.get(context())).addAccount(
                new Account("g2002@gmail.com", "com.google"));
    }

    /** The user picks the device's Google account on the Google sign-in screen. */
    private static void pickGoogleAccount(Activity signIn) throws Exception {
        // Runs 300 ms of delayed main-thread work so that the picker activity has been started
        // before it is taken.
        idle(300);
        Activity picker = startForResult(signIn);
        returnResult(picker, signIn);
        // A known user finishes the screen, while a new one leads to the confirm screen, so either
        // outcome ends the wait.
        waitUntil(() -> signIn.isFinishing()
                || Shadows.shadowOf(signIn).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void signUpWithGoogle() throws Exception {
        Activity landing = landingPage();
        Activity signIn = click(landing, R.id.layout_sign_in_google);
        pickGoogleAccount(signIn);
        // Null types no address, and the field is left as the Google account filled it.
        confirmSignUp(signIn, null);
        waitUntil(signIn::isFinishing);
        returnResult(signIn, landing);
        waitUntil(landing::isFinishing);
        assertEquals("g2002@gmail.com", htcAccount().name);
        assertEquals("com.google", userData("accountSubType"));
        assertNotNull(server.profileOf(userData("accountId")));
    }

    @Test
    public void signInAgainWithoutConfirm() throws Exception {
        Activity signUp = startSocial(SignInWithGoogleActivity.class);
        pickGoogleAccount(signUp);
        confirmSignUp(signUp, null);
        String accountId = userData("accountId");
        // Removes only the local account; the user stays known to the server for the next sign-in.
        AccountManager.get(context()).removeAccountExplicitly(htcAccount());

        Activity signIn = startSocial(SignInWithGoogleActivity.class);
        pickGoogleAccount(signIn);
        // Checked right after the pick, with no confirmSignUp, because a returning user gets no
        // confirm screen.
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signIn).getResultCode());
        assertEquals(accountId, userData("accountId"));
        assertEquals("com.google", userData("accountSubType"));
    }
}
