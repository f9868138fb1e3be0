package com.htc.cs.dm.session;

/**
 * Represents session details for a client
 */
public interface ClientSession {

    /**
     * Gets the target package that needs to be binded to connect to DM service
     * Example : com.htc.cs.dm
     */
    public String getTargetPackageName();

    /**
     * Gets the action that should be defined as Intent to connect to DM service
     * Example: com.htc.cs.dm.intent.action.BIND_CORE_SERVICE
     */
    public String getBindConfigServiceAction();
}
