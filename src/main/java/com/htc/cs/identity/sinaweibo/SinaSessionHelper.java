/*
 * Builds a Sina Weibo single sign-on handler in the background and then starts authorization with
 * it. signInSina reads the app key into an AuthInfo and runs SinaSessionWorkflow on the sign-in
 * executor. That workflow constructs the SsoHandler, and SinaSessionHandler receives it, stores it
 * in mSsoHandler and calls authorize with the success callbacks. The hosting activity must forward
 * onActivityResult to authorizeCallBack, which does nothing until the handler has been stored.
 */
package com.htc.cs.identity.sinaweibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.workflowhandler.GeneralErrorHandler;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * This helper is intended for UI code to use Sina Weibo API.
 */
public class SinaSessionHelper {

    private Activity mActivity;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private SimpleSinaWeiboAuthCallbacks mCallback;
    /**
     * Only tested for null: a non-null bundle means the activity was recreated, and the result
     * handler then skips authorize so a second authorization is not started.
     */
    private Bundle mSavedInstanceState;
    private SsoHandler mSsoHandler;

    public SinaSessionHelper(Activity activity,
            SimpleSinaWeiboAuthCallbacks.OnSinaWeiboSignInSuccessListener callbackListener,
            Bundle savedInstanceState) {
        mActivity = activity;
        mSavedInstanceState = savedInstanceState;
        mCallback = new SimpleSinaWeiboAuthCallbacks(mActivity, callbackListener);
    }

    public void signInSina() {
        mLogger.verbose();
        AuthInfo authInfo = new AuthInfo(mActivity, WeiboUtils.getWeiboAppKey(mActivity),
                WeiboUtils.DEFAULT_REDIRECT_URL, WeiboUtils.DEFAULT_SCOPE);

        // Unexpected exceptions from the workflow go to GeneralErrorHandler, so SinaSessionHandler
        // only ever sees a successfully built SsoHandler.
        new AsyncWorkflowTask.Builder<SsoHandler>(mActivity, new SinaSessionWorkflow(authInfo))
            .addUnexpectedExpHandler(new GeneralErrorHandler(true))
            .addResultHandler(new SinaSessionHandler())
            .build()
            .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }

    /**
     *
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // Stays null until SinaSessionHandler has run, so activity results that arrive earlier are
        // dropped rather than forwarded.
        if (mSsoHandler != null) {
            mLogger.debug("Activty callback of Sina sso handler");
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private class SinaSessionHandler implements Workflow.ResultHandler<SsoHandler> {

        private HtcLogger mmLogger = new IdentityLoggerFactory(this).create();

        @Override
        public boolean onResult(Activity activity, SsoHandler result) {
            mmLogger.verbose();
            // Kept on the outer object so that authorizeCallBack can later pass activity results
            // to the same handler that started authorization.
            mSsoHandler = result;
            if (mSavedInstanceState == null) {
                mSsoHandler.authorize(mCallback);
            }
            return true;
        }

    }

    private class SinaSessionWorkflow implements Workflow<SsoHandler> {

        private HtcLogger mmLogger = new IdentityLoggerFactory(this).create();

        private AuthInfo mmAuthInfo;

        public SinaSessionWorkflow(AuthInfo authInfo) {
            // Rejects null here, so execute never builds an SsoHandler without auth info.
            if (authInfo == null) {
                throw new IllegalArgumentException("'authInfo' is null.");
            }
            mmAuthInfo = authInfo;
        }

        @Override
        public SsoHandler execute() throws ModelException, UnexpectedException {
            mmLogger.verbose();
            return new SsoHandler(mActivity, mmAuthInfo);
        }

    }

}
