/*
 * Reports that a Facebook access token was rejected as invalid; it is a ModelException with one
 * fixed message and an optional chained cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>InvalidFacebookTokenException</code>.
 */
public class InvalidFacebookTokenException extends ModelException {
	private static final long serialVersionUID = 1L;

	public InvalidFacebookTokenException() {
        super("Invalid Facebook accesstoken.");
    }
    
    public InvalidFacebookTokenException(Throwable throwable) {
        super("Invalid Facebook accesstoken." , throwable);
    }
}
