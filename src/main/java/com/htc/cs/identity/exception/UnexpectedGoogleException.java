/*
 * Narrows UnexpectedSocialAccountException to Google failures; both constructors only forward the
 * message and optional cause, so catching the parent also catches this.
 */
package com.htc.cs.identity.exception;

/**
 * The <code>UnexpectedGoogleException</code>.
 */
public class UnexpectedGoogleException extends UnexpectedSocialAccountException {
    private static final long serialVersionUID = 2L;

    public UnexpectedGoogleException(String message) {
        super(message);
    }

    public UnexpectedGoogleException(String message , Throwable throwable) {
        super(message, throwable);
    }
}
