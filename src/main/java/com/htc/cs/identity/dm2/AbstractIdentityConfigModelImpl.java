package com.htc.cs.identity.dm2;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Common base for the config strategies. The config sits in an AtomicReference, so a reader on any
 * thread gets either the old or the new object, never a mix.
 */
abstract class AbstractIdentityConfigModelImpl { // Intended package-private.

    protected Context mContext;
    protected HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    protected AtomicReference<IdentityConfig> mConfig = new AtomicReference<IdentityConfig>();

    protected AbstractIdentityConfigModelImpl(Context context) {
        if (context == null) throw new IllegalArgumentException("'context' is null.");
        mContext = context;
    }

    // Is the model ever been available, does NOT mean the config returned by getConfig() is up-to-date.
    public boolean isAvailable() {
        return mConfig.get() != null;
    }

    // Get the config, waiting at most the given timeout.
    public abstract IdentityConfig getConfig(long timeout, TimeUnit unit);

    // Convenient method: no wait on the main thread, 10 seconds otherwise.
    public IdentityConfig getConfig() {
        // The main thread never blocks. Other threads wait at most 10000 ms (10 s).
        return Looper.myLooper() == Looper.getMainLooper() ? getConfig(0L, TimeUnit.MILLISECONDS) : getConfig(10000L, TimeUnit.MILLISECONDS);
    }

    //
    // Setter methods.
    //

    // Manually set a config, replacing the current one.
    public void setConfigOverriding(IdentityConfig overriding) {
        // Only a non-null config that passes isValid() is stored, so isAvailable() turns true only
        // with such a config.
        if (overriding == null || !overriding.isValid()) throw new IllegalArgumentException("'overriding' is null or invalid.");
        mConfig.set(overriding);
    }

    // Use a overriding base URI instead of from service.
    public String overrideBaseUri(String baseUri) {
        if (TextUtils.isEmpty(baseUri)) throw new IllegalArgumentException("'baseUri' is null or empty.");
        // The new URI is written into the instance getConfig() returned before
        // setConfigOverriding checks it.
        IdentityConfig config = getConfig();
        config.baseUri = baseUri;
        setConfigOverriding(config);
        return baseUri;
    }

    //use a overriding base URI instead of getting from service
    public String overrideProfileBaseUri(String profileBaseUri) {
        if (TextUtils.isEmpty(profileBaseUri)) throw new IllegalArgumentException("'profileUri' is null or empty.");
        IdentityConfig config = getConfig();
        config.profileBaseUri = profileBaseUri;
        setConfigOverriding(config);
        return profileBaseUri;
    }

}
