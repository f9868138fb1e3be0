/*
 * Runs a sign-in workflow and then the data-consent check, adding the check's outcome to the
 * sign-in bundle under "data_consents_checked". The consent check runs only after sign-in returns,
 * because it throws UnexpectedAccountException when no account exists. An exception from either
 * step propagates, and then no bundle is returned.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

public class CheckDataConsentsWrapperWorkflow  implements Workflow<Bundle> {
    private Context mContext;
    private String mSourceService;
    private Workflow<Bundle> mSignInWorkflow;
    public CheckDataConsentsWrapperWorkflow(Context context, String sourceService, Workflow<Bundle> signInWorkflow){
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (signInWorkflow == null) {
            throw new IllegalArgumentException("'signInWorkflow' is null.");
        }
        mContext = context;
        mSourceService = sourceService;
        mSignInWorkflow = signInWorkflow;
    }

    @Override
    public Bundle execute() throws ModelException, UnexpectedException {
        // The bundle returned by sign-in is updated in place and handed back, so it must not be
        // null.
        Bundle bundle = mSignInWorkflow.execute();
        boolean isdataConsentChecked = (new CheckDataConsentWorkflow(mContext, mSourceService)).execute();
        bundle.putBoolean("data_consents_checked", isdataConsentChecked);
        return bundle;
    }
}
