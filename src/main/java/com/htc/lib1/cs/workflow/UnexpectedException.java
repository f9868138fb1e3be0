package com.htc.lib1.cs.workflow;

/**
 * Thrown by a {@link Workflow} when it fails for a reason outside the model, such as a network,
 * I/O or server error. Handed to the {@link Workflow.UnexpectedExceptionHandler}s of an
 * {@link AsyncWorkflowTask}.
 */
public class UnexpectedException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnexpectedException(String message) {
        super(message);
    }

    public UnexpectedException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
