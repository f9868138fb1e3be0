/*
 * Checks which sign-in options the landing page shows under each SKU setting, and how addAccount
 * options that name a single social sign-in skip the page or end the flow. setChinaSku flips the
 * flag before the page is opened, and the inherited @After resets it. Requested sign-ins are
 * checked through the activity the landing page starts for a result, or through the cancel
 * broadcast.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.htc.cs.identity.activity.SignInWithGoogleActivity;
import com.htc.cs.identity.activity.SignInWithSteamActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The sign-in options the landing page offers follow the SKU.
 */
public class SocialLandingTest extends SocialSignInTest {

    @Test
    public void optionsOutsideChina() throws Exception {
        // The flag is set before the page opens because the page reads it when it builds its
        // options.
        setChinaSku(false);
        Activity landing = landingPage();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.layout_sign_in_google).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.layout_sign_in_steam).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.layout_sign_in_facebook).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.layout_sign_in_sina).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.layout_sign_in_qq).getVisibility());
    }

    @Test
    public void optionsInChina() throws Exception {
        setChinaSku(true);
        Activity landing = landingPage();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.layout_sign_in_sina).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.layout_sign_in_qq).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.layout_sign_in_google).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.layout_sign_in_steam).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.layout_sign_in_facebook).getVisibility());
    }

    /**
     * An app asking for one social sign-in, with the terms accepted, skips the landing page; one
     * the SKU does not offer ends the flow.
     */
    @Test
    public void requestedSignIn() throws Exception {
        Bundle google = new Bundle();
        // With the terms accepted, a named sign-in goes straight to its activity without showing
        // the options.
        google.putString("requestType", "signInGoogle");
        google.putBoolean("tosAccepted", true);
        Activity landing = openLandingPage(google);
        // The page starts the sign-in activity after it is created, so the test waits for the
        // request.
        waitUntil(() -> Shadows.shadowOf(landing).peekNextStartedActivityForResult() != null);
        assertEquals(SignInWithGoogleActivity.class.getName(), Shadows.shadowOf(landing)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());

        // An app naming Steam as its only custom option.
        Bundle steam = new Bundle();
        steam.putString("requestType", "custom");
        steam.putInt("customLoginOptions", 64);
        steam.putBoolean("tosAccepted", true);
        // Sent as an ADD_ACCOUNT intent straight to the landing page, with the options under the
        // ADD_ACCOUNT_OPTIONS extra.
        Activity steamLanding = startActivity(new Intent("com.htc.cs.identity.ADD_ACCOUNT")
                .setPackage("com.htc.cs.identity")
                .putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", steam));
        waitUntil(() -> Shadows.shadowOf(steamLanding).peekNextStartedActivityForResult() != null);
        assertEquals(SignInWithSteamActivity.class.getName(), Shadows.shadowOf(steamLanding)
                .getNextStartedActivityForResult().intent.getComponent().getClassName());

        Bundle qq = new Bundle();
        // QQ is not among the options shown outside China, and no tosAccepted is set, so this
        // request must end the flow.
        qq.putString("requestType", "signInQQ");
        Activity cancelled = openLandingPage(qq);
        waitUntil(cancelled::isFinishing);
        boolean cancelSent = false;
        // Every broadcast sent so far is scanned, and the OR keeps cancelSent true once any of
        // them is the cancel action.
        for (Intent broadcast : Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents()) {
            cancelSent |= "com.htc.cs.identity.ADD_ACCOUNT_CANCELED".equals(broadcast.getAction());
        }
        assertTrue(cancelSent);
    }
}
