package com.htc.lib1.cs.httpclient;

/**
 * A request could not be sent because the device has no network connection.
 */
public class ConnectivityException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message Detail message.
     */
    public ConnectivityException(String message) {
        super(message);
    }
}
