/*
 * Loads the identity configuration, waiting up to a timeout, then sleeps so the whole run lasts at
 * least a minimum time. By default there is no minimum and the timeout is 10 seconds.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.SystemClock;

import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.concurrent.TimeUnit;

public class InitializeConfigWorkflow implements Workflow<Void> {

    private Context mContext;
    private long mMinimalMillis; // milliseconds
    private long mTimeoutMillis; // milliseconds

    public InitializeConfigWorkflow(Context context) {
        this(context, 0, 10 * 1000);
    }

    public InitializeConfigWorkflow(Context context, long minimalMillis) {
        this(context, minimalMillis, 10 * 1000);
    }

    public InitializeConfigWorkflow(Context context, long minimalMillis,
            long timeoutMillis) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        this.mContext = context;
        this.mMinimalMillis = minimalMillis;
        this.mTimeoutMillis = timeoutMillis;
    }

    @Override
    public Void execute() {
        long beginTime = System.currentTimeMillis();
        
        // Called only for its loading effect; the returned config is discarded.
        IdentityConfigModel.get(mContext).getConfig(
                mTimeoutMillis, TimeUnit.MILLISECONDS);
        
        long usedTime = System.currentTimeMillis() - beginTime;
        // For example, a 1500 ms minimum and 400 ms used gives an 1100 ms sleep, while 2000 ms
        // used gives max(0, -500) = 0.
        long sleepTime = Math.max(0, mMinimalMillis - usedTime);
        
        SystemClock.sleep(sleepTime);
        return null;
    }

}
