/*
 * Checks the arguments for a virtual-account request and packs them into a string map, together
 * with the device's Wi-Fi MAC address, model, OS release and SDK level. All the work happens in
 * the constructor. build() only hands out the map that is already filled.
 */
package com.htc.cs.identity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.restservice.VirtualAccountResource;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.Map;
import java.util.TreeMap;

public class VirtualAccountRequestPropertiesBuilder {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    /**
     * Filled once in the constructor and returned by build() as the same instance, so a change a
     * caller makes is seen by any later build() call.
     */
    private Map<String, String> mRequestProperties;

    public VirtualAccountRequestPropertiesBuilder(Context context, String accessToken,
            VirtualAccountResource.RequestType requestType,
            VirtualAccountResource.AccountType accntType, String sourceService) {

        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        if (TextUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("'accessToken' is null or empty.");
        }

        if (requestType == null) {
            throw new IllegalArgumentException("'requestType' is null.");
        }

        if (accntType == null) {
            throw new IllegalArgumentException("'accntType' is null.");
        }

        // Unlike the other arguments, a missing source service does not throw. It falls back to
        // getIdentityServiceName with ":unknown". When the debug flag is set, the stack traces of
        // all threads are also logged to help locate the caller.
        if (TextUtils.isEmpty(sourceService)) {
            sourceService = ServiceNameUtils.getIdentityServiceName(context, ":unknown");
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                mLogger.warning("'sourceService' is null or empty.");
                mLogger.warning(Thread.getAllStackTraces());
            }
        }

        // CASE_INSENSITIVE_ORDER makes keys that differ only in case, such as "Source" and
        // "source", the same entry.
        mRequestProperties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        mRequestProperties.put("source", sourceService);
        mRequestProperties.put("type", accntType.getValue());
        // The request type's value is not a string, so String.valueOf converts it before storing.
        mRequestProperties.put("login", String.valueOf(requestType.getValue()));
        mRequestProperties.put("access_token", accessToken);
        mRequestProperties.put("macAddr", getMacAddress(context));
        mRequestProperties.put("model", Build.MODEL);
        mRequestProperties.put("release", Build.VERSION.RELEASE);
        mRequestProperties.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
    }

    public Map<String, String> build() {
        return mRequestProperties;
    }

    /**
     * Gets the WifiManager from the application context, reads the current connection info, and
     * returns its MAC address string for the macAddr entry.
     */
    private String getMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();
        mLogger.debugS("WiFi Mac Address: ", macAddr);
        return macAddr;
    }
}
