/*
 * Gives typed access to one private SharedPreferences file, with an optional legacy file read as a
 * fallback. Reads check the current file first. A key found only in the legacy file is copied into
 * the current file, so later reads find it there. Writes go only to the current file, while clear
 * and remove act on both files, so a removed key cannot come back from the legacy file.
 */
package com.htc.cs.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.htc.lib1.cs.logging.HtcLogger;

public class SharedPrefsHelper {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * mLegacyPrefs stays null when no legacy name is given, and every method that uses it checks
     * for that.
     */
    private SharedPreferences mPrefs, mLegacyPrefs;

    /**
     * prefName must be non-empty; a null or empty legacy name just turns migration off.
     */
    public SharedPrefsHelper(Context context, String prefName, String legacyPrefName) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (TextUtils.isEmpty(prefName)) {
            throw new IllegalArgumentException("'prefName' is null or empty.");
        }
        mPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(legacyPrefName)) {
            mLegacyPrefs = context.getSharedPreferences(legacyPrefName, Context.MODE_PRIVATE);
        }
    }

    public SharedPrefsHelper(Context context, String prefName) {
        this(context, prefName, null);
    }

    public void clear() {
        mPrefs.edit().clear().apply();
        if (mLegacyPrefs != null) {
            mLegacyPrefs.edit().clear().apply();
        }
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
        if (mLegacyPrefs != null) {
            mLegacyPrefs.edit().remove(key).apply();
        }
    }

    /**
     * Returns defValue without storing it when neither file has the key. Example: key "a" held
     * only in the legacy file as "x" returns "x" and writes "x" to the current file; the legacy
     * entry stays in place.
     */
    public String getString(String key, String defValue) {
        String value = defValue;
        if (mPrefs.contains(key)) {
            value = mPrefs.getString(key, defValue);
        } else if (mLegacyPrefs != null && mLegacyPrefs.contains(key)) {
            // backward compatibility
            // if key exists in legacy prefs, copy it to new prefs
            value = mLegacyPrefs.getString(key, defValue);
            mPrefs.edit().putString(key, value).apply();
        }
        mLogger.verboseS(key, ": ", value);
        return value;
    }

    /**
     * Same lookup and migration as getString; a value stored under the key with another type makes
     * SharedPreferences throw ClassCastException.
     */
    public boolean getBoolean(String key, boolean defValue) {
        boolean value = defValue;
        if (mPrefs.contains(key)) {
            value = mPrefs.getBoolean(key, defValue);
        } else if (mLegacyPrefs != null && mLegacyPrefs.contains(key)) {
            // backward compatibility
            // if key exists in legacy prefs, copy it to new prefs
            value = mLegacyPrefs.getBoolean(key, defValue);
            mPrefs.edit().putBoolean(key, value).apply();
        }
        mLogger.verboseS(key, ": ", value);
        return value;
    }

    public int getInt(String key, int defValue) {
        int value = defValue;
        if (mPrefs.contains(key)) {
            value = mPrefs.getInt(key, defValue);
        } else if (mLegacyPrefs != null && mLegacyPrefs.contains(key)) {
            // backward compatibility
            // if key exists in legacy prefs, copy it to new prefs
            value = mLegacyPrefs.getInt(key, defValue);
            mPrefs.edit().putInt(key, value).apply();
        }
        mLogger.verboseS(key, ": ", value);
        return value;
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // this sees the value.
        mPrefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Checks only the current file, so a key that exists only in the legacy file reports false,
     * although a getter would return it and migrate it.
     */
    public boolean contains(String key) {
        return mPrefs.contains(key);
    }
}
