package com.htc.lib1.cs.security;

import android.content.Context;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * Keeps the security provider used for TLS up to date before network calls.
 */
public class ProviderInstallerUtils {
    private static HtcLogger sLogger = new CommLoggerFactory(ProviderInstallerUtils.class).create();

    /**
     * Updates the security provider if an updated one can be installed. No provider installer is
     * available to this application, so the platform's provider stays in use; this only logs.
     *
     * @param context Any context.
     */
    public static void tryInstallIfNeed(Context context) {
        sLogger.debug("No provider installer available; using the platform security provider.");
    }
}
