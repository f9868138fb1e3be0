package com.htc.cs.util.service;

/**
 * Called once a {@link ServiceFuture} is done, on the handler given with the request.
 */
public interface ServiceCallback {

    /**
     * @param future The finished future; reading its result does not block.
     */
    void run(ServiceFuture future);
}
