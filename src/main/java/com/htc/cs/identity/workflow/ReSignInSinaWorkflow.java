/*
 * Records a Sina sign-in on the existing account: the constructor requires a non-empty Sina uid
 * and token, and execute() writes the uid, token and account name through that account's
 * UserDataHelper, then returns the token it was given.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.exception.VirtualAccountTokenExpiredException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.workflow.Workflow;

public class ReSignInSinaWorkflow implements Workflow<String> {
    private Context mContext;
    private String mSinaAccountName;
    private String mSinaUid;
    private String mSinaToken;

    public ReSignInSinaWorkflow(Context context,
            String sinaAccountName, String sinaUid, String sinaToken,
            String sourceService)
    {
        // Only uid and token are checked; the account name may be null or empty and is passed to
        // setSinaName as given.
        if (TextUtils.isEmpty(sinaUid)) {
            throw new IllegalArgumentException("'sinaUid' is null or empty.");
        }
        if (TextUtils.isEmpty(sinaToken)) {
            throw new IllegalArgumentException("'sinaToken' is null or empty.");
        }

        mContext = context;
        mSinaAccountName = sinaAccountName;
        mSinaUid = sinaUid;
        mSinaToken = sinaToken;

    }

    public String execute() throws UnexpectedHttpException, UnexpectedIOException, UnexpectedNetworkException, VirtualAccountTokenExpiredException, UnexpectedAccountException,UnexpectedExecutionException {

        // If no account exists, HtcAccountNotExistsException is rethrown as
        // UnexpectedAccountException with the original as its cause; writes made before the
        // failure are not undone.
        try {
            HtcAuthenticatorHelper accntHelper = new HtcAuthenticatorHelper(mContext);
            UserDataHelper userData = accntHelper.getUserDataHelper();
            
            userData.setSinaUid(mSinaUid);
            userData.setSinaToken(mSinaToken);
            userData.setSinaName(mSinaAccountName);
        } catch ( HtcAccountNotExistsException ex){
            throw new UnexpectedAccountException(ex.getMessage(), ex);
        }
        // The result is the constructor's token, not a value read back from user data.
        return mSinaToken;
    }
}
