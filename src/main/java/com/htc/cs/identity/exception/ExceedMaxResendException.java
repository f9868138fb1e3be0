/*
 * Signals that the maximum number of resends has been exceeded; it is a ModelException with a
 * fixed message and an optional wrapped cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>ExceedMaxResendException</code>.
 */
public class ExceedMaxResendException extends ModelException {
	private static final long serialVersionUID = 1L;

	public ExceedMaxResendException() {
        super("Exceed the maximum resend times.");
    }
    
    public ExceedMaxResendException(Throwable throwable) {
        super("Exceed the maximum resend times." , throwable);
    }
}
