/*
 * Wraps an internal authenticator failure as a checked Exception that pairs a caller-chosen
 * integer code with the message; getErrorCode returns whatever code the constructor received.
 */
package com.htc.cs.identity.exception;

public class IdentityAuthenticatorInternalException extends Exception {
    private static final long serialVersionUID = 1L;

    private int mErrCode;

    public IdentityAuthenticatorInternalException (int errCode, String errString) {
        super(errString);
        mErrCode = errCode;
    }

    public IdentityAuthenticatorInternalException (int errCode, String errString, Throwable e) {
        super(errString, e);
        mErrCode = errCode;
    }

    public int getErrorCode () {
        return mErrCode;
    }
}
