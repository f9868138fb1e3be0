package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * J8: sign in with Google from the landing page.
 */
public class SocialGoogleTest extends SocialSignInTest {

    @Test
    public void signUpWithGoogle() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Shadows.shadowOf(AccountManager.get(context())).addAccount(
                new Account("g2002@gmail.com", "com.google"));
        Activity landing = landingPage();
        Activity signIn = click(landing, R.id.layout_sign_in_google);
        idle(300);
        Activity picker = startForResult(signIn);
        returnResult(picker, signIn);
        waitUntil(() -> Shadows.shadowOf(signIn).peekNextStartedActivityForResult() != null);
        confirmSignUp(signIn, null);
        waitUntil(signIn::isFinishing);
        returnResult(signIn, landing);
        waitUntil(landing::isFinishing);
        assertEquals("g2002@gmail.com", htcAccount().name);
        assertEquals("com.google", userData("accountSubType"));
    }
}
