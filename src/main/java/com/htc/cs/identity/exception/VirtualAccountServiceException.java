/*
 * Turns a virtual account service HTTP status into an HttpException with a readable description.
 * Each constructor passes the status to the parent and then calls extractMessageFromCode, which
 * matches it against the four ErrorCode values and stores a short text that toString prints.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.httpclient.HttpException;

public class VirtualAccountServiceException extends HttpException {
    public enum ErrorCode {
        INVALID_TOKEN_TYPE(450),
        INVALID_TOKEN(451),
        SERVER_INTERNAL_ERROR(452),
        TOKEN_AUTH_FAILED(453);

        private int mValue;

        private ErrorCode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private static final long serialVersionUID = 1L;

    private String mMessage;

    public VirtualAccountServiceException (int statusCode) {
        super(statusCode);
        extractMessageFromCode(statusCode);
    }

    public VirtualAccountServiceException (int statusCode, Throwable t) {
        // Takes the parent message from t, so a null t throws NullPointerException before any
        // description is stored.
        super(statusCode, t.getMessage(), t);
        extractMessageFromCode(statusCode);
    }

    /**
     * Compares the status against each enum value in turn; for example, 451 gives "invalid token",
     * while 404 or any code outside 450 to 453 gives "unknown error".
     */
    private void extractMessageFromCode(int statusCode) {
        if (statusCode == ErrorCode.INVALID_TOKEN_TYPE.getValue()) {
            mMessage = "invalid token type";
        } else if (statusCode == ErrorCode.INVALID_TOKEN.getValue()) {
            mMessage = "invalid token";
        } else if (statusCode == ErrorCode.SERVER_INTERNAL_ERROR.getValue()) {
            mMessage = "server internal error";
        } else if (statusCode == ErrorCode.TOKEN_AUTH_FAILED.getValue()) {
            mMessage = "token auth failed";
        } else {
            mMessage = "unknown error";
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": " + mMessage;
    }
}
