/*
 * Reacts to a failure while fetching regions by logging it, showing a fixed region error toast
 * and, if configured, finishing the activity.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

public class GetRegionsFailHandler implements Workflow.UnexpectedExceptionHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private boolean mFinishActivity = false;

    public GetRegionsFailHandler() {
        // Delegating with false keeps the activity open after the toast.
        this(false);
    }

    /**
     * @param finishActivity true if you want to finish() the passing activity on get regions failed, false otherwise.
     */
    public GetRegionsFailHandler(boolean finishActivity) {
        mFinishActivity = finishActivity;
    }

    @Override
    public boolean onException(Activity activity, UnexpectedException e) {
        mLogger.error(e);

        ToastUtils.showText(activity, R.string.toast_txt_error_get_regions);

        if ( mFinishActivity ) {
            activity.finish();
        }

        // Every exception passed in counts as handled; its type is never inspected.
        return true;
    }
}
