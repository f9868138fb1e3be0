/*
 * Signals that an email address must be verified before proceeding, as a ModelException with a
 * fixed message and an optional wrapped cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>NeedVerifyEmailException</code>.
 */
public class NeedVerifyEmailException extends ModelException {
	private static final long serialVersionUID = 1L;

	public NeedVerifyEmailException() {
        super("Need verify email.");
    }
    
    public NeedVerifyEmailException(Throwable throwable) {
        super("Need verify email." , throwable);
    }
}
