/*
 * Sets the China SKU before each test, signs up with Sina Weibo from the landing page, and checks
 * that the account is stored with the virtual subtype and weibo as its virtual subtype.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;

/**
 * J10: sign in with Sina Weibo from the landing page of the China SKU.
 */
public class SocialSinaTest extends SocialSignInTest {

    @Before
    public void chinaSku() {
        setChinaSku(true);
    }

    @Test
    public void signUpWithSina() throws Exception {
        Activity landing = landingPage();
        Activity signIn = click(landing, R.id.layout_sign_in_sina);
        confirmSignUp(signIn, "sina4004@example.com");
        waitUntil(signIn::isFinishing);
        returnResult(signIn, landing);
        waitUntil(landing::isFinishing);
        assertEquals("com.htc.cn.virtual", userData("accountSubType"));
        assertEquals("weibo", userData("virtualAccountSubType"));
    }
}
