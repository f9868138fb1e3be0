/*
 * Asks the signed-in user for credentials again on behalf of an integrated app. The caller is
 * checked twice: against the permission rules, and against the app id in the add-account options
 * bundle. Nothing is shown unless both checks pass and an account exists. The request-type extra
 * chooses re-sign-in (the default) or confirm-credentials mode. If the email extra is empty, the
 * address is filled from the account's stored data before RequestCredentialsDialog is shown.
 */
package com.htc.cs.identity.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.dialog.RequestCredentialsDialog;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.app.DialogFragmentUtils;

public class ReSignInActivity extends AccountAuthenticatorActivity {

    private String mRequestType;
    /**
     * These three values come from the add-account options bundle and are passed unchanged to the
     * dialog.
     */
    private String mAppClientId;
    private String mAppId;
    private String mAppScope;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle addAccountOptionsbundle = getIntent().getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");

        String callerPackageName;
        if (!TextUtils.isEmpty(getCallingPackage())) {
            callerPackageName = getCallingPackage();
        } else {
            // Used only when the activity was not started for result, since getCallingPackage is
            // empty then.
            callerPackageName = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptionsbundle, "androidPackageName");
        }

        if (!PermissionCheckUtils.allowToLaunchIntent(this, callerPackageName)) {
            mLogger.warning("Permission denied. Finish Activity right now.");
            finish();
            return;
        }

        mAppClientId = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptionsbundle, "integratedAppClientId");
        mAppId = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptionsbundle, "integratedAppId");
        mAppScope = IdentityAuthenticatorHelper.getStringFromBundle(addAccountOptionsbundle, "integratedAppScope");

        // The caller package must equal the integrated app id from the bundle. For example, a
        // caller that names a different app id is turned away here.
        if (!callerPackageName.equals(mAppId)) {
            mLogger.error("This request might be an impersonation. Finish Activity right now.");
            finish();
            return;
        }

        HtcAuthenticatorHelper accntHelper = new HtcAuthenticatorHelper(this);

        if (!accntHelper.accountExists()) {
            mLogger.error("No account exists.");
            finish();
            return;
        }

        // A missing extra defaults to "requestReSignIn".
        mRequestType = getIntent().hasExtra("com.htc.cs.identity.REQUEST_TYPE") ?
            getIntent().getStringExtra("com.htc.cs.identity.REQUEST_TYPE") : "requestReSignIn";
        mLogger.debug("requestType: ", mRequestType);

        // Only "requestConfirmCredentials" selects mode 1 for the dialog; any other value,
        // including the default, gives mode 0.
        boolean bForConfirmCrential = "requestConfirmCredentials".equals(mRequestType);
        String email = getIntent().getStringExtra("com.htc.cs.identity.EMAIL_ADDRESS");
        // An email passed in the intent takes priority. If it is empty, the stored social account
        // name is used, then the account name.
        if (TextUtils.isEmpty(email)) {
            try {
                email = accntHelper.getUserDataHelper().getSocialAccountName();
            } catch (HtcAccountNotExistsException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } catch (MissingUserDataException e) {
            	try {
					email = accntHelper.getName();
				} catch (HtcAccountNotExistsException e1) {
		            throw new IllegalStateException(e1.getMessage(), e1);
				}
            }
        }

        RequestCredentialsDialog reSignInDialog = RequestCredentialsDialog.newInstance(email, bForConfirmCrential ? 1 : 0,
        		mAppClientId, mAppId, mAppScope);
        // The dialog is created with the resolved email, mode and app values.
        DialogFragmentUtils.showDialog(this, reSignInDialog);
    }

}
