package com.htc.lib1.cs;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A {@link FutureTask} that posts a {@link Callback} on a given {@link Handler} once it is done,
 * whether it completed, failed or was cancelled.
 *
 * @param <T> Type of the result.
 */
public class CallbackFutureTask<T> extends FutureTask<T> {

    /**
     * Receives a finished {@link CallbackFutureTask}.
     *
     * @param <T> Type of the result.
     */
    public interface Callback<T> {
        /**
         * @param future The finished task; {@link FutureTask#get()} does not block.
         */
        void run(CallbackFutureTask<T> future);
    }

    private final Callback<T> mCallback;
    private final Handler mHandler;

    /**
     * @param callable The work to run.
     * @param callback Run on {@code handler} when the task is done.
     * @param handler The handler to post the callback on.
     */
    public CallbackFutureTask(Callable<T> callable, Callback<T> callback, Handler handler) {
        super(callable);
        mCallback = callback;
        mHandler = handler;
    }

    @Override
    protected void done() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.run(CallbackFutureTask.this);
            }
        });
    }
}
