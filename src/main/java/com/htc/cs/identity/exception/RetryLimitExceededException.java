package com.htc.cs.identity.exception;

/**
 * Thrown if the retry times exceeds the given limit.
 */
public class RetryLimitExceededException extends RuntimeException {
    /**
     * Extends RuntimeException, so it is unchecked and need not be declared by throwing methods.
     */
    private static final long serialVersionUID = 1L;

    public RetryLimitExceededException () {
        super("The retry times exceeds given limit.");
    }

    public RetryLimitExceededException (Throwable throwable) {
        super("The retry times exceeds given limit.", throwable);
    }
}
