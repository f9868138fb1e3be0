package com.htc.lib1.cs.httpclient;

/**
 * The server answered with a status code outside 2xx. Error stream readers turn the error body
 * into this exception or one of its subclasses.
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    /**
     * @param statusCode HTTP status code of the answer.
     */
    public HttpException(int statusCode) {
        super("HTTP " + statusCode);
        mStatusCode = statusCode;
    }

    /**
     * @param statusCode HTTP status code of the answer.
     * @param message Detail message.
     */
    public HttpException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    /**
     * @param statusCode HTTP status code of the answer.
     * @param message Detail message.
     * @param cause Cause.
     */
    public HttpException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        mStatusCode = statusCode;
    }

    /**
     * @return HTTP status code of the answer.
     */
    public int getStatusCode() {
        return mStatusCode;
    }
}
