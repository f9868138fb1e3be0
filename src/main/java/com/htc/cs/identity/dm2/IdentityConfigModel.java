/*
 * Entry point for the identity configuration: a process-wide singleton that forwards each call to
 * one of two implementation classes. The choice between lib DM provisioning and none is made once
 * from IdentityProperties when the instance is built. It holds until reset clears this instance
 * and both implementations. Each delegate looks up the current implementation and logs its
 * argument or result.
 */
package com.htc.cs.identity.dm2;

import android.content.Context;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.property.IdentityProperties;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.concurrent.TimeUnit;

public class IdentityConfigModel {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    // Use application context to keep a reference of as few objects as possible.
    private Context mContext;

    private Strategy mStrategy;
    private enum Strategy { LIB_DM, NO_DM, }

    private static IdentityConfigModel sInstance;

    /**
     * The strategy is fixed here, so a later change to the provisioning property has no effect
     * until reset.
     */
    private IdentityConfigModel(Context context) {
        if (enabledLibDM(context)) {
            mLogger.info("Use lib dm for provisioning.");
            mStrategy = Strategy.LIB_DM;
        } else {
            mLogger.info("Provisioning disabled.");
            mStrategy = Strategy.NO_DM;
        }
        mContext = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance; once it exists, the context
     * of later calls is only null-checked.
     */
    public static synchronized IdentityConfigModel get(Context context) {
        if (context == null) throw new IllegalArgumentException("'context' is null.");
        if (sInstance == null) {
            sInstance = new IdentityConfigModel(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Both implementations are reset too, so the next get rebuilds everything and reads the
     * strategy again.
     */
    public static synchronized void reset() {
        sInstance = null;
        IdentityConfigModelLibDMImpl.reset();
        IdentityConfigModelNoDMImpl.reset();
    }

    public static boolean enabledLibDM(Context context) {
        return IdentityProperties.get(context).enableProvisioning();
    }

    //
    // Delegate methods.
    //

    public boolean isAvailable() {
        boolean result = getCurrentImpl().isAvailable();
        mLogger.debug(result);
        return result;
    }

    public IdentityConfig getConfig(long timeout, TimeUnit unit) {
        IdentityConfig config = getCurrentImpl().getConfig(timeout, unit);
        mLogger.debugS(config);
        return config;
    }

    /**
     * The implementation's no-argument getConfig waits 0 ms on the main thread and up to 10
     * seconds on other threads.
     */
    public IdentityConfig getConfig() {
        IdentityConfig config = getCurrentImpl().getConfig();
        mLogger.debugS(config);
        return config;
    }

    /**
     * The implementation writes the value into the config returned by getConfig and reinstalls it,
     * throwing IllegalArgumentException if the value is empty or the resulting config fails
     * isValid.
     */
    public String overrideBaseUri(String baseUri) {
        mLogger.debugS(baseUri);
        return getCurrentImpl().overrideBaseUri(baseUri);
    }

    public String overrideProfileBaseUri(String profileBaseUri) {
        mLogger.debugS(profileBaseUri);
        return getCurrentImpl().overrideProfileBaseUri(profileBaseUri);
    }

    //
    // Methods to get current strategic implementation.
    //

    private AbstractIdentityConfigModelImpl getCurrentImpl() {
        // The default branch is reached only if a constant is added to Strategy without a matching
        // case here.
        switch (mStrategy) {
            case LIB_DM:
                return IdentityConfigModelLibDMImpl.get(mContext);
            case NO_DM:
                return IdentityConfigModelNoDMImpl.get(mContext);
            default:
                throw new IllegalStateException("Unimplemented strategy: " + mStrategy);
        }
    }

}
