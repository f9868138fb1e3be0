/*
 * Process-wide singleton that chooses which ClientSession, and so which service package and bind
 * action, callers use. Both known sessions are built once in a static map keyed by ClientType. The
 * controller holds the current type, set to DM_CLIENT at construction, and getCurrent looks that
 * type up in the map.
 */
package com.htc.cs.dm.session;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientSessionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientSessionController.class);

    /**
     * Filled once in the static initializer with one entry per ClientType constant, so getCurrent
     * finds a session for whichever type is current.
     */
    private static final Map<ClientType, ClientSession> CLIENT_MAP = new HashMap<ClientType, ClientSession>();
    static {
        CLIENT_MAP.put(ClientType.DM_CLIENT, new DMClientSession());
        CLIENT_MAP.put(ClientType.DM_CLIENT_HSP, new DMClientHspSession());
    }

    private static ClientSessionController sInstance = null;
    private ClientType currentType;

    /**
     * Gets ClientSessionController singleton instance.
     *
     * @param ctx the context
     * @return the ClientSessionController singleton instance
     */
    public static ClientSessionController get(Context ctx) {

        if (ctx == null)
            throw new IllegalArgumentException("context is null");

        synchronized (ClientSessionController.class) {
            if (sInstance == null) {
                sInstance = new ClientSessionController(ctx);
                LOGGER.debug("Created new instance: {}", sInstance);
            }
            return sInstance;
        }
    }

    private ClientSessionController(Context ctx) {
        // The context is not kept, and the type starts as DM_CLIENT; nothing in this class changes
        // it afterwards.
        this.currentType = ClientType.DM_CLIENT;
    }

    public ClientSession getCurrent() {
        return CLIENT_MAP.get(currentType);
    }

    /**
     * a list of clients that can be enumerated
     */
    public enum ClientType {
        DM_CLIENT,
        DM_CLIENT_HSP
    }
}
