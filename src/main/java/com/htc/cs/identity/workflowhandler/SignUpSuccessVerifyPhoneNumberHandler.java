/*
 * Moves a phone sign-up on to phone verification by starting VerifyPhoneNumberAccountActivity for
 * a result. The launched Intent carries all result extras, the profile-update bundle given at
 * construction, the setup progress from OOBEHelper and the source service name. Unlike the other
 * success handlers, this one leaves the current activity running.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.OOBEHelper;
import com.htc.cs.identity.activity.VerifyPhoneNumberAccountActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.restobj.ActivationToken;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

public class SignUpSuccessVerifyPhoneNumberHandler implements
        Workflow.ResultHandler<Bundle> {
    private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private String mSourceService;
    private Bundle mUpdateProfileBundle;

    public SignUpSuccessVerifyPhoneNumberHandler(String sourceService, Bundle updateProfileBundle) {
        mSourceService = sourceService;
        mUpdateProfileBundle = updateProfileBundle;
    }

    @Override
    public boolean onResult(Activity activity, Bundle result) {
        mLogger.verbose();

        // The activation token is read here only for logging; it still reaches the next activity
        // inside the copied extras. The cast throws ClassCastException if that key holds another
        // Serializable type.
        ActivationToken activationToken = (ActivationToken) result
                .getSerializable("com.htc.cs.identity.CONFIRM_ACCOUNT");
        mLogger.debugS("activation token is ", activationToken);

        Intent intent = new Intent(activity.getApplicationContext(),
                VerifyPhoneNumberAccountActivity.class);

        intent.putExtras(result);
        intent.putExtra("updateProfileBundle", mUpdateProfileBundle);

        new OOBEHelper(activity).passOOBEProgress2Intent(intent);

        ServiceNameUtils.passSourceService2Intent(intent, mSourceService);

        // Request code 1; the caller's onActivityResult must check for this value.
        activity.startActivityForResult(intent, 1);

        return true;
    }
}
