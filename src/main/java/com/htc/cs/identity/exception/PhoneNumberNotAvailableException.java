/*
 * Reports that a phone number is not available, as a ModelException; both constructors use one
 * fixed message, and the second also records the underlying cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>PhoneNumberNotAvailableException</code>.
 */
public class PhoneNumberNotAvailableException extends ModelException {
    private static final long serialVersionUID = 1L;

    public PhoneNumberNotAvailableException () {
        super("Phone number not available.");
    }
    
    public PhoneNumberNotAvailableException (Throwable throwable) {
        super("Phone number not available." , throwable);
    }
}
