/*
 * Process-wide singleton that compares the installed version code with the minimum-supported and
 * latest version codes in the identity config, builds the intent that opens
 * PackageUpdateAvailableActivity, and checks whether a package is installed. getInstance must
 * supply a non-null context on first use, and only its application context is kept. Each version
 * check re-reads both the config and the current version on every call. An IdentityProperties flag
 * can force either check to report false.
 */
package com.htc.cs.identity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.htc.cs.identity.activity.PackageUpdateAvailableActivity;
import com.htc.cs.identity.dm2.IdentityConfig;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.property.IdentityProperties;
import com.htc.lib1.cs.VersionHelper;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.List;

public class PackageUpdateAvailableHelper {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Context mContext;

    private static PackageUpdateAvailableHelper sInstance;

    private PackageUpdateAvailableHelper(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; once the instance
     * exists, the context passed on later calls is ignored.
     */
    public synchronized static PackageUpdateAvailableHelper getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (sInstance == null) {
            sInstance = new PackageUpdateAvailableHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * True only when the version code is at least config.minSupportedVersion and
     * pretendForcePackageUpdate is off; e.g. version 120 against minimum 118 gives true, unless
     * that property is set.
     */
    public boolean isMinSupportedVersion() {
        IdentityConfig config = IdentityConfigModel.get(mContext).getConfig();
        int currentVersion = VersionHelper.get(mContext).getVersionCode();
        mLogger.debugS("Current version code = ", currentVersion,
                ", minimum supported = ", config.minSupportedVersion);
        return currentVersion >= config.minSupportedVersion &&
                !IdentityProperties.get(mContext).pretendForcePackageUpdate();
    }

    /**
     * Same rule against config.latestVersion, with pretendHasPackageUpdate as the override;
     * version 120 against latest 121 gives false.
     */
    public boolean isLatestVersion() {
        IdentityConfig config = IdentityConfigModel.get(mContext).getConfig();
        int currentVersion = VersionHelper.get(mContext).getVersionCode();
        mLogger.debugS("Current version code = ", currentVersion,
                ", latest = ", config.latestVersion);
        return currentVersion >= config.latestVersion &&
                !IdentityProperties.get(mContext).pretendHasPackageUpdate();
    }

    /**
     * Only packs the three arguments as extras under fixed keys; the intent is returned unsent, so
     * the caller decides how to start it.
     */
    public Intent getPackageUpdateAvailableIntent(boolean forceUpdate,
            boolean isOOBE, String androidPackage) {
        Intent intent = new Intent(mContext, PackageUpdateAvailableActivity.class);
        intent.putExtra("forceUpdate", forceUpdate);
        intent.putExtra("com.htc.cs.identity.IS_OOBE_INTENT", isOOBE);
        intent.putExtra("androidPackageName", androidPackage);
        return intent;
    }
    /**
     * Scans every installed package and compares names case-insensitively, so "Com.Example"
     * matches "com.example"; a null name never matches, so the result is false.
     */
    public boolean isAppAvilible(String androidPackage) {
        final PackageManager packageManager = mContext.getPackageManager();
        final List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equalsIgnoreCase(androidPackage)) {
                return true;
            }
        }
        return false;
    }
}
