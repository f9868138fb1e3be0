package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.htc.cs.identity.activity.TermActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

/**
 * J23: the legal pages (terms of service, privacy policy, learn more) open in a dialog on the
 * page of the user's region.
 */
public class TermTest extends ServerTestCase {

    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the page dialog and gives the address its web view was told to load. */
    private static String shownUrl() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return Shadows.shadowOf(find(dialog.getWindow().getDecorView())).getLastLoadedUrl();
    }

    private static Intent legal(String action) {
        return new Intent("com.htc.cs.identity." + action).setPackage("com.htc.cs.identity");
    }

    @Test
    public void legalPagesShowTheRegionsPage() throws Exception {
        Locale.setDefault(Locale.UK);
        ConsentsTest.provisionDevice(context());

        ActivityController<TermActivity> page = Robolectric.buildActivity(TermActivity.class,
                legal("SHOW_TOS").putExtra("com.htc.cs.identity.COUNTRY_CODE", "DE")).setup();
        assertEquals(server.baseUrl() + "legal/v1/terms?country=DE&language=en_GB", shownUrl());

        // The page is on top: another link reuses it.
        page.newIntent(legal("SHOW_PRIVACY_POLICY"));
        assertEquals(server.baseUrl() + "legal/v1/privacy?country=en_GB", shownUrl());
        assertFalse(page.get().isFinishing());

        page.newIntent(legal("SHOW_LEARN_MORE").putExtra("com.htc.cs.identity.URL_FRAGMENT_IDENTIFIER", "#usage"));
        assertEquals(server.baseUrl() + "legal/v1/learn-more?country=en_GB#usage", shownUrl());

        // Without a known country the terms follow the country of the device's locale.
        page.newIntent(legal("SHOW_TOS").putExtra("com.htc.cs.identity.COUNTRY_CODE", "XX"));
        assertEquals(server.baseUrl() + "legal/v1/terms?country=GB&language=en_GB", shownUrl());

        // Closing the page ends it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page.get().isFinishing());
    }
}
