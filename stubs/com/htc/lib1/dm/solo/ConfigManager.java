// Stand-in for the device-management config library's ConfigManager (maker's library, not shipped
// with the app): answers config values set on the device.
package com.htc.lib1.dm.solo;

import android.app.Application;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.htc.lib1.dm.exception.DMCacheException;
import com.htc.lib1.dm.exception.DMException;
import com.htc.lib1.dm.exception.DMWrongVersionKeyException;

/**
 * Config store of one app. The value of key {@code K} is the system property
 * {@code "debug.dm.K"}; an unset property gives the caller's default.
 */
public class ConfigManager {

    private static ConfigManager sInstance;

    private ConfigManager() {
    }

    /**
     * Returns the app's config store.
     *
     * @param app the application
     * @param appKey the app's key for the store
     * @return the store
     * @throws DMWrongVersionKeyException if {@code appKey} is empty
     * @throws DMCacheException if the cached configuration cannot be read
     * @throws DMException if the store cannot be used
     */
    public static synchronized ConfigManager getInstance(Application app, String appKey)
            throws DMWrongVersionKeyException, DMCacheException, DMException {
        if (TextUtils.isEmpty(appKey)) {
            throw new DMWrongVersionKeyException("App key is empty.");
        }
        if (sInstance == null) {
            sInstance = new ConfigManager();
        }
        return sInstance;
    }

    /**
     * @return the value of {@code key}, or {@code defaultValue} when it is unset
     */
    public String getStringValue(String key, String defaultValue) {
        String value = SystemProperties.get("debug.dm." + key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * @return the value of {@code key}, or {@code defaultValue} when it is unset or not a number
     */
    public int getIntegerValue(String key, int defaultValue) {
        return SystemProperties.getInt("debug.dm." + key, defaultValue);
    }
}
