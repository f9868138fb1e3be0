/*
 * Reports an expired virtual account token as a ModelException whose message, and optionally its
 * cause, are supplied by the thrower.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

public class VirtualAccountTokenExpiredException extends ModelException {
	private static final long serialVersionUID = 1L;

	public VirtualAccountTokenExpiredException (String message) {
        super(message);
    }

    public VirtualAccountTokenExpiredException (String message , Throwable throwable) {
        super(message, throwable);
    }
}
