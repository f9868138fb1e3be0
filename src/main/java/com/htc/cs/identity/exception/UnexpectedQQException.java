/*
 * Specializes UnexpectedSocialAccountException for QQ failures; it adds no state and simply
 * forwards the message and optional cause.
 */
package com.htc.cs.identity.exception;

/**
 * The <code>UnexpectedQQException</code>.
 */
public class UnexpectedQQException extends UnexpectedSocialAccountException {
    private static final long serialVersionUID = 2L;

    public UnexpectedQQException(String message) {
        super(message);
    }

    public UnexpectedQQException(String message , Throwable throwable) {
        super(message, throwable);
    }
}
