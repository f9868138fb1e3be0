/*
 * Finishes the activity with RESULT_OK and copies every entry of the workflow result bundle into
 * the result Intent's extras. The subclass and the sign-up dialogs reuse it as their final step.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

public class SignInSuccessHandler implements Workflow.ResultHandler<Bundle> {
    private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    @Override
    public boolean onResult(Activity activity, Bundle result) {
        mLogger.verbose();

        Intent resultIntent = new Intent();

        resultIntent.putExtras(result);
        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
        return true;
    }
}
