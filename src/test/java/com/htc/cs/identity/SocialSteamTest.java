package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Shadows;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * J12: sign in with Steam from the landing page, through the server's web sign-in page.
 */
public class SocialSteamTest extends SocialSignInTest {

    /**
     * Does what the server's Steam page does in a browser for the Steam user {@code steamToken}:
     * it redirects to the app's callback, which the page's WebViewClient is asked to load.
     */
    static void signInOnSteamPage(Activity steam, String steamToken) throws Exception {
        WebView webView = (WebView) ((android.view.ViewGroup) steam.findViewById(
                android.R.id.content)).getChildAt(0);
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
}
