package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>UsernameNotAvailableException</code>: the chosen username is taken or not allowed.
 */
public class UsernameNotAvailableException extends ModelException {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed message; which username was refused is not recorded in the exception.
     */
    public UsernameNotAvailableException() {
        super("Username not available.");
    }

    public UsernameNotAvailableException(Throwable throwable) {
        super("Username not available.", throwable);
    }
}
