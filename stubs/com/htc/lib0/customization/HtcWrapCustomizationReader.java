// Stand-in for the device maker's customization reader (platform library, not shipped with the app):
// reads customization values from the device's system properties.
package com.htc.lib0.customization;

import android.os.SystemProperties;
import android.text.TextUtils;

/**
 * Reads the customization values of one name. The value of key {@code K} for name {@code N} is
 * the system property {@code "persist.custom.N.K"}; an unset property gives the caller's default.
 */
public class HtcWrapCustomizationReader {

    private final String mName;

    HtcWrapCustomizationReader(String name) {
        mName = name;
    }

    /**
     * Reads a boolean value: "true" or "1" is true, any other set value is false.
     *
     * @param key the value's key
     * @param defaultValue returned when the value is not set on the device
     * @return the value
     */
    public boolean readBoolean(String key, boolean defaultValue) {
        String value = SystemProperties.get("persist.custom." + mName + "." + key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
