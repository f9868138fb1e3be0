/*
 * Reports an unexpected provisioning failure as a workflow UnexpectedException, passing the
 * caller's message and optional cause through unchanged to the parent constructor.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.UnexpectedException;

/**
 * The <code>UnexpectedProvisioningException</code>.
 */
public class UnexpectedProvisioningException extends UnexpectedException {
	private static final long serialVersionUID = 1L;

	public UnexpectedProvisioningException(String message) {
        super(message);
    }

    public UnexpectedProvisioningException(String message , Throwable throwable) {
        super(message, throwable);
    }
}
