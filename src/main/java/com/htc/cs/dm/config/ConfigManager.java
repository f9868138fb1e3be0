package com.htc.cs.dm.config;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.htc.cs.dm.config.service.ConfigManagerBoundServiceTask;
import com.htc.cs.dm.config.service.IConfigManager;
import com.htc.cs.util.service.IServiceResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the Configurations available to an application.
 * <p>
 * Applications should use the singleton instance provided by {@link #get(Context)} to access
 * Configurations owned or shared with the application.
 */
public class ConfigManager {

    /**
     * The authority URI for change events.
     */
    public static final Uri CHANGE_EVENT_AUTHORITY_URI =
            Uri.parse("event://dm");

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManager.class);

    /** To intialize ConfigManager, make sure to call {@link ConfigManager#get(Context)} */
    private static ConfigManager sInstance = null;

    /**
     * Gets ConfigManager singleton instance.
     * 
     * @param ctx the context
     * @return the ConfigManager singleton instance
     */
    public static ConfigManager get(Context ctx) {

        if (ctx == null)
            throw new IllegalArgumentException("context is null");

        // Creation happens under the class lock, so concurrent first calls share one instance.
        // Contexts passed on later calls are ignored.
        synchronized (ConfigManager.class) {
            if (sInstance == null) {
                sInstance = new ConfigManager(ctx);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private Context appContext;

    private ConfigManager(Context ctx) {
        // Only the application context is kept, so the singleton does not hold a reference to the
        // caller's Activity.
        appContext = ctx.getApplicationContext();
    }

    /**
     * Gets Configuration belonging to the caller.
     * 
     * @return the ConfigManagerFuture for the request
     */
    public ConfigManagerFuture getConfig() {
        return getConfig(Bundle.EMPTY);
    }

    /**
     * Gets the Configuration.
     * 
     * @param options options as key/value pairs to be included in the request
     * @return the ConfigManagerFuture for the request
     */
    public ConfigManagerFuture getConfig(Bundle options) {
        // No callback or handler is given, so the caller reads the result from the returned
        // future.
        return getConfig(options, (ConfigManagerCallback) null, null);
    }

    /**
     * A version of {@link #getConfig(Bundle)} that reports the result to a callback.
     * 
     * @param options options as key/value pairs to be included in the request
     * @return the ConfigManagerFuture for the request
     */
    public ConfigManagerFuture getConfig(Bundle options,
            ConfigManagerCallback callback, Handler handler) {
        // Null options become Bundle.EMPTY. Otherwise the options are copied, so later changes by
        // the caller do not reach the request.
        final Bundle bundle;
        if (options == null)
            bundle = Bundle.EMPTY;
        else bundle = new Bundle(options);

        final String appID = appContext.getPackageName();

        // The package name is sent as appID. An empty one cannot identify the caller, so the call
        // fails before any binding starts.
        if (TextUtils.isEmpty(appID)) {
            throw new IllegalStateException(
                    "Unable to determine the application's package name!");
        }

        LOGGER.debug("getConfig: appID={}, options={}", appID, options);

        // Adapter over a BoundServiceTask that provides the needed
        // specialization of that class for this request.
        return (ConfigManagerFuture)new ConfigManagerBoundServiceTask(appContext,
                callback, handler) {
            @Override
            public void withConnectedService(IConfigManager svc,
                    IServiceResponse response)
                    throws RemoteException {
                // This runs once the service is connected. It uses the appID and bundle captured
                // when getConfig was called.
                svc.getConfig(response, appID, bundle);
            }
        }.bind();
    }
}
