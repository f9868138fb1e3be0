package com.htc.lib1.cs.account;

import android.os.Handler;
import android.os.Looper;

import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link DataServiceFuture} that runs a {@link Callable} on a shared background thread pool and
 * hands itself to the callback, if any, when done.
 */
class DataServiceFutureTask<T> extends FutureTask<T> implements DataServiceFuture<T> {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final DataServiceCallback<T> mCallback;
    private final Handler mHandler;

    private DataServiceFutureTask(Callable<T> callable, DataServiceCallback<T> callback,
            Handler handler) {
        super(callable);
        mCallback = callback;
        mHandler = handler;
    }

    /**
     * Starts the callable on the background pool.
     *
     * @param callable The operation.
     * @param callback Receives the future when done; may be {@code null}.
     * @param handler Handler to run the callback on; {@code null} for the main thread.
     * @return The future of the operation.
     */
    static <T> DataServiceFutureTask<T> start(Callable<T> callable, DataServiceCallback<T> callback,
            Handler handler) {
        DataServiceFutureTask<T> task = new DataServiceFutureTask<T>(callable, callback, handler);
        sExecutor.execute(task);
        return task;
    }

    @Override
    protected void done() {
        if (mCallback == null) {
            return;
        }
        Handler handler = (mHandler != null ? mHandler : new Handler(Looper.getMainLooper()));
        handler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.run(DataServiceFutureTask.this);
            }
        });
    }

    @Override
    public T getResult() throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        try {
            return get();
        } catch (ExecutionException e) {
            throw unwrap(e);
        }
    }

    @Override
    public T getResult(long timeout, TimeUnit unit) throws HttpException, IOException,
            ConnectionException, ConnectivityException, InterruptedException, TimeoutException {
        try {
            return get(timeout, unit);
        } catch (ExecutionException e) {
            throw unwrap(e);
        }
    }

    /**
     * Rethrows the operation's own exception when it is one of the declared kinds.
     */
    private static RuntimeException unwrap(ExecutionException e) throws HttpException,
            IOException, ConnectionException, ConnectivityException, InterruptedException {
        Throwable cause = e.getCause();
        if (cause instanceof HttpException) throw (HttpException) cause;
        if (cause instanceof IOException) throw (IOException) cause;
        if (cause instanceof ConnectionException) throw (ConnectionException) cause;
        if (cause instanceof ConnectivityException) throw (ConnectivityException) cause;
        if (cause instanceof InterruptedException) throw (InterruptedException) cause;
        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
        return new RuntimeException(cause);
    }
}
