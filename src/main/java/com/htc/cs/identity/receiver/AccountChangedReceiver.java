/*
 * Account-change broadcast receiver that gives its base class AccountRemovelHandler as the handler
 * and the nested service class.
 */
package com.htc.cs.identity.receiver;

import com.htc.cs.identity.broadcasthandler.AccountRemovelHandler;

public class AccountChangedReceiver extends AbstractIntentServiceBroadcastReceiver {

    @Override
    protected Class<? extends HandleBroadcastService> getServiceClass() {
        return HandleBroadcastServiceImpl.class;
    }

    @Override
    protected BroadcastHandler[] getHandlers() {
        // Each call builds a new handler. The nested service, by contrast, keeps one handler per
        // service instance.
        return new BroadcastHandler[] { new AccountRemovelHandler() };
    }

    public static class HandleBroadcastServiceImpl extends HandleBroadcastService {

        private final BroadcastHandler mmAccountAddRemoveHandler = new AccountRemovelHandler();

        /**
         * The class name is passed to the super constructor as the service's name.
         */
        public HandleBroadcastServiceImpl() {
            super(HandleBroadcastServiceImpl.class.getName());
        }

        @Override
        protected BroadcastHandler[] getHandlers() {
            return new BroadcastHandler[] { mmAccountAddRemoveHandler };
        }
    }

}
