/*
 * Starts a fresh Facebook login from the given activity. Any existing session is logged out first,
 * then a login asking for public profile, email and friend list read permissions is launched. The
 * login outcome comes back through the SDK's callback path, not from execute, which always returns
 * null.
 */
package com.htc.cs.identity.workflow;

import android.app.Activity;

import com.facebook.login.LoginManager;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.Arrays;

public class FacebookSessionWorkflow implements Workflow<Void> {

    private Activity mActivity;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    public FacebookSessionWorkflow(Activity activity) {
        mActivity = activity;
    }

    @Override
    public Void execute() throws ModelException, UnexpectedException {
        try{
            LoginManager.getInstance().logOut();
        }catch (Exception e){
            mLogger.error(e);
        }
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile", "email", "user_friends"));
        return null;
    }
}
