/*
 * Handles the reload action on IntentService's worker thread by calling reset on
 * IdentityProperties and IdentityConfigModel and on the calling-code and region helpers. For
 * IdentityProperties, this means the next get rereads every adapter. Intents with any other action
 * are only logged.
 */
package com.htc.cs.identity.property;

import android.app.IntentService;
import android.content.Intent;

import com.htc.cs.identity.CountryCallingCodesHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.logging.HtcLogger;

public class ReloadPropertiesService extends IntentService {

    private HtcLogger mLogger;

    public ReloadPropertiesService() {
        super(ReloadPropertiesService.class.getSimpleName());
        mLogger = new IdentityLoggerFactory(this).create();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mLogger.verboseS(intent);

        // The constant is the receiver, so an intent with no action compares false instead of
        // throwing.
        if ("com.htc.cs.identity.RELOAD_PROPERTIES".equals(intent.getAction())) {
            mLogger.info("Reset all properties.");
            IdentityProperties.reset();
            IdentityConfigModel.reset();
            CountryCallingCodesHelper.get(this).resetCallingCodes();
            RegionsHelper.get(this).resetRegions();
        }
    }
}
