/*
 * Reports that an email address is not available, as a ModelException; both constructors share one
 * fixed message, and the second also chains a cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>EmailNotAvailableException</code>.
 */
public class EmailNotAvailableException extends ModelException {
	private static final long serialVersionUID = 1L;

	public EmailNotAvailableException() {
        super("Email not available.");
    }
    
    public EmailNotAvailableException(Throwable throwable) {
        super("Email not available." , throwable);
    }
}
