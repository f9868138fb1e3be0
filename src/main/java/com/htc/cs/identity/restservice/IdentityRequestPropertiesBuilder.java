package com.htc.cs.identity.restservice;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the default request header fields of the identity servers:
 * <ul>
 * <li>{@code Content-Type: application/json; charset=utf-8}</li>
 * <li>{@code Accept: application/json}</li>
 * <li>{@code SourceService: <sourceService>} ("package[:subname]" of the calling app)</li>
 * <li>{@code AuthKey: <auth key>}, only after {@link #setAuthKey(String)}</li>
 * </ul>
 * The map returned by {@link #build()} is a new, modifiable map whose keys ignore case.
 */
public class IdentityRequestPropertiesBuilder {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Map<String, String> mRequestProperties;

    /**
     * @param context Must not be {@code null}
     * @param sourceService If {@code null} or empty, the identity service name is used.
     */
    public IdentityRequestPropertiesBuilder(Context context, String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (TextUtils.isEmpty(sourceService)) {
            sourceService = ServiceNameUtils.getIdentityServiceName(context, ":unknown");
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                mLogger.warning("'sourceService' is null or empty.");
                mLogger.warning(Thread.getAllStackTraces());
            }
        }

        mRequestProperties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        mRequestProperties.put("Content-Type", "application/json; charset=utf-8");
        mRequestProperties.put("Accept", "application/json");
        mRequestProperties.put("SourceService", sourceService);
    }

    /**
     * @param authKey Sent as the {@code AuthKey} header field.
     * @return This builder.
     */
    public IdentityRequestPropertiesBuilder setAuthKey(String authKey) {
        if (TextUtils.isEmpty(authKey)) {
            throw new IllegalArgumentException("'authKey' is null or empty.");
        }
        mRequestProperties.put("AuthKey", authKey);
        return this;
    }

    /**
     * @return A new map of the header fields.
     */
    public Map<String, String> build() {
        Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        properties.putAll(mRequestProperties);
        return properties;
    }
}
