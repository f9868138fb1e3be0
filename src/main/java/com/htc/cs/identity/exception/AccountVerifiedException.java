/*
 * Reports, as a ModelException, an attempt to verify an account that is already verified; both
 * constructors use the same fixed message, and one also keeps a cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>AccountVerifiedException</code>.
 */
public class AccountVerifiedException extends ModelException {
	private static final long serialVersionUID = 1L;

	public AccountVerifiedException() {
        super("The account you are attempting to verify has already been verified.");
    }
    
    public AccountVerifiedException(Throwable throwable) {
        super("The account you are attempting to verify has already been verified." , throwable);
    }
}
