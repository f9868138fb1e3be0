/*
 * Looks up the common theme colour used for backgrounds, initialising the HTC theme on a fallback
 * wrapper when the first lookup throws.
 */
package com.htc.cs.identity;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cs.logging.HtcLogger;

public class ThemeBackgroundUtils {

    private static HtcLogger sLogger = new IdentityLoggerFactory(ThemeBackgroundUtils.class).create();

    private static int getThemeColor(Context context, int attr) {
        int color = 0;
        try {
            color = HtcCommonUtil.getCommonThemeColor(context, attr);
        } catch (Exception e) {
            sLogger.debug("Initial theme to make sure getCommonThemeColor can run normally.");
            // The wrapper carries the HtcDeviceDefault style for initTheme; the retry then reads
            // from the original context, and an exception from it is not caught.
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context,
                    R.style.HtcDeviceDefault);
            HtcCommonUtil.initTheme(themeWrapper,
                    0);

            color = HtcCommonUtil.getCommonThemeColor(context, attr);
        }
        return color;
    }

    public static int getThemeColor(Context context) {
        // common theme color index used for the background
        return getThemeColor(context, 8);
    }
}
