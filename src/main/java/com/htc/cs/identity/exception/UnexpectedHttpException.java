/*
 * Wraps an unexpected HTTP failure as a workflow UnexpectedException, forwarding the caller's
 * message and, in the second constructor, the underlying cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.UnexpectedException;

/**
 * The <code>UnexpectedHttpException</code>.
 */
public class UnexpectedHttpException extends UnexpectedException {

	private static final long serialVersionUID = 1L;

	public UnexpectedHttpException(String message) {
        super(message);
    }

    public UnexpectedHttpException(String message , Throwable throwable) {
        super(message, throwable);
    }
}
