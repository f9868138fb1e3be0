/*
 * Signs in with a Sina Weibo account through the virtual-account sign-in of the superclass, then
 * records Weibo details on the stored account. The constructor lets the superclass check its
 * arguments, then requires a non-empty name, Sina uid and Sina token. execute runs the superclass
 * sign-in first; unless the account is one-time, it writes the name, uid, token and a "weibo"
 * subtype into that account's user data. The superclass Bundle is returned unchanged.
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

public class SignInWithSinaWorkflow extends SignInWithVirtualAccountWorkflow {

    /**
     * Own copy of the one-time flag; execute reads it to decide whether user data is written.
     */
    private boolean mOneTimeAccount;
    private String mSinaName;
    private String mSinaUid;
    private String mSinaToken;

    public SignInWithSinaWorkflow(Context context, boolean oneTimeAccount, String uid, String name, String token, String sinaUid, String sinaToken,
            String appClientId, String appId, String appScope, boolean confirmSignup, String secondEmail, boolean newsletter, String sourceService) {
        super(context, oneTimeAccount, uid, name, token, appClientId, appId, appScope, confirmSignup, secondEmail, newsletter, sourceService);

        // These checks run after the superclass constructor, so its own argument checks fail
        // first.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("'name' is null or empty.");
        } else if (TextUtils.isEmpty(sinaUid)) {
            throw new IllegalArgumentException("'sinaUid' is null or empty.");
        } else if (TextUtils.isEmpty(sinaToken)) {
            throw new IllegalArgumentException("'sinaToken' is null or empty.");
        }

        mOneTimeAccount = oneTimeAccount;
        mSinaName = name;
        mSinaUid = sinaUid;
        mSinaToken = sinaToken;
    }

    /**
     * Sign-in form: no signup confirmation, no second email, newsletter off.
     */
    public SignInWithSinaWorkflow(Context context, boolean oneTimeAccount, String uid, String name, String token, String sinaUid, String sinaToken,
            String appClientId, String appId, String appScope, String sourceService) {
        this(context, oneTimeAccount, uid, name, token, sinaUid, sinaToken, appClientId, appId, appScope, false, null, false, sourceService);
    }

    @Override
    public Bundle execute() throws UnexpectedException, NeedSignupConfirmException {
        // The sign-in must finish first so that the device account whose user data is written
        // below exists.
        final Bundle result = super.execute();
        if (!mOneTimeAccount) {
            try {
                final UserDataHelper userData = new HtcAuthenticatorHelper(mContext).getUserDataHelper();
                // The same name is stored both as the generic social account name and as the Sina
                // name.
                userData.setSocialAccountName(mSinaName);
                userData.setSinaName(mSinaName);
                userData.setSinaUid(mSinaUid);
                userData.setSinaToken(mSinaToken);
                userData.setVirtualAccountSubType("weibo");
            } catch (final HtcAccountNotExistsException e) {
                throw new UnexpectedAccountException(e.getMessage(), e);
            }
        }
        return result;
    }

}
