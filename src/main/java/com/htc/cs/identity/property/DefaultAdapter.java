/*
 * Supplies built-in values for every property that IdentityProperties looks up by method name, and
 * always sits last in its adapter chain. Every getter returns a non-null value, so any lookup that
 * reaches this adapter ends here instead of failing. Several answers follow the debug build flag:
 * strict mode and the system exception handler are on only in debug builds, and the debug menu
 * also needs a package to be installed.
 */
package com.htc.cs.identity.property;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

public class DefaultAdapter implements PropertiesAdapter {

    /**
     * Used only to query the package manager in enableDebugMenu; IdentityProperties passes the
     * application context here.
     */
    private Context mContext;

    public DefaultAdapter(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        mContext = context;
    }

    public Boolean enableProvisioning() {
        return (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag) ? true : true;
    }

    public String getFallbackBaseUri() {
        return (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                ? "https://account.vendor-one.example/$SS$/"
                : "https://account.vendor-one.example/$SS$/";
    }

    public Boolean enableStrictMode() {
        return (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag) ? false : true;
    }

    /**
     * Release builds return false before any package lookup. In debug builds, the answer depends
     * on whether getApplicationInfo finds the package, called with flags 0. The
     * NameNotFoundException thrown for an absent package becomes false rather than propagating.
     */
    @SuppressLint("HTCAddInfoWhenCatch")
    public Boolean enableDebugMenu() {
        if (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            return false;
        }
        // Debug menu is enabled only when the debugger package is installed.
        try {
            mContext.getPackageManager().getApplicationInfo("com.htc.cs.identity.debugger", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Boolean enableSystemExceptionHandler() {
        return (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag) ? false : true;
    }

    /**
     * Always non-null. Even in a debug build where the matching system property is unset, the
     * result is a definite value, never a failure.
     */
    public Boolean enableFacebookLogin() {
        return true;
    }

    public Boolean enableGoogleLogin() {
        return true;
    }
    
    public Boolean enableSinaLogin() {
        return true;
    }
    
    public Boolean enableQQLogin() {
        return true;
    }
    public Boolean pretendFirstLogin() {
        return (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag) ? false : false;
    }

    public String getFallbackCountryCode() {
        return (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag)? "US" : "US";
    }

    /**
     * The HTTP auth getters return a non-null string. IdentityProperties therefore caches it and
     * asks no adapter after this one.
     */
    public String getHttpAuthHost() {
        return "";
    }

    public String getHttpAuthRealm() {
        return "";
    }

    public String getHttpAuthUsername() {
        return "";
    }

    public String getHttpAuthPassword() {
        return "";
    }

    public String getFallbackVasBaseUri() {
        return "https://account.vendor-two.example/";
    }

    public String getFallbackCaptchaBaseUri() {
        return (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag)? "https://captcha.vendor-three.example/" : "https://captcha.vendor-three.example/";
    }

    public String getFallbackProfileBaseUri() {
        return (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag)? "https://account-profile.vendor-one.example/SS/" : "https://account-profile.vendor-one.example/SS/";
    }
    
    public Boolean pretendForcePackageUpdate() {
        return false;
    }

    public Boolean pretendHasPackageUpdate() {
        return false;
    }

    public String getFallbackCnBaseUri() {
        return (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            ? "https://account.vendor-one.example/$RCN$/$SS$/"
            : "https://account.vendor-one.example/$RCN$/$SS$/";
    }

}
