/*
 * Unchecked exception that BoundServiceTask stores in its future when Context.bindService returns
 * false, so callers see the bind failure from get() as an ExecutionException.
 */
package com.htc.cs.util.service;

public class BindServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BindServiceException() {
    }

    public BindServiceException(String detailMessage) {
        super(detailMessage);
    }

    public BindServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BindServiceException(Throwable throwable) {
        super(throwable);
    }
}
