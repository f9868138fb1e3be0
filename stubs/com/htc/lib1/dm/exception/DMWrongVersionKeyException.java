// Stand-in for the device-management config library's app-key exception (maker's library, not
// shipped with the app).
package com.htc.lib1.dm.exception;

/**
 * The app key given to the config store is not valid.
 */
public class DMWrongVersionKeyException extends DMException {

    private static final long serialVersionUID = 1L;

    public DMWrongVersionKeyException(String message) {
        super(message);
    }
}
