package com.htc.cs.dm.config;

/**
 * Thrown when a request to the configuration service does not finish in the given time.
 */
public class TimeoutException extends DMException {
    private static final long serialVersionUID = 1L;

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
