/*
 * Signals a suspended account as a workflow ModelException whose message is always the fixed text
 * "Account suspended.", with or without a wrapped cause.
 */
package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>AccountSuspendedException</code>.
 */
public class AccountSuspendedException extends ModelException {
	private static final long serialVersionUID = 1L;

	public AccountSuspendedException() {
        super("Account suspended.");
    }
    
    public AccountSuspendedException(Throwable throwable) {
        super("Account suspended." , throwable);
    }
}
