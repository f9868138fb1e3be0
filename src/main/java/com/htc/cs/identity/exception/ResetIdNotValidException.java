/*
 * Reports a reset token that is invalid or already used, as a ModelException; both constructors
 * share that fixed message, and the second also keeps a cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>ResetIdNotValidException</code>.
 */
public class ResetIdNotValidException extends ModelException {
	private static final long serialVersionUID = 1L;

	public ResetIdNotValidException() {
        super("This reset token is not valid, or it has already been used.");
    }
    
    public ResetIdNotValidException(Throwable throwable) {
        super("This reset token is not valid, or it has already been used." , throwable);
    }
}
