/*
 * Launches the in-app handler for the unverified e-mail notification on behalf of an allowed
 * caller. The caller is taken from getCallingPackage, which is set only for result-style launches,
 * falling back to the "androidPackageName" extra; a denied caller finishes at once. The forwarded
 * intent is limited to this package and carries the source service, and this activity finishes as
 * soon as that handler returns, whatever its result.
 */
package com.htc.cs.identity.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;

/**
 * Checks the caller's permission and forwards to the handler of the
 * unverified e-mail notification.
 */
public class UserEmailUnverifiedActivity extends AccountAuthenticatorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = !TextUtils.isEmpty(getCallingPackage())?
                getCallingPackage() : getIntent().getStringExtra("androidPackageName");
        if (!PermissionCheckUtils.allowToLaunchIntent(this, packageName)) {
            mLogger.warning("Permission denied. Finish Activity right now.");
            finish();
            return;
        }

        Intent intent = new Intent("com.htc.cs.identity.HANDLE_EMAIL_UNVERIFIED_NOTIFICATION");
        intent.setPackage(getPackageName());
        ServiceNameUtils.passSourceService2Intent(intent, getIntent());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes for any request code or result, so this activity never stays on screen after
        // the handler.
        finish();
    }
}
