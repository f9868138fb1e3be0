/*
 * Sets up the process at start. It installs a crash handler before super.onCreate, so failures
 * during the rest of initialization are caught. It then initializes the LibDM and tracker
 * utilities and stores a new random session id.
 */
package com.htc.cs.identity;

import android.os.Process;
import android.util.Log;

import com.htc.cs.identity.app.SelfLogApplication;
import com.htc.cs.identity.bi.GoogleAnalytics.GAUtils;
import com.htc.cs.identity.dm2.LibDMUtils;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.UUID;

public class Application extends SelfLogApplication {
    /**
     * Empty until onCreate runs, then a fresh random UUID for each process start.
     */
    public static String sessionId = "";

    public Application() {
    }

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
        
        super.onCreate();

        LibDMUtils.initLibDM(this);
        GAUtils.initTracker(this);

        sessionId = UUID.randomUUID().toString();
    }

    private class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler mSystemDefaultUncaughtExceptionHandler;

        public UncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
            mSystemDefaultUncaughtExceptionHandler = handler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Throwable cause = ex;

            // Walks to the deepest cause, stopping if a throwable is its own cause. The full trace
            // is logged, and the root cause too when it differs.
            while (cause.getCause() != null && cause != cause.getCause()) {
                cause = cause.getCause();
            }

            mLogger.fatal("Uncaught exception: ", Log.getStackTraceString(ex));

            if (cause != ex) {
                mLogger.fatal("Root cause: ", Log.getStackTraceString(cause));
            }

            // If the debug flag is off or no previous handler existed, the process kills itself
            // and calls System.exit(10). Otherwise the previous handler receives the exception.
            if (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag || mSystemDefaultUncaughtExceptionHandler == null) {
                Process.killProcess(Process.myPid());
                System.exit(10);
            } else {
                mSystemDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        }

    }
}
