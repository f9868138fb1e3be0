// Stand-in for Google Play services' Task (Play services tasks is not served by the package
// registries used here): an already completed operation.
package com.google.android.gms.tasks;

/**
 * Completed operation holding either a result or the exception it failed with.
 *
 * @param <T> the result type
 */
public final class Task<T> {

    private final T mResult;
    private final Exception mException;

    private Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    /**
     * @return a task that succeeded with {@code result}
     */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    /**
     * @return a task that failed with {@code exception}
     */
    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    /**
     * @return the result
     * @throws X the task's exception, when it failed with one of this type
     * @throws IllegalStateException when it failed with another exception
     */
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (mException != null) {
            if (exceptionType.isInstance(mException)) {
                throw exceptionType.cast(mException);
            }
            throw new IllegalStateException(mException);
        }
        return mResult;
    }
}
