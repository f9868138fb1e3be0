/*
 * Reports that a phone number does not exist, as a ModelException with a single fixed message,
 * optionally chaining the cause that revealed it.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>PhoneNumberNotExistException</code>.
 */
public class PhoneNumberNotExistException extends ModelException {
	private static final long serialVersionUID = 1L;

	public PhoneNumberNotExistException() {
        super("Phone number does not exist.");
    }
    
    public PhoneNumberNotExistException(Throwable throwable) {
        super("Phone number does not exist." , throwable);
    }

}
