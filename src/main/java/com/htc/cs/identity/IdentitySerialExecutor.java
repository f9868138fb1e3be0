package com.htc.cs.identity;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one at a time, in the order they were given, on the shared thread pool. Sign-in
 * and sign-up tasks go through {@link #SIGN_IN_WORKFLOW_EXECUTOR} so that two of them never change
 * the account at the same time.
 */
public class IdentitySerialExecutor implements Executor {

    /**
     * The one queue that every sign-in, sign-up and re-sign-in task shares.
     */
    public static final IdentitySerialExecutor SIGN_IN_WORKFLOW_EXECUTOR = new IdentitySerialExecutor();

    private final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
    private Runnable mActive;

    /**
     * Queues the task; it starts once every task queued before it has finished.
     */
    @Override
    public synchronized void execute(final Runnable r) {
        mTasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        if (mActive == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        mActive = mTasks.poll();
        if (mActive != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive);
        }
    }
}
