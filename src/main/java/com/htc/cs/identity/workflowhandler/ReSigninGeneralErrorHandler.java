/*
 * Recovers from an unexpected re-sign-in error by optionally showing a toast and then reopening
 * the credentials dialog with the user and app values given at construction. A network exception
 * gets a network-unavailable toast, and any other exception gets a general-failure toast. The
 * handler always returns true, so every unexpected exception passed to it is reported as handled.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.dialog.RequestCredentialsDialog;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

public class ReSigninGeneralErrorHandler implements Workflow.UnexpectedExceptionHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private String mUserName;
    private String mAppClientId;
    private String mAppId;
    private String mAppScope;
    /**
     * When false, no toast is shown, but the dialog still appears.
     */
    private final boolean mShowToast;

    public ReSigninGeneralErrorHandler(String emailOrPhone, String appClientId, String appId,
            String appScope, boolean showToast) {
        // Only the user name is required. Client id, app id and scope may be null and are passed
        // to the dialog unchanged.
        if (TextUtils.isEmpty(emailOrPhone)) {
            throw new IllegalArgumentException("'emailOrPhone' is null or empty.");
        }
        mUserName = emailOrPhone;
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScope = appScope;
        mShowToast = showToast;
    }
    /**
     * Convenience form with the toast turned on.
     */
    public ReSigninGeneralErrorHandler(String emailOrPhone, String appClientId, String appId,
            String appScope) {
        this(emailOrPhone, appClientId, appId, appScope, true);
    }

    @Override
    public boolean onException(Activity activity, UnexpectedException exception) {
        mLogger.error(exception);

        if (mShowToast) {
            if (exception instanceof UnexpectedNetworkException) {
                ToastUtils.showText(activity, R.string.toast_txt_error_network_unavailable);
            } else {
                ToastUtils.showText(activity, R.string.toast_txt_error_general_failure);
            }
        }

        // The dialog is built from the fields kept at construction, so it targets the same user as
        // the failed attempt. The 0 argument is passed as is.
        RequestCredentialsDialog reSigninDialog = RequestCredentialsDialog.newInstance(mUserName,
                0, mAppClientId, mAppId,
                mAppScope);
        DialogFragmentUtils.showDialog(activity, reSigninDialog);

        return true;
    }
}
