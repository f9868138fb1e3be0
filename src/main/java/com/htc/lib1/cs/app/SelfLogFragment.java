/*
 * Logs each of the six lifecycle callbacks of a fragment before handing it to the framework, so
 * subclasses get these entries by calling super from their own overrides.
 */
package com.htc.lib1.cs.app;

import android.app.Fragment;
import android.os.Bundle;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * A {@link Fragment} that logs its lifecycle calls at debug level and gives subclasses a logger named
 * after their class.
 */
public abstract class SelfLogFragment extends Fragment {
    /**
     * Assigned while this class is constructed, so it is ready before any subclass initializer or
     * constructor runs.
     */
    protected HtcLogger mLogger = new CommLoggerFactory(this).create();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Null when the fragment is first created and set when it is recreated, so this entry
        // tells the two apart.
        mLogger.debug("onCreate: savedInstanceState = ", savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        mLogger.debug("onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        mLogger.debug("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        mLogger.debug("onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        mLogger.debug("onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mLogger.debug("onDestroy");
        super.onDestroy();
    }
}
