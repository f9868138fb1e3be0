package com.htc.lib1.cs.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * Enables and disables the application's own components (activities, receivers, services) at
 * run time, without killing the application.
 */
public class AppComponentSettingUtils {
    private static HtcLogger sLogger = new CommLoggerFactory(AppComponentSettingUtils.class).create();

    /**
     * Enables a component of the application.
     *
     * @param context A context of the application.
     * @param component The component's class.
     */
    public static void enable(Context context, Class<?> component) {
        setEnabledSetting(context, component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Disables a component of the application.
     *
     * @param context A context of the application.
     * @param component The component's class.
     */
    public static void disable(Context context, Class<?> component) {
        setEnabledSetting(context, component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setEnabledSetting(Context context, Class<?> component, int state) {
        sLogger.debug(component.getSimpleName(), ": state = ", state);
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, component), state, PackageManager.DONT_KILL_APP);
    }
}
