/*
 * Extends invalid-credentials handling for re-sign-in. The parent decides whether the exception is
 * handled; when it is, a credentials dialog is shown again with the stored user name and app
 * client id, app id and scope. A non-empty email or phone is required, and the sub type and toast
 * flag are forwarded to the parent.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dialog.RequestCredentialsDialog;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.ModelException;

public class ReSignInInvalidCredentialsHandler extends SignInInvalidCredentialsHandler {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private String mUserName;
    private String mAppClientId;
    private String mAppId;
    private String mAppScope;

    /**
     * Passes true for showToastIfNotCommitFailDialog; note subType comes last here but second in
     * the full constructor.
     */
    public ReSignInInvalidCredentialsHandler(final String emailOrPhone, final String appClientId, final String appId, final String appScope, NativeAccountSubType subType) {
        this(emailOrPhone, subType, appClientId, appId, appScope, true);
    }

    public ReSignInInvalidCredentialsHandler(final String emailOrPhone, final NativeAccountSubType subType, final String appClientId, final String appId, final String appScope, boolean showToastIfNotCommitFailDialog) {
        super(subType, showToastIfNotCommitFailDialog);
        if(TextUtils.isEmpty(emailOrPhone)) {
            throw new IllegalArgumentException("'emailOrPhone' is null or empty.");
        }

        mUserName = emailOrPhone;
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScope = appScope;
    }

    @Override
    public boolean onException(Activity activity, ModelException e) {
        mLogger.info(e);

        // The parent's result decides everything; exceptions it does not claim produce no dialog
        // and are returned as not handled.
        boolean bHandled = super.onException(activity, e);

        if (bHandled) {
            // ask the user to enter the credentials again
            RequestCredentialsDialog dialog = RequestCredentialsDialog.newInstance(mUserName, 0, mAppClientId, mAppId, mAppScope);
            DialogFragmentUtils.showDialog(activity, dialog);
        }

        return bHandled;
    }
}
