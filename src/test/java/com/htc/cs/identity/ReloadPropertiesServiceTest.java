/*
 * A second local account server is started after the landing page has already loaded its
 * configuration and regions from the first one. The five debug fallback URLs are then pointed at
 * the second server and the reload service is run by hand. Signing in afterwards must record the
 * second server's base URL as the account's server URI. The try/finally stops the second server
 * even when an assertion fails.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.htc.cs.identity.property.ReloadPropertiesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

import localserver.AccountServer;

/**
 * A changed debug setting takes effect once the reload-properties service has run.
 */
public class ReloadPropertiesServiceTest extends ServerTestCase {

    @Test
    public void reloadSwitchesToTheChangedServer() throws Exception {
        AccountServer other = AccountServer.start();
        try {
            other.addEmailAccount("ann@example.com", "Secret123", true);
            other.answerConsents("ann@example.com");
            // The landing page loads the configuration and the regions of the first server.
            ReceiverAccountRemovedTest.openLandingPage().finish();

            // These are the same five keys the shared setup points at the first server, so every
            // endpoint moves over and none is left on the old one.
            for (String key : new String[] { "uri", "profileuri", "captchauri", "vasuri", "cnuri" }) {
                ShadowSystemProperties.override("debug.myhtc." + key + ".fallback", other.baseUrl());
            }
            Robolectric.buildIntentService(ReloadPropertiesService.class,
                    new Intent("com.htc.cs.identity.RELOAD_PROPERTIES")).create().handleIntent();

            ReceiverAccountRemovedTest.signInFromSettings("ann@example.com", "Secret123");
            AccountManager accountManager = AccountManager.get(context());
            Account account = accountManager.getAccountsByType("com.htc.cs")[0];
            // The serverUri user data is written at sign-in, so it shows which server the sign-in
            // actually used.
            assertEquals(other.baseUrl(), accountManager.getUserData(account, "serverUri"));
        } finally {
            other.stop();
        }
    }
}
