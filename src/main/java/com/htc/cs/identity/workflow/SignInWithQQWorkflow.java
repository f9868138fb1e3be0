/*
 * Signs in with a QQ account through the virtual-account sign-in of the superclass, then records
 * QQ details on the stored account. The constructor lets the superclass check its arguments, then
 * requires a non-empty name, QQ uid and QQ token. execute runs the superclass sign-in first;
 * unless the account is one-time, it writes the QQ name, uid, token and a "qq" subtype into that
 * account's user data. The superclass Bundle is returned unchanged.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.workflow.UnexpectedException;

public class SignInWithQQWorkflow extends SignInWithVirtualAccountWorkflow {

    /**
     * Own copy of the one-time flag; execute reads it to decide whether user data is written.
     */
    private boolean mOneTimeAccount;
    private String mQQName;
    private String mQQUid;
    private String mQQToken;

    public SignInWithQQWorkflow(Context context, boolean oneTimeAccount, String uid, String name, String token, String qqUid, String qqToken,
            String appClientId, String appId, String appScope, boolean confirmSignup, String secondEmail, boolean newsletter, String sourceService) {
        super(context, oneTimeAccount, uid, name, token, appClientId, appId, appScope, confirmSignup, secondEmail, newsletter, sourceService);

        // These checks run after the superclass constructor, so its own argument checks fail
        // first.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("'name' is null or empty.");
        } else if (TextUtils.isEmpty(qqUid)) {
            throw new IllegalArgumentException("'qqUid' is null or empty.");
        } else if (TextUtils.isEmpty(qqToken)) {
            throw new IllegalArgumentException("'qqToken' is null or empty.");
        }

        mOneTimeAccount = oneTimeAccount;
        mQQName = name;
        mQQUid = qqUid;
        mQQToken = qqToken;
    }

    /**
     * Sign-in form: no signup confirmation, no second email, newsletter off.
     */
    public SignInWithQQWorkflow(Context context, boolean oneTimeAccount, String uid, String name, String token, String qqUid, String qqToken,
            String appClientId, String appId, String appScope, String sourceService) {
        this(context, oneTimeAccount, uid, name, token, qqUid, qqToken, appClientId, appId, appScope, false, null, false, sourceService);
    }

    @Override
    public Bundle execute() throws UnexpectedException, NeedSignupConfirmException {
        // The sign-in must finish first so that the device account whose user data is written
        // below exists.
        final Bundle result = super.execute();
        if (!mOneTimeAccount) {
            try {
                final UserDataHelper userData = new HtcAuthenticatorHelper(mContext).getUserDataHelper();
                userData.setSocialAccountName(mQQName);
                userData.setQQUid(mQQUid);
                userData.setQQToken(mQQToken);
                userData.setVirtualAccountSubType("qq");
            } catch (final HtcAccountNotExistsException e) {
                throw new UnexpectedAccountException(e.getMessage(), e);
            }
        }
        return result;
    }

}
