/*
 * Base future for service calls, built on a FutureTask that is never run and is only resolved from
 * outside by subclasses through resolveFuture or resolveFutureWithException. When the future
 * completes in any way, including cancel, done() posts the callback on the handler, which defaults
 * to the main looper. Blocking get calls are refused on the main thread while the result is still
 * pending. convertErrorToException maps remote error opCodes to Java exceptions.
 */
package com.htc.cs.util.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceTask implements ServiceFuture {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceTask.class);

    /**
     * Set by cancel before futureTask is cancelled; isCancelled reads only this flag, so it stays
     * true even if the future had already completed.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean();

    protected Context context;
    protected MyFutureTask futureTask;
    protected ServiceCallback callback;
    protected Handler handler;

    protected ServiceTask(Context context, ServiceCallback callback, Handler handler) {
        this.context = context;
        this.futureTask = new MyFutureTask();
        this.callback = callback;
        // With no handler given, callbacks run on the main looper of context.
        this.handler = handler != null ? handler : new Handler(context.getMainLooper());
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        isCancelled.set(true);
        return futureTask.cancel(mayInterruptIfRunning);
    }

    @Override
    public Bundle get() throws InterruptedException, ExecutionException {
        // A finished future returns without blocking, so the main-thread check applies only when
        // get would wait.
        if (!isDone()) {
            ensureNotOnMainThread();
        }
        return futureTask.get();
    }

    @Override
    public Bundle get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        if (!isDone()) {
            ensureNotOnMainThread();
        }
        return futureTask.get(timeout, unit);
    }

    @Override
    public boolean isCancelled() {
        return isCancelled.get();
    }

    @Override
    public boolean isDone() {
        return futureTask.isDone();
    }

    protected void ensureNotOnMainThread() {
        Looper looper = Looper.myLooper();
        // myLooper is null on threads without a looper, and those threads are allowed to block.
        if (looper != null && looper == context.getMainLooper()) {
            IllegalStateException e = new IllegalStateException(
                    "calling this from your main thread can lead to deadlock");
            LOGGER.error("calling this from your main thread can lead to deadlock and/or ANRs", e);
            throw e;
        }
    }

    protected Exception convertErrorToException(final int opCode, final Bundle errorData) {
        LOGGER.debug("convertErrorToException: opCode={} errorData={}", opCode, errorData);
        final Exception exception;

        // Codes 1, 10, 11 and 500 read "errorMessage" from errorData, e.g. opCode 10 with message
        // m gives UnsupportedOperationException(m); any other code, such as 7, gives
        // IllegalStateException("Unknown error opCode: 7") without reading errorData.
        switch (opCode) {
            case 11: {
                final String message = errorData.getString("errorMessage");
                exception = new IllegalArgumentException(message);
                break;
            }
            case 10: {
                final String message = errorData.getString("errorMessage");
                exception = new UnsupportedOperationException(message);
                break;
            }
            case 500: {
                final String message = errorData.getString("errorMessage");
                exception = new IllegalStateException(message);
                break;
            }
            case 1: {
                final String message = errorData.getString("errorMessage");
                exception = new RemoteException(message);
                break;
            }
            default: {
                exception = new IllegalStateException("Unknown error opCode: " + opCode);
            }
        }

        return exception;
    }

    protected class MyFutureTask extends FutureTask<Bundle> {
        public MyFutureTask() {
            // The callable only guards against run() being called, since results arrive through
            // set and setException instead.
            super(new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    throw new IllegalStateException("Should never be run!");
                }
            });
        }

        public void resolveFutureWithException(Throwable throwable) {
            // FutureTask ignores set and setException after the first completion, so only the
            // first outcome counts.
            setException(throwable);
        }

        public void resolveFuture(Bundle result) {
            set(result);
        }

        @Override
        protected void done() {
            LOGGER.debug("The future has completed");
            // done() runs on whichever thread completed the future, such as a binder thread
            // delivering onResult, and posting moves the callback to the handler's thread.
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run(ServiceTask.this);
                    }
                });
            }
        }
    }
}
