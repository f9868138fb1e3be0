/*
 * Reports a failed social account token authentication as a ModelException with one fixed message,
 * optionally keeping the underlying cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

public class VirtualAccountSocialTokenAuthFailedException extends ModelException {
	private static final long serialVersionUID = 1L;

	public VirtualAccountSocialTokenAuthFailedException() {
        super("Social account token auth failed.");
    }
    
    public VirtualAccountSocialTokenAuthFailedException(Throwable throwable) {
        super("Social account token auth failed." , throwable);
    }
}
