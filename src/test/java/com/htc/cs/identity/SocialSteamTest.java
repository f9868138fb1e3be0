package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.htc.cs.identity.activity.SignInWithSteamActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * J12: sign in with Steam from the landing page, through the server's web sign-in page.
 */
public class SocialSteamTest extends SocialSignInTest {

    /** @return The web view of the Steam sign-in screen. */
    static WebView webView(Activity steam) {
        return (WebView) ((ViewGroup) steam.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Does what the server's Steam page does in a browser for the Steam user {@code steamToken}:
     * it redirects to the app's callback, which the page's WebViewClient is asked to load.
     */
    static void signInOnSteamPage(Activity steam, String steamToken) throws Exception {
        WebView webView = webView(steam);
        String page = Shadows.shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                page + "&steamToken=" + steamToken).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String callback = connection.getHeaderField("Location");
        connection.disconnect();
        assertTrue(Shadows.shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, callback));
    }

    @Test
    public void signUpWithSteam() throws Exception {
        Activity landing = landingPage();
        Activity signIn = click(landing, R.id.layout_sign_in_steam);
        Activity steam = startForResult(signIn);
        signInOnSteamPage(steam, "steam-token-st5005");
        assertTrue(steam.isFinishing());
        returnResult(steam, signIn);
        confirmSignUp(signIn, "st5005@example.com");
        waitUntil(signIn::isFinishing);
        returnResult(signIn, landing);
        waitUntil(landing::isFinishing);
        assertEquals("com.valvesoftware.android.steam", userData("accountSubType"));
    }

    /**
     * A known Steam user gets the tokens in the callback and no confirmation; a callback of
     * another sign-in request (another state) is refused.
     */
    @Test
    public void signInAgainWithTheCallbackTokens() throws Exception {
        Activity signUp = startSocial(SignInWithSteamActivity.class);
        Activity steam = startForResult(signUp);
        signInOnSteamPage(steam, "steam-token-st5005");
        returnResult(steam, signUp);
        confirmSignUp(signUp, "st5005@example.com");
        String accountId = userData("accountId");
        AccountManager.get(context()).removeAccountExplicitly(htcAccount());

        Activity forged = startSocial(SignInWithSteamActivity.class);
        steam = startForResult(forged);
        WebView webView = webView(steam);
        assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://127.0.0.1/auth/htcidsteam/callback?state=0&code=1008&signupToken=x"));
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(steam).getResultCode());
        returnResult(steam, forged);
        assertTrue(forged.isFinishing());
        assertEquals(0, AccountManager.get(context()).getAccountsByType("com.htc.cs").length);

        Activity signIn = startSocial(SignInWithSteamActivity.class);
        steam = startForResult(signIn);
        signInOnSteamPage(steam, "steam-token-st5005");
        returnResult(steam, signIn);
        waitUntil(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signIn).getResultCode());
        assertEquals(accountId, userData("accountId"));
        assertEquals("com.valvesoftware.android.steam", userData("accountSubType"));
    }

    /** Tokens in the callback's fragment come out as the server encoded them, decoded once. */
    @Test
    public void callbackTokensAreDecodedOnce() throws Exception {
        Activity steam = startForResult(startSocial(SignInWithSteamActivity.class));
        WebView webView = webView(steam);
        String state = Uri.parse(Shadows.shadowOf(webView).getLastLoadedUrl()).getQueryParameter("state");
        assertTrue(Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://127.0.0.1/auth/htcidsteam/callback#state=" + state
                        + "&accessToken=Ab%2Bc%2Fd%3D&refreshToken=r%26x%3D1&accountId=50%25"));
        Intent result = Shadows.shadowOf(steam).getResultIntent();
        assertEquals("Ab+c/d=", result.getStringExtra("accessToken"));
        assertEquals("r&x=1", result.getStringExtra("refreshToken"));
        assertEquals("50%", result.getStringExtra("accountId"));
    }
}
