package com.htc.lib1.cs.workflow;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a {@link Workflow} off the main thread and hands its result, or its exception, to the
 * registered handlers on the main thread. Handlers are asked in the order they were added until
 * one returns {@code true}. An optional progress dialog is shown while the workflow runs. Nothing
 * is handed over if the activity is finishing by the time the workflow ends.
 * <p>
 * Create instances with {@link Builder}.
 *
 * @param <T> Type of the workflow's result.
 */
public class AsyncWorkflowTask<T> extends AsyncTask<Void, Void, T> {
    private final HtcLogger mLogger = new CommLoggerFactory(this).create();
    private final Activity mActivity;
    private final Workflow<T> mWorkflow;
    private final List<Workflow.ResultHandler<T>> mResultHandlers;
    private final List<Workflow.ModelExceptionHandler> mModelExpHandlers;
    private final List<Workflow.UnexpectedExceptionHandler> mUnexpectedExpHandlers;
    private final Dialog mProgressDialog;
    private final boolean mDebugLogs;
    private ModelException mModelException;
    private UnexpectedException mUnexpectedException;

    private AsyncWorkflowTask(Builder<T> builder) {
        mActivity = builder.mActivity;
        mWorkflow = builder.mWorkflow;
        mResultHandlers = builder.mResultHandlers;
        mModelExpHandlers = builder.mModelExpHandlers;
        mUnexpectedExpHandlers = builder.mUnexpectedExpHandlers;
        mProgressDialog = builder.mProgressDialog;
        mDebugLogs = builder.mDebugLogs;
    }

    /**
     * Runs the task on {@link AsyncTask#THREAD_POOL_EXECUTOR}. Must be called on the main thread.
     */
    public void executeOnThreadPool() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        if (mActivity.isFinishing()) {
            mLogger.debug("Activity is finishing, cancel ", mWorkflow);
            cancel(true);
            return;
        }
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    @Override
    protected T doInBackground(Void... params) {
        if (mDebugLogs) {
            mLogger.debug("Executing ", mWorkflow);
        }
        try {
            return mWorkflow.execute();
        } catch (ModelException e) {
            mModelException = e;
        } catch (UnexpectedException e) {
            mUnexpectedException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(T result) {
        dismissProgressDialog();
        if (mActivity.isFinishing()) {
            mLogger.debug("Activity is finishing, drop the outcome of ", mWorkflow);
            return;
        }

        if (mModelException != null) {
            if (mDebugLogs) {
                mLogger.debug(mWorkflow, " failed: ", mModelException);
            }
            for (Workflow.ModelExceptionHandler handler : mModelExpHandlers) {
                if (handler.onException(mActivity, mModelException)) {
                    return;
                }
            }
            mLogger.warning("Unhandled model exception of ", mWorkflow, ": ", mModelException);
        } else if (mUnexpectedException != null) {
            if (mDebugLogs) {
                mLogger.debug(mWorkflow, " failed: ", mUnexpectedException);
            }
            for (Workflow.UnexpectedExceptionHandler handler : mUnexpectedExpHandlers) {
                if (handler.onException(mActivity, mUnexpectedException)) {
                    return;
                }
            }
            mLogger.warning("Unhandled unexpected exception of ", mWorkflow, ": ",
                    mUnexpectedException);
        } else {
            if (mDebugLogs) {
                mLogger.debugS(mWorkflow, " result: ", result);
            }
            for (Workflow.ResultHandler<T> handler : mResultHandlers) {
                if (handler.onResult(mActivity, result)) {
                    return;
                }
            }
            mLogger.debug("No handler consumed the result of ", mWorkflow);
        }
    }

    @Override
    protected void onCancelled(T result) {
        dismissProgressDialog();
        if (mDebugLogs) {
            mLogger.debug("Cancelled ", mWorkflow);
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Builds an {@link AsyncWorkflowTask}.
     *
     * @param <T> Type of the workflow's result.
     */
    public static class Builder<T> {
        private final Activity mActivity;
        private final Workflow<T> mWorkflow;
        private final List<Workflow.ResultHandler<T>> mResultHandlers = new ArrayList<>();
        private final List<Workflow.ModelExceptionHandler> mModelExpHandlers = new ArrayList<>();
        private final List<Workflow.UnexpectedExceptionHandler> mUnexpectedExpHandlers =
                new ArrayList<>();
        private Dialog mProgressDialog;
        private boolean mDebugLogs = true;

        /**
         * @param activity The activity the workflow runs for; handlers receive it.
         * @param workflow The workflow to run.
         */
        public Builder(Activity activity, Workflow<T> workflow) {
            mActivity = activity;
            mWorkflow = workflow;
        }

        /** Adds a handler of the result; handlers are asked in the order they are added. */
        public Builder<T> addResultHandler(Workflow.ResultHandler<T> handler) {
            mResultHandlers.add(handler);
            return this;
        }

        /** Adds a handler of {@link ModelException}s, asked in the order they are added. */
        public Builder<T> addModelExpHandler(Workflow.ModelExceptionHandler handler) {
            mModelExpHandlers.add(handler);
            return this;
        }

        /** Adds a handler of {@link UnexpectedException}s, asked in the order they are added. */
        public Builder<T> addUnexpectedExpHandler(Workflow.UnexpectedExceptionHandler handler) {
            mUnexpectedExpHandlers.add(handler);
            return this;
        }

        /** Sets a dialog shown while the workflow runs. */
        public Builder<T> setProgressDialog(Dialog dialog) {
            mProgressDialog = dialog;
            return this;
        }

        /** Sets whether the task logs the workflow's start and outcome; on by default. */
        public Builder<T> enableDebugLogs(boolean enabled) {
            mDebugLogs = enabled;
            return this;
        }

        /** @return A new task, ready to be executed once. */
        public AsyncWorkflowTask<T> build() {
            return new AsyncWorkflowTask<T>(this);
        }
    }
}
