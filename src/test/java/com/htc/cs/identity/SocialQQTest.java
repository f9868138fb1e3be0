/*
 * Sets the China SKU before each test and signs up with QQ through the landing page, checking both
 * the account subtype and the virtual subtype. The second test signs up, removes the local
 * account, then signs in again, which must finish without a confirm screen and restore the same
 * account id.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.app.Activity;

import com.htc.cs.identity.activity.SignInWithQQActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

/**
 * J11: sign in with QQ from the landing page of the China SKU.
 */
public class SocialQQTest extends SocialSignInTest {

    @Before
    public void chinaSku() {
        setChinaSku(true);
    }

    @Test
    public void signUpWithQQ() throws Exception {
        Activity landing = landingPage();
        Activity signIn = click(landing, R.id.layout_sign_in_qq);
        confirmSignUp(signIn, "qq3003@example.com");
        waitUntil(signIn::isFinishing);
        returnResult(signIn, landing);
        waitUntil(landing::isFinishing);
        // QQ accounts are stored under the virtual subtype, and the service itself is named in
        // virtualAccountSubType.
        assertEquals("com.htc.cn.virtual", userData("accountSubType"));
        assertEquals("qq", userData("virtualAccountSubType"));
    }

    @Test
    public void signInAgainWithoutConfirm() throws Exception {
        confirmSignUp(startSocial(SignInWithQQActivity.class), "qq3003@example.com");
        String accountId = userData("accountId");
        AccountManager.get(context()).removeAccountExplicitly(htcAccount());

        Activity signIn = startSocial(SignInWithQQActivity.class);
        // No confirmSignUp here, because a returning QQ user is signed in without confirmation.
        waitUntil(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signIn).getResultCode());
        assertEquals(accountId, userData("accountId"));
        assertEquals("qq", userData("virtualAccountSubType"));
    }
}
