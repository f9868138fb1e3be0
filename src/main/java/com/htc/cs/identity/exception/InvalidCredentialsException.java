package com.htc.cs.identity.exception;

import com.htc.lib1.cs.workflow.ModelException;

/**
 * The <code>InvalidCredentialsException</code>: the server rejected the account name or password,
 * or the stored credentials no longer sign in.
 */
public class InvalidCredentialsException extends ModelException {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed message; the rejected credentials are not carried.
     */
    public InvalidCredentialsException() {
        super("Invalid credentials.");
    }

    public InvalidCredentialsException(Throwable throwable) {
        super("Invalid credentials.", throwable);
    }
}
