package com.htc.cs.dm.config;

/**
 * Thrown when a request to the configuration service is cancelled or interrupted.
 */
public class OperationCanceledException extends DMException {
    private static final long serialVersionUID = 1L;

    public OperationCanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
