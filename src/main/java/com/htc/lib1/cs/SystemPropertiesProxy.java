package com.htc.lib1.cs;

import android.content.Context;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through the hidden {@code android.os.SystemProperties} class.
 */
public class SystemPropertiesProxy {
    private static HtcLogger sLogger = new CommLoggerFactory(SystemPropertiesProxy.class).create();

    /**
     * @param context Any context; its class loader loads {@code android.os.SystemProperties}.
     * @param key The property name.
     * @return The property value, or an empty string if it is not set or cannot be read.
     */
    public static String get(Context context, String key) {
        try {
            Class<?> systemProperties =
                    context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value != null ? value : "";
        } catch (Exception e) {
            sLogger.warning("Unable to read system property ", key, ": ", e);
            return "";
        }
    }
}
