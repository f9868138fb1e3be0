/*
 * Runs AsyncWorkflowTask on its thread pool against a real activity and records each handler call
 * in mCalls as name:value. Each handler asserts that it runs on the main looper and returns
 * whether it consumes the outcome, which shows where the chain stops. Four runs cover a result, a
 * ModelException, an UnexpectedException, and a task whose activity finishes before it completes.
 * mCalls is cleared between runs.
 */
package com.htc.lib1.cs.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.htc.cs.identity.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * A workflow runs off the main thread; its result or its exception reaches the handlers on the
 * main thread, in the order they were added, until one consumes it.
 */
public class AsyncWorkflowTaskTest extends ServerTestCase {

    /**
     * Filled on the main thread by the handlers in call order, and polled by waitUntil.
     */
    private final List<String> mCalls = new ArrayList<>();

    /**
     * The returned consume flag decides whether the result handlers added after this one are still
     * called.
     */
    private <T> Workflow.ResultHandler<T> resultHandler(String name, boolean consume) {
        return (activity, result) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            mCalls.add(name + ":" + result);
            return consume;
        };
    }

    private Workflow.ModelExceptionHandler modelHandler(String name, boolean consume) {
        return (activity, exp) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            mCalls.add(name + ":" + exp.getMessage());
            return consume;
        };
    }

    private Workflow.UnexpectedExceptionHandler unexpectedHandler(String name, boolean consume) {
        return (activity, exp) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            mCalls.add(name + ":" + exp.getMessage());
            return consume;
        };
    }

    @Test
    public void outcomesReachTheHandlersOnTheMainThread() throws Exception {
        // A set-up activity is given to the builder, and the progress dialog is created on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog progress = new Dialog(activity);
        List<Thread> workers = new ArrayList<>();

        new AsyncWorkflowTask.Builder<String>(activity, () -> {
            workers.add(Thread.currentThread());
            return "done";
        })
                .setProgressDialog(progress)
                .addResultHandler(resultHandler("first", false))
                .addResultHandler(resultHandler("second", true))
                .addResultHandler(resultHandler("third", true))
                .addModelExpHandler(modelHandler("model", true))
                .build().executeOnThreadPool();
        // The progress dialog is showing right after the task starts, and it is no longer showing
        // once the outcome has reached the handlers.
        assertTrue(progress.isShowing());
        waitUntil(() -> mCalls.size() >= 2);
        // first does not consume, so second is called. second consumes, so third never runs.
        assertEquals("[first:done, second:done]", mCalls.toString());
        // The work ran on a thread other than the main one.
        assertFalse(workers.get(0) == Looper.getMainLooper().getThread());
        assertFalse(progress.isShowing());

        mCalls.clear();
        new AsyncWorkflowTask.Builder<String>(activity, () -> {
            throw new ModelException("wrong password");
        })
                .addResultHandler(resultHandler("result", true))
                .addModelExpHandler(modelHandler("model", true))
                .addUnexpectedExpHandler(unexpectedHandler("unexpected", true))
                .build().executeOnThreadPool();
        // A ModelException reaches only the model handler. The result and unexpected handlers are
        // not called.
        waitUntil(() -> !mCalls.isEmpty());
        assertEquals("[model:wrong password]", mCalls.toString());

        mCalls.clear();
        new AsyncWorkflowTask.Builder<String>(activity, () -> {
            throw new UnexpectedException("server down");
        })
                .addModelExpHandler(modelHandler("model", true))
                .addUnexpectedExpHandler(unexpectedHandler("unexpected", true))
                .build().executeOnThreadPool();
        // An UnexpectedException skips the model handler and goes to the unexpected one.
        waitUntil(() -> !mCalls.isEmpty());
        assertEquals("[unexpected:server down]", mCalls.toString());

        // An activity that is finishing gets nothing.
        mCalls.clear();
        List<String> ran = new ArrayList<>();
        AsyncWorkflowTask<String> late = new AsyncWorkflowTask.Builder<String>(activity, () -> {
            ran.add("ran");
            return "late";
        })
                .addResultHandler(resultHandler("result", true))
                .build();
        late.executeOnThreadPool();
        activity.finish();
        // The wait is on FINISHED rather than on mCalls, because no handler call is expected. The
        // work itself still ran, as ran shows.
        waitUntil(() -> late.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals("[ran]", ran.toString());
        assertTrue(mCalls.isEmpty());
    }
}
