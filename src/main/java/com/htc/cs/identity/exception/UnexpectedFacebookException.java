/*
 * Narrows UnexpectedSocialAccountException to Facebook failures; both constructors only forward
 * the message and optional cause, so catching the parent also catches this.
 */
package com.htc.cs.identity.exception;

/**
 * The <code>UnexpectedFacebookException</code>.
 */
public class UnexpectedFacebookException extends UnexpectedSocialAccountException {
    private static final long serialVersionUID = 2L;

    public UnexpectedFacebookException(String message) {
        super(message);
    }

    public UnexpectedFacebookException(String message , Throwable throwable) {
        super(message, throwable);
    }
}
