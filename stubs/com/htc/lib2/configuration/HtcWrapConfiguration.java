// Stand-in for the device maker's configuration wrapper (platform library, not shipped with the
// app): applies the device's font scale setting to an activity.
package com.htc.lib2.configuration;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;

/**
 * The device font scale is the system setting {@link Settings.System#FONT_SCALE}.
 */
public class HtcWrapConfiguration {

    private HtcWrapConfiguration() {
    }

    private static float getDeviceFontScale(Activity activity, float defaultScale) {
        return Settings.System.getFloat(activity.getContentResolver(),
                Settings.System.FONT_SCALE, defaultScale);
    }

    /**
     * Gives the activity's resources the device font scale.
     */
    @SuppressWarnings("deprecation")
    public static void applyHtcFontscale(Activity activity) {
        Resources res = activity.getResources();
        Configuration config = res.getConfiguration();
        float scale = getDeviceFontScale(activity, config.fontScale);
        if (scale != config.fontScale) {
            Configuration updated = new Configuration(config);
            updated.fontScale = scale;
            res.updateConfiguration(updated, res.getDisplayMetrics());
        }
    }

    /**
     * @param activity the activity
     * @param fontScale the scale the activity was built with
     * @return whether the device font scale now differs from {@code fontScale}
     */
    public static boolean checkHtcFontscaleChanged(Activity activity, float fontScale) {
        return getDeviceFontScale(activity, fontScale) != fontScale;
    }
}
