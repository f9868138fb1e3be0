/*
 * Tests RegionsHelper: the region list it loads from the server and the region it suggests. The
 * first test sets the app's default country through a system property and the reload-properties
 * service. It then changes the SIM country, network country and default locale step by step to
 * show the order the suggestion follows: SIM country, then network country, then locale, then the
 * default country when no region serves the locale's country. The second test shows that a failed
 * load leaves the helper uninitialized until a later load succeeds.
 */
package com.htc.lib1.cs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.htc.cs.identity.ServerTestCase;
import com.htc.cs.identity.property.ReloadPropertiesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

/**
 * The regions of the account service and the one suggested to the user.
 */
public class AccountRegionsTest extends ServerTestCase {

    @Test
    public void suggestedRegionFollowsSimNetworkLocaleThenDefaultCountry() throws Exception {
        // The override reaches the app only when the reload service reads the properties, so the
        // service is run right after.
        ShadowSystemProperties.override("debug.myhtc.def.country", "tw");
        Robolectric.buildIntentService(ReloadPropertiesService.class,
                new Intent("com.htc.cs.identity.RELOAD_PROPERTIES")).create().handleIntent();
        // The helper of this process, not one kept from an earlier test's application.
        ReflectionHelpers.setStaticField(RegionsHelper.class, "sInstance", null);
        RegionsHelper regions = RegionsHelper.get(context());
        ShadowTelephonyManager telephony = Shadows.shadowOf(
                (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE));
        // The default locale is saved here and restored in finally, because it is shared with
        // every later test in the process.
        Locale locale = Locale.getDefault();
        try {
            List<IdentityRegion> list = regions.blockingGetRegions(server.baseUrl());
            assertEquals(9, list.size());
            // The second call returns the same list object even though its server address cannot
            // be reached. A loaded list is therefore kept and reused, not fetched again.
            assertSame(list, regions.blockingGetRegions("http://127.0.0.1:1/"));

            telephony.setSimCountryIso("gb");
            telephony.setNetworkCountryIso("de");
            // With both SIM (gb) and network (de) set, the SIM wins, giving GB, which the eu/
            // region serves.
            assertEquals("GB", regions.getSuggestedCountryCode());
            assertEquals(server.baseUrl() + "eu/", regions.getSuggestedRegion().getServerUri());

            telephony.setSimCountryIso("");
            // With the SIM country empty, the network country de is taken.
            assertEquals("DE", regions.getSuggestedRegion().getCountryCode());

            telephony.setNetworkCountryIso("");
            Locale.setDefault(Locale.JAPAN);
            assertEquals("JP", regions.getSuggestedRegion().getCountryCode());

            // No region serves Brazil: the app's default country is taken.
            Locale.setDefault(new Locale("pt", "BR"));
            assertEquals("BR", regions.getSuggestedCountryCode());
            // The suggested country code stays BR, taken from the locale. The suggested region
            // falls back to TW, the default country set above, at the server's base URL.
            assertEquals("TW", regions.getSuggestedRegion().getCountryCode());
            assertEquals(server.baseUrl(), regions.getSuggestedRegion().getServerUri());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void regionsThatCannotBeLoadedFail() throws Exception {
        RegionsHelper regions = RegionsHelper.get(context());
        // Clearing the regions keeps a list loaded by an earlier test from hiding the failure.
        regions.resetRegions();
        try {
            regions.blockingGetRegions(server.baseUrl() + "missing/");
            throw new AssertionError("loaded");
        } catch (GetRegionsFailedException expected) {
            assertFalse(regions.hasRegionsInitialized());
        }
        // A successful load after the failure initializes the helper, so a failed load does not
        // stick.
        regions.blockingGetRegions(server.baseUrl());
        assertTrue(regions.hasRegionsInitialized());
    }
}
