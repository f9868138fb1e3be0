/*
 * Covers an app getting the Weibo token of an account created by Sina sign-up. Before each test,
 * the China SKU is set, the account is signed up with Sina, and the calling app is installed as a
 * system app. weiboToken asks the bound authenticator for the "com.htc.cn.social.weibo" token type
 * on behalf of that app, optionally naming a token to invalidate. The test reads the stored token
 * first, then invalidates it and follows the re-sign-in intent until the token is stored again.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.identity.activity.ReSignInSinaActivity;
import com.htc.cs.identity.activity.SignInWithSinaActivity;

import org.junit.Before;
import org.junit.Test;

import localserver.WeiboApi;

/**
 * J17: an app asks for the Weibo token of the account signed in with Sina Weibo.
 */
public class SocialWeiboTokenTest extends SocialSignInTest {

    /**
     * Installed in the setup and named as the caller in every token request.
     */
    private static final String APP = "com.example.weibo.reader";

    @Before
    public void signedUpWithSina() throws Exception {
        setChinaSku(true);
        Activity signIn = startSocial(SignInWithSinaActivity.class);
        confirmSignUp(signIn, "sina4004@example.com");
        waitUntil(signIn::isFinishing);
        installSystemApp(APP);
    }

    /**
     * Returns the bundle that response holds right after getAuthToken: either the token or an
     * intent to start.
     */
    private static Bundle weiboToken(Response response, String invalidateToken) throws Exception {
        Bundle options = callerOptions(APP);
        if (invalidateToken != null) {
            // Naming the current token makes the authenticator drop it and answer with a
            // re-sign-in intent instead.
            options.putString("invalidateToken", invalidateToken);
        }
        IAccountAuthenticator authenticator = bindAuthenticator();
        authenticator.getAuthToken(response, htcAccount(), "com.htc.cn.social.weibo", options);
        return response.result;
    }

    @Test
    public void storedTokenThenReSignInWhenInvalidated() throws Exception {
        Bundle token = weiboToken(new Response(), null);
        assertEquals("sina-token-sina4004", token.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("sina4004", token.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(WeiboApi.SCREEN_NAME, token.getString("user_email"));

        Response response = new Response();
        Intent intent = weiboToken(response, "sina-token-sina4004")
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ReSignInSinaActivity.class.getName(), intent.getComponent().getClassName());
        // The invalidation has already cleared the stored token before the re-sign-in runs.
        assertNull(userData("sinaToken"));
        Activity reSignIn = startActivity(intent);
        waitUntil(reSignIn::isFinishing);
        assertEquals("sina-token-sina4004", userData("sinaToken"));
        // The same Response that got the intent receives the token once the re-sign-in activity
        // finishes.
        assertEquals("sina-token-sina4004", response.result.getString(AccountManager.KEY_AUTHTOKEN));
    }
}
