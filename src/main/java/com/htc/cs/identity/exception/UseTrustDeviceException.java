/*
 * Signals that a trusted device must be used for this operation, as a ModelException with a fixed
 * message and an optional chained cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>UseTrustDeviceException</code>.
 */
public class UseTrustDeviceException extends ModelException {
	private static final long serialVersionUID = 1L;

	public UseTrustDeviceException() {
        super("Please use trust device.");
    }
    
    public UseTrustDeviceException(Throwable throwable) {
        super("Please use trust device." , throwable);
    }
}
