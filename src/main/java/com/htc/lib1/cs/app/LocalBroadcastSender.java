package com.htc.lib1.cs.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * Re-sends the {@link Intent} carried under {@link LocalBroadcastSender#KEY_BROADCAST_INTENT}
 * through the {@link LocalBroadcastManager} of the receiving process.
 */
public class LocalBroadcastSender extends BroadcastReceiver {

    /**
     * Extra key of the {@link Intent} which carries the real broadcast.
     */
    public static final String KEY_BROADCAST_INTENT = LocalBroadcastSender.class.getName() + ".BroadcastIntent";

    private HtcLogger mLogger = new CommLoggerFactory(this).create();

    @Override
    public void onReceive(Context context, Intent data) {
        // The incoming broadcast only wraps the real Intent, which is re-sent inside this process
        // so local receivers here get it.
        Intent sent = data.getParcelableExtra(KEY_BROADCAST_INTENT);
        mLogger.verboseS(sent);
        // The logged result is true only if some local receiver matched.
        mLogger.verbose("broadcast delivered: ", LocalBroadcastManager.getInstance(context).sendBroadcast(sent));
    }

}
