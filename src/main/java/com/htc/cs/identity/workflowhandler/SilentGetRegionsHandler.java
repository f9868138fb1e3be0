/*
 * Consumes both the region-list result and any unexpected exception of a region lookup without
 * touching the activity. The list is ignored, the exception is logged as an error, and both
 * methods return true, so nothing is shown to the user.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.List;

public class SilentGetRegionsHandler implements Workflow.ResultHandler<List<IdentityRegion>>,
        Workflow.UnexpectedExceptionHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    @Override
    public boolean onResult(Activity activity, List<IdentityRegion> result) {
        mLogger.verbose();

        // The regions list is neither read nor stored here.
        return true;
    }

    @Override
    public boolean onException(Activity activity, UnexpectedException exception) {
        mLogger.error(exception);

        return true;
    }
}
