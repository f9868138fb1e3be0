package com.htc.lib1.cs.workflow;

/**
 * Thrown by a {@link Workflow} when the model reports an expected failure that the user interface
 * handles, such as invalid credentials or a name already in use. Handed to the
 * {@link Workflow.ModelExceptionHandler}s of an {@link AsyncWorkflowTask}.
 */
public class ModelException extends Exception {
    private static final long serialVersionUID = 1L;

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
