/*
 * Specializes UnexpectedSocialAccountException for Sina failures; it adds no state and simply
 * forwards the message and optional cause.
 */
package com.htc.cs.identity.exception;

/**
 * The <code>UnexpectedSinaException</code>.
 */
public class UnexpectedSinaException extends UnexpectedSocialAccountException {
    private static final long serialVersionUID = 2L;

    public UnexpectedSinaException(String message) {
        super(message);
    }

    public UnexpectedSinaException(String message , Throwable throwable) {
        super(message, throwable);
    }
}
