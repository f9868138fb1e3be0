/*
 * Signals that the maximum number of retries has been exceeded, as a ModelException with a fixed
 * message; the second constructor also keeps the cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>ExceedMaxRetryException</code>.
 */
public class ExceedMaxRetryException extends ModelException {
	private static final long serialVersionUID = 1L;

	public ExceedMaxRetryException() {
        super("Exceed the maximum retry times.");
    }
    
    public ExceedMaxRetryException(Throwable throwable) {
        super("Exceed the maximum retry times." , throwable);
    }
    
}
