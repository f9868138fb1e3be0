package com.htc.lib1.cs.workflow;

import android.app.Activity;

/**
 * A unit of blocking work that produces a result or fails with a {@link ModelException} or an
 * {@link UnexpectedException}. Run it off the main thread, e.g. with {@link AsyncWorkflowTask}.
 *
 * @param <T> Type of the result.
 */
public interface Workflow<T> {

    /**
     * Runs the work on the calling thread.
     *
     * @return The result.
     * @throws ModelException If the work fails in a way the user interface handles.
     * @throws UnexpectedException If the work fails for any other reason.
     */
    T execute() throws ModelException, UnexpectedException;

    /**
     * Receives the result of a workflow on the main thread.
     *
     * @param <T> Type of the result.
     */
    interface ResultHandler<T> {
        /**
         * @param activity The activity the workflow runs for.
         * @param result The result.
         * @return {@code true} if the result is consumed and no further handler gets it.
         */
        boolean onResult(Activity activity, T result);
    }

    /**
     * Receives the {@link ModelException} of a workflow on the main thread.
     */
    interface ModelExceptionHandler {
        /**
         * @param activity The activity the workflow runs for.
         * @param exp The exception.
         * @return {@code true} if the exception is consumed and no further handler gets it.
         */
        boolean onException(Activity activity, ModelException exp);
    }

    /**
     * Receives the {@link UnexpectedException} of a workflow on the main thread.
     */
    interface UnexpectedExceptionHandler {
        /**
         * @param activity The activity the workflow runs for.
         * @param exp The exception.
         * @return {@code true} if the exception is consumed and no further handler gets it.
         */
        boolean onException(Activity activity, UnexpectedException exp);
    }
}
