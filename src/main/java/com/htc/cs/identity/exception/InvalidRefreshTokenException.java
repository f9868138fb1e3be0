/*
 * Reports an invalid refresh token as a ModelException with a fixed message, optionally chaining
 * the cause that exposed the invalid token.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>InvalidRefreshTokenException</code>.
 */
public class InvalidRefreshTokenException extends ModelException {
	private static final long serialVersionUID = 1L;

	public InvalidRefreshTokenException() {
        super("Invalid refresh token.");
    }
    
    public InvalidRefreshTokenException(Throwable throwable) {
        super("Invalid refresh token" , throwable);
    }
}
