/*
 * Opens the app store details page for the package named in the intent, then closes itself. It
 * closes when that page returns, or at once if no installed app can open the link.
 */
package com.htc.cs.identity.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.htc.lib1.cs.AppMarketUtils;

public class MarketAdapterActivity extends TransparentStatusBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = getIntent().getStringExtra("com.htc.cs.identity.PACKAGE_NAME");
        mLogger.verboseS("Searching for ", packageName);

        Intent it = new Intent();
        it.setData(AppMarketUtils.getShowDetailsUri(packageName));

        try {
            // Started for result only so that onActivityResult runs when the user comes back; the
            // request and result codes are ignored there.
            startActivityForResult(it, 0x1);
        } catch (ActivityNotFoundException anfe) {
            // With no app to handle the details link, the activity closes immediately instead of
            // staying empty on screen.
            mLogger.error("No suitable app store found.");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }

}
