/*
 * Logs each of the six lifecycle callbacks of an activity before handing it to the framework, so
 * subclasses get these entries by calling super from their own overrides.
 */
package com.htc.lib1.cs.app;

import android.app.Activity;
import android.os.Bundle;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * An {@link Activity} that logs its lifecycle calls at debug level and gives subclasses a logger named
 * after their class.
 */
public abstract class SelfLogActivity extends Activity {
    /**
     * Assigned while this class is constructed, so it is ready before any subclass initializer or
     * constructor runs.
     */
    protected HtcLogger mLogger = new CommLoggerFactory(this).create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null on a first launch and set when the activity is recreated, so this entry tells the
        // two apart.
        mLogger.debug("onCreate: savedInstanceState = ", savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        mLogger.debug("onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        mLogger.debug("onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        mLogger.debug("onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLogger.debug("onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLogger.debug("onDestroy");
        super.onDestroy();
    }
}
