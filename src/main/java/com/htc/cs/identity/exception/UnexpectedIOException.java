/*
 * Wraps an unexpected I/O failure in the workflow UnexpectedException type; both constructors hand
 * the message, and optionally the cause, to the parent.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.UnexpectedException;

/**
 * The <code>UnexpectedIOException</code>.
 */
public class UnexpectedIOException extends UnexpectedException {
	private static final long serialVersionUID = 1L;

	public UnexpectedIOException(String message) {
        super(message);
    }

    public UnexpectedIOException(String message , Throwable throwable) {
        super(message, throwable);
    }
}
