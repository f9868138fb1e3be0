package com.htc.cs.identity.receiver;

import com.htc.cs.identity.broadcasthandler.PackageUpdatedHandler;

/**
 * Package-update broadcast receiver that gives its base class PackageUpdatedHandler as the handler
 * and the nested service class.
 */
public class PackageUpdatedReceiver extends AbstractIntentServiceBroadcastReceiver {

    @Override
    protected Class<? extends HandleBroadcastService> getServiceClass() {
        return HandleBroadcastServiceImpl.class;
    }

    @Override
    protected BroadcastHandler[] getHandlers() {
        // Each call builds a new PackageUpdatedHandler.
        return new BroadcastHandler[] {
                new PackageUpdatedHandler()
        };
    }

    public static class HandleBroadcastServiceImpl extends HandleBroadcastService {

        /**
         * The service keeps a single handler instance, which is returned on every getHandlers
         * call.
         */
        private PackageUpdatedHandler mmHandler = new PackageUpdatedHandler();

        public HandleBroadcastServiceImpl() {
            super(HandleBroadcastServiceImpl.class.getName());
        }

        @Override
        protected BroadcastHandler[] getHandlers() {
            return new BroadcastHandler[] {
                    mmHandler
            };
        }

    }

}
