// Stand-in for the device maker's debug-flag library (platform library, not shipped with the app):
// tells whether the device runs a debuggable build.
package com.htc.lib0.htcdebugflag;

import android.os.SystemProperties;

/**
 * Holds the device's debug flag, read once when the class loads.
 */
public class HtcWrapHtcDebugFlag {

    /**
     * True on a debuggable device: the system property {@code "ro.debuggable"} is "1" (or "true").
     * A debug device lets the app's debug settings (system properties) override its defaults.
     */
    public static final boolean Htc_DEBUG_flag = SystemProperties.getBoolean("ro.debuggable", false);

    private HtcWrapHtcDebugFlag() {
    }
}
