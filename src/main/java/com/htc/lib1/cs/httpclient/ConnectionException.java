package com.htc.lib1.cs.httpclient;

/**
 * A request was cancelled or got no answer within the time its caller waited for.
 */
public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message Detail message.
     * @param cause Cause.
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
