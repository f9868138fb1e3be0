/*
 * Reads settings from device system properties through SystemPropertiesProxy, with one fixed
 * property name per getter, and is placed ahead of DefaultAdapter in debug builds. A missing or
 * empty property becomes null, which makes IdentityProperties fall through to the next adapter, so
 * only properties that are set override the built-in defaults. String getters return the raw text,
 * and boolean getters parse it. Nothing is cached here, because IdentityProperties caches what it
 * receives.
 */
package com.htc.cs.identity.property;

import android.content.Context;
import android.text.TextUtils;

import com.htc.lib1.cs.SystemPropertiesProxy;

public class SystemPropertiesAdapter implements PropertiesAdapter {

    /**
     * Passed to every SystemPropertiesProxy lookup.
     */
    private Context mContext;

    public SystemPropertiesAdapter(Context context) {
        super();
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        mContext = context;
    }

    /**
     * Returns null for a missing or empty property, otherwise the result of Boolean.parseBoolean,
     * which is true only for "true" in any case. For example, "TRUE" gives true while "1" or "yes"
     * give false. That false is non-null, so it still overrides the default.
     */
    public Boolean getBooleanProperty(String key) {
        String value = SystemPropertiesProxy.get(mContext, key);
        Boolean retval = !TextUtils.isEmpty(value) ? Boolean.parseBoolean(value) : null;
        return retval;
    }

    public Boolean enableProvisioning() {
        String key = "debug.myhtc.prov.on";
        return getBooleanProperty(key);
    }

    /**
     * The property names here match the cache keys in IdentityProperties, but each class holds its
     * own copy, so renaming one side leaves the other unchanged.
     */
    public String getFallbackBaseUri() {
        String key = "debug.myhtc.uri.fallback";
        String value = SystemPropertiesProxy.get(mContext, key);
        // Only emptiness is checked, so a value of spaces passes through unchanged and wins over
        // the default.
        String retval = (!TextUtils.isEmpty(value)) ? value : null;
        return retval;
    }

    public Boolean enableStrictMode() {
        String key = "debug.myhtc.strictmode.on";
        return getBooleanProperty(key);
    }

    /**
     * The first property wins whenever it is set, even to a value that parses as false. The second
     * property is consulted only when the first is missing or empty, and with both unset the
     * result is null.
     */
    public Boolean enableDebugMenu() {
        String key = "debug.myhtc.debugmenu.on";
        Boolean retval = getBooleanProperty(key);
        if (retval == null) {
            key = "profiler.csdebug";
            retval = getBooleanProperty(key);
        }
        return retval;
    }

    public Boolean enableSystemExceptionHandler() {
        String key = "debug.myhtc.sys.exphdlr.on";
        return getBooleanProperty(key);
    }

    public Boolean enableFacebookLogin() {
        String key = "debug.myhtc.facebook.on";
        return getBooleanProperty(key);
    }

    public Boolean enableGoogleLogin() {
        String key = "debug.myhtc.google.on";
        return getBooleanProperty(key);
    }

    public Boolean enableSinaLogin() {
        String key = "debug.myhtc.sina.on";
        return getBooleanProperty(key);
    }
        
    public Boolean enableQQLogin() {
        String key = "debug.myhtc.qq.on";
        return getBooleanProperty(key);
    }

    public Boolean pretendFirstLogin() {
        String key = "debug.myhtc.firstlogin";
        return getBooleanProperty(key);
    }

    public String getHttpAuthHost() {
        String key = "debug.myhtc.httpauth.host";
        String value = SystemPropertiesProxy.get(mContext, key);
        String retval = (!TextUtils.isEmpty(value)) ? value : null;
        return retval;
    }

    public String getHttpAuthRealm() {
        String key = "debug.myhtc.httpauth.realm";
        String value = SystemPropertiesProxy.get(mContext, key);
        String retval = (!TextUtils.isEmpty(value)) ? value : null;
        return retval;
    }

    public String getHttpAuthUsername() {
        String key = "debug.myhtc.httpauth.name";
        String value = SystemPropertiesProxy.get(mContext, key);
        String retval = (!TextUtils.isEmpty(value)) ? value : null;
        return retval;
    }

    public String getHttpAuthPassword() {
        String key = "debug.myhtc.httpauth.pwd";
        String value = SystemPropertiesProxy.get(mContext, key);
        String retval = (!TextUtils.isEmpty(value)) ? value : null;
        return retval;
    }

    /**
     * Case is returned as set; IdentityProperties uppercases the result.
     */
    public String getFallbackCountryCode() {
        String key = "debug.myhtc.def.country";
        String value = SystemPropertiesProxy.get(mContext, key);
        String retval =  (!TextUtils.isEmpty(value)) ? value : null;
        return retval;
    }

    public String getFallbackVasBaseUri() {
        String key = "debug.myhtc.vasuri.fallback";
        String value = SystemPropertiesProxy.get(mContext, key);
        String retval = (!TextUtils.isEmpty(value)) ? value : null;
        return retval;
    }

    public String getFallbackCaptchaBaseUri() {
        String key = "debug.myhtc.captchauri.fallback";
        String value = SystemPropertiesProxy.get(mContext, key);
        String retval = (!TextUtils.isEmpty(value)) ? value : null;
        return retval;
    }

    public String getFallbackProfileBaseUri() {
        String key = "debug.myhtc.profileuri.fallback";
        String value = SystemPropertiesProxy.get(mContext, key);
        String retval = (!TextUtils.isEmpty(value)) ? value : null;
        return retval;
    }

    /**
     * The update pretend flags use the same parsing, so any non-empty value other than "true"
     * turns them off rather than deferring to the default.
     */
    public Boolean pretendForcePackageUpdate() {
        String key = "debug.myhtc.forceUpdate";
        return getBooleanProperty(key);
    }

    public Boolean pretendHasPackageUpdate() {
        String key = "debug.myhtc.hasUpdate";
        return getBooleanProperty(key);
    }

    /**
     * Same pattern as the other string getters: an unset property returns null, so
     * DefaultAdapter's value is used.
     */
    public String getFallbackCnBaseUri() {
        String key = "debug.myhtc.cnuri.fallback";
        String value = SystemPropertiesProxy.get(mContext, key);
        String retval = (!TextUtils.isEmpty(value)) ? value : null;
        return retval;
    }
}
