package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

/**
 * The sign-in options the landing page offers follow the SKU.
 */
public class SocialLandingTest extends SocialSignInTest {

    @Test
    public void optionsOutsideChina() throws Exception {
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
}
