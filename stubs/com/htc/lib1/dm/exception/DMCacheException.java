// Stand-in for the device-management config library's cache exception (maker's library, not shipped
// with the app).
package com.htc.lib1.dm.exception;

/**
 * The cached configuration could not be read.
 */
public class DMCacheException extends DMException {

    private static final long serialVersionUID = 1L;

    public DMCacheException(String message) {
        super(message);
    }
}
