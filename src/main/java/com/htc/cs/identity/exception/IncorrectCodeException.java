/*
 * Reports a wrong verification code as a ModelException; both constructors pass the same fixed
 * message text, and the second also keeps the underlying cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>IncorrectCodeException</code>.
 */
public class IncorrectCodeException extends ModelException {
	private static final long serialVersionUID = 1L;

	public IncorrectCodeException () {
        super("The given verification code code is incorrect.");
    }
    
	public IncorrectCodeException (Throwable throwable) {
        super("The given verification code code is incorrect." , throwable);
    }
}
