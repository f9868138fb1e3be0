/*
 * Checks how the authenticator answers calls it does not support, all made from one installed
 * caller on a bound authenticator without signing in. editProperties and hasFeatures report
 * through the response's error path, so errorCode is read directly. confirmCredentials and
 * updateCredentials instead return a result bundle whose "errorCode" entry holds the value, and
 * updateCredentials also echoes the caller's package. getAuthTokenLabel is supported and returns
 * the type string unchanged.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;

import org.junit.Test;

/**
 * The authenticator's other operations: those it does not support answer error 8 (J32).
 */
public class AuthenticatorOperationsTest extends SignInTestCase {

    @Test
    public void unsupportedOperationsAnswerError8() throws Exception {
        installCallerApp("com.example.notes");
        IAccountAuthenticator authenticator = bindAuthenticator();
        // The account is built locally and never added to AccountManager; no sign-in happens in
        // this test.
        Account account = new Account("ann@example.com", "com.htc.cs");

        Response response = new Response();
        authenticator.editProperties(response, "com.htc.cs");
        assertEquals(8, response.errorCode);

        response = new Response();
        authenticator.hasFeatures(response, account, new String[] {"feature"});
        assertEquals(8, response.errorCode);

        response = new Response();
        authenticator.confirmCredentials(response, account, callerOptions("com.example.notes"));
        // Unlike the two calls above, this error comes back inside the result bundle rather than
        // through the error callback.
        assertEquals(8, response.result.getInt("errorCode"));

        response = new Response();
        authenticator.updateCredentials(response, account, "default", callerOptions("com.example.notes"));
        assertEquals(8, response.result.getInt("errorCode"));
        assertEquals("com.example.notes", response.result.getString("androidPackageName"));

        // The label of a token type is the type itself.
        response = new Response();
        authenticator.getAuthTokenLabel(response, "com.example.notes:email");
        assertEquals("com.example.notes:email",
                response.result.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));
    }
}
