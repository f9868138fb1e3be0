package com.htc.cs.identity.receiver;

import com.htc.cs.identity.broadcasthandler.BootCompletedHandler;

/**
 * Boot-completed broadcast receiver that gives its base class BootCompletedHandler as the handler
 * and the nested service class.
 */
public class SystemBootCompletedReceiver extends AbstractIntentServiceBroadcastReceiver {

    @Override
    protected Class<? extends HandleBroadcastService> getServiceClass() {
        return HandleBroadcastServiceImpl.class;
    }

    @Override
    protected BroadcastHandler[] getHandlers() {
        // Each call builds a new BootCompletedHandler.
        return new BroadcastHandler[] {
                new BootCompletedHandler()
        };
    }

    public static class HandleBroadcastServiceImpl extends HandleBroadcastService {

        /**
         * The service keeps a single handler instance, which is returned on every getHandlers
         * call.
         */
        private BroadcastHandler mmIdentityHandler = new BootCompletedHandler();

        public HandleBroadcastServiceImpl() {
            super(HandleBroadcastServiceImpl.class.getName());
        }

        @Override
        protected BroadcastHandler[] getHandlers() {
            return new BroadcastHandler[] {
                    mmIdentityHandler
            };
        }

    }
}
