/*
 * A separate UnexpectedException subtype from the execution one, so handlers can tell this kind of
 * unexpected failure apart by class; the message and cause go to the superclass as given.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.UnexpectedException;

/**
 * The <code>UnexpectedNetworkException</code>.
 */
public class UnexpectedNetworkException extends UnexpectedException {
    private static final long serialVersionUID = 1L;

    public UnexpectedNetworkException(String message) {
        super(message);
    }

    public UnexpectedNetworkException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
