/*
 * Logs each lifecycle callback it overrides, then passes the call on to the superclass, so a
 * subclass that overrides these and calls super keeps the logging.
 */
package com.htc.cs.identity.app;

import android.app.Application;
import android.content.res.Configuration;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * An {@link Application} that logs its lifecycle calls and gives subclasses a logger named after
 * their class.
 */
public abstract class SelfLogApplication extends Application {
    /**
     * Created during field initialization, so it is ready before onCreate runs.
     */
    protected HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    @Override
    public void onCreate() {
        mLogger.debug("onCreate");
        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mLogger.debug("onConfigurationChanged: newConfig = ", newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        // Low memory is logged at warning level; the other callbacks log at debug.
        mLogger.warning("onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        mLogger.debug("onTrimMemory: level = ", level);
        super.onTrimMemory(level);
    }
}
