package com.htc.cs.identity.receiver;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * A receiver that does no work on the main thread: each broadcast is handed, with its action,
 * data and extras, to the receiver's {@link HandleBroadcastService}, which runs the handlers in
 * the background.
 */
public abstract class AbstractIntentServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * One piece of work done for a broadcast.
     */
    public interface BroadcastHandler {
        /**
         * @param context The service's context.
         * @param action The broadcast's action.
         * @param data The broadcast's data URI, may be null.
         * @param extras The broadcast's extras, may be null.
         */
        void handle(Context context, String action, Uri data, Bundle extras);
    }

    /**
     * Runs every handler, in order, for each broadcast the receiver forwards to it.
     */
    public static abstract class HandleBroadcastService extends IntentService {

        private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

        public HandleBroadcastService(String name) {
            super(name);
        }

        /**
         * The handlers to run for each broadcast.
         */
        protected abstract BroadcastHandler[] getHandlers();

        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent == null) {
                return;
            }
            mLogger.debug("Handling ", intent.getAction());
            for (BroadcastHandler handler : getHandlers()) {
                handler.handle(this, intent.getAction(), intent.getData(), intent.getExtras());
            }
        }
    }

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * The handlers this receiver runs itself when its service may not be started.
     */
    protected abstract BroadcastHandler[] getHandlers();

    /**
     * The service that runs the handlers.
     */
    protected abstract Class<? extends HandleBroadcastService> getServiceClass();

    /**
     * Starts the service with a copy of the broadcast's action, data and extras. Where the
     * platform refuses to start a service for an app in the background, the receiver runs its own
     * handlers on a worker thread instead, keeping the broadcast open until they finish.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        mLogger.debug("Received ", intent.getAction());
        Intent serviceIntent = new Intent(context, getServiceClass());
        serviceIntent.setAction(intent.getAction());
        serviceIntent.setData(intent.getData());
        if (intent.getExtras() != null) {
            serviceIntent.putExtras(intent.getExtras());
        }
        try {
            context.startService(serviceIntent);
        } catch (IllegalStateException e) {
            mLogger.warning("Service not allowed, handling in the receiver: ", e);
            final String action = intent.getAction();
            final Uri data = intent.getData();
            final Bundle extras = intent.getExtras();
            final PendingResult result = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (BroadcastHandler handler : getHandlers()) {
                            handler.handle(context.getApplicationContext(), action, data, extras);
                        }
                    } finally {
                        result.finish();
                    }
                }
            }).start();
        }
    }
}
