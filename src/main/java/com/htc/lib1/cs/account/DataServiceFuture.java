package com.htc.lib1.cs.account;

import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The pending result of an asynchronous account or server operation. The operation runs on a
 * background thread; {@link #getResult()} blocks until it is done and rethrows its failure.
 *
 * @param <T> Type of the result.
 */
public interface DataServiceFuture<T> {

    /**
     * Blocks until the operation is done.
     *
     * @return The result of the operation.
     */
    T getResult() throws HttpException, IOException, ConnectionException, ConnectivityException,
            InterruptedException;

    /**
     * Blocks for at most the given time until the operation is done.
     *
     * @return The result of the operation.
     * @throws TimeoutException If the operation is not done in time.
     */
    T getResult(long timeout, TimeUnit unit) throws HttpException, IOException,
            ConnectionException, ConnectivityException, InterruptedException, TimeoutException;

    /**
     * Attempts to cancel the operation.
     */
    boolean cancel(boolean mayInterruptIfRunning);

    boolean isCancelled();

    boolean isDone();

    /**
     * Receives the future once its operation is done.
     *
     * @param <T> Type of the result.
     */
    interface DataServiceCallback<T> {

        /**
         * Called on the handler given with the request (the main thread if none was given) once
         * the operation is done; {@link DataServiceFuture#getResult()} then returns at once.
         */
        void run(DataServiceFuture<T> future);
    }
}
