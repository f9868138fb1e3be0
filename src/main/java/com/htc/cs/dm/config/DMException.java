package com.htc.cs.dm.config;

/**
 * Thrown when a request to the configuration service fails.
 */
public class DMException extends Exception {
    private static final long serialVersionUID = 1L;

    public DMException(String message) {
        super(message);
    }

    public DMException(String message, Throwable cause) {
        super(message, cause);
    }
}
