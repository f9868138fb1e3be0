/*
 * Gives an unexpected failure its own UnexpectedException subtype, with a message and an optional
 * cause that are both handed to the superclass constructor unchanged.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.UnexpectedException;

/**
 * The <code>UnexpectedExecutionException</code>.
 */
public class UnexpectedExecutionException extends UnexpectedException {
    private static final long serialVersionUID = 1L;

    public UnexpectedExecutionException(String message) {
        super(message);
    }

    public UnexpectedExecutionException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
