package com.htc.lib1.cs.account;

import com.htc.lib1.cs.workflow.UnexpectedException;

/**
 * Thrown when the list of regions cannot be obtained from the server, or a needed region is not
 * in it.
 */
public class GetRegionsFailedException extends UnexpectedException {
    private static final long serialVersionUID = 1L;

    public GetRegionsFailedException(String message) {
        super(message);
    }

    public GetRegionsFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
