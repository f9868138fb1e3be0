/*
 * Serves as the common UnexpectedException parent of the Facebook, Google, QQ and Sina variants,
 * so one catch handles all four; it only forwards message and cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.UnexpectedException;

/**
 * The <code>UnexpectedSocialAccountException</code>.
 */
public class UnexpectedSocialAccountException extends UnexpectedException {
	private static final long serialVersionUID = 1L;

	public UnexpectedSocialAccountException(String message) {
        super(message);
    }

    public UnexpectedSocialAccountException(String message , Throwable throwable) {
        super(message, throwable);
    }
}
