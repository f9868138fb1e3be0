/*
 * Extends the sign-in success path by first recording the signed-in email address through
 * EditEmailAddrList. It then delegates to SignInSuccessHandler, which sets RESULT_OK and finishes
 * the activity.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.EditEmailAddrList;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

public class SignInSuccessUpdateEmailListHandler extends
        SignInSuccessHandler {
    private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private final String mEmailAddress;

    public SignInSuccessUpdateEmailListHandler(String email) {
        if (TextUtils.isEmpty(email)) {
            throw new IllegalArgumentException("'email' is null or empty.");
        }
        mEmailAddress = email;
    }

    @Override
    public boolean onResult(Activity activity, Bundle result) {
        mLogger.verbose();

        // Runs before the parent finishes the activity, while the activity can still serve as the
        // context.
        EditEmailAddrList.updateEmailAddrToPublicAccount(mEmailAddress, activity);

        return super.onResult(activity, result);
    }
}
