/*
 * Shows an update-available dialog, but only to callers that pass the permission check. The
 * "forceUpdate" extra decides whether the update is forced. The caller package comes from
 * getCallingPackage, which is set only when the activity was started for result, and otherwise
 * from the "androidPackageName" extra. When any activity started for result returns, this activity
 * closes; it reports RESULT_OK only on China SKU builds.
 */
package com.htc.cs.identity.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.setupwizardlib.util.SystemBarHelper;
import com.htc.cs.identity.AccConfigHelper;
import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.dialog.PackageUpdateAvailableDialog;
import com.htc.lib1.cs.app.DialogFragmentUtils;

public class PackageUpdateAvailableActivity extends AccountAuthenticatorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String callerPackageName;
        if (!TextUtils.isEmpty(getCallingPackage())) {
            callerPackageName = getCallingPackage();
        } else {
            callerPackageName = getIntent().getStringExtra(
                    "androidPackageName");
        }

        if (!PermissionCheckUtils.allowToLaunchIntent(this, callerPackageName)) {
            mLogger.warning("Permission denied. Finish Activity right now.");
            // Returning right after finish keeps a rejected caller from ever seeing the dialog.
            finish();
            return;
        }

        boolean bForceUpdate = getIntent().getBooleanExtra("forceUpdate", false);
        boolean isOOBE = getIntent().getBooleanExtra("com.htc.cs.identity.IS_OOBE_INTENT", false);
        // During setup-wizard flow the system bars are hidden before the dialog appears, to match
        // the full-screen wizard look.
        if (isOOBE) {
            SystemBarHelper.hideSystemBars(getWindow());
        }


        DialogFragmentUtils.showDialog(this, PackageUpdateAvailableDialog.newInstance(bForceUpdate), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// On other builds the result stays at the default RESULT_CANCELED, whatever resultCode the
    	// returning activity sent.
    	if(AccConfigHelper.getInstance().isChinaSku()){
    		setResult(Activity.RESULT_OK);
    	}
        finish();
    }

}
