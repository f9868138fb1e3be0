package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;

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
        waitUntil(() -> signIn.isFinishing()
                || org.robolectric.Shadows.shadowOf(signIn).peekNextStartedActivityForResult() != null);
        confirmSignUp(signIn, "qq3003@example.com");
        waitUntil(signIn::isFinishing);
        returnResult(signIn, landing);
        waitUntil(landing::isFinishing);
        assertEquals("com.htc.cn.virtual", userData("accountSubType"));
        assertEquals("qq", userData("virtualAccountSubType"));
    }
}
