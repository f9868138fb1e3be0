// Stand-in for the device-management config library's base exception (maker's library, not shipped
// with the app).
package com.htc.lib1.dm.exception;

/**
 * A device-management config store could not be used.
 */
public class DMException extends Exception {

    private static final long serialVersionUID = 1L;

    public DMException(String message) {
        super(message);
    }
}
