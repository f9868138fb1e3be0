package com.htc.cs.identity;

import android.content.Intent;

import com.htc.cs.identity.property.ReloadPropertiesService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import localserver.AccountServer;

/**
 * Runs a test against the account-server stand-in: the device is debuggable, the app's debug
 * settings point at the server and the app's cached settings are reloaded as
 * {@link ReloadPropertiesService} does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    static {
        // Read once when the debug flag class loads, possibly while the application starts.
        ShadowSystemProperties.override("ro.debuggable", "1");
    }

    protected AccountServer server;

    @Before
    public void startServer() throws Exception {
        ShadowSystemProperties.override("ro.debuggable", "1");
        server = AccountServer.start();
        ShadowSystemProperties.override("debug.myhtc.prov.on", "false");
        for (String key : new String[] { "uri", "profileuri", "captchauri", "vasuri", "cnuri" }) {
            ShadowSystemProperties.override("debug.myhtc." + key + ".fallback", server.baseUrl());
        }
        Robolectric.buildIntentService(ReloadPropertiesService.class,
                new Intent("com.htc.cs.identity.RELOAD_PROPERTIES")).create().handleIntent();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
