package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import org.junit.Test;

/**
 * Signing in with an e-mail address or a phone number and a password (J3).
 */
public class SignInTest extends SignInTestCase {

    @Test
    public void signInWithEmailOnLandingPage() throws Exception {
        String accountId = server.addEmailAccount("ann@example.com", "Secret123", true);
        Activity landing = openLandingPage();

        type(landing, R.id.input_username, "ann@example.com");
        type(landing, R.id.input_password, "Secret123");
        landing.findViewById(R.id.btn_sign_in).performClick();
        waitUntil(landing::isFinishing);

        AccountManager am = AccountManager.get(context());
        Account[] accounts = am.getAccountsByType("com.htc.cs");
        assertEquals(1, accounts.length);
        assertEquals("ann@example.com", accounts[0].name);
        assertEquals(accountId, am.getUserData(accounts[0], "accountId"));
        assertTrue(broadcastSent("com.htc.cs.identity.ADD_ACCOUNT_COMPLETED"));

        returnResult(landing, authenticatorActivity);
        assertTrue(authenticatorActivity.isFinishing());
        assertEquals("ann@example.com", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.htc.cs", response.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
    }
}
