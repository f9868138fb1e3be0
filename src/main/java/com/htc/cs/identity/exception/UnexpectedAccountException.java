/*
 * Wraps an unexpected account failure in the workflow UnexpectedException type, passing the
 * caller's message and optional cause straight to the parent.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.UnexpectedException;

/**
 * The <code>UnexpectedAccountException</code>.
 */
public class UnexpectedAccountException extends UnexpectedException {
	private static final long serialVersionUID = 1L;

	public UnexpectedAccountException(String message) {
        super(message);
    }

    public UnexpectedAccountException(String message , Throwable throwable) {
        super(message, throwable);
    }
}
