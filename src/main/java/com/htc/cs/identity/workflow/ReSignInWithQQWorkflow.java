/*
 * Re-signs in a QQ-linked virtual account by running the parent virtual-account workflow, then
 * writes the QQ account name, uid and token, and the sub-type "qq", into the resulting account's
 * user data. The QQ account name is also passed to the parent as its account-name argument.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.exception.VirtualAccountTokenExpiredException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;

public class ReSignInWithQQWorkflow extends ReSignInWithVirtualAccountWorkflow {

    private String mQQAccountName;
    private String mQQUid;
    private String mQQToken;
    
    public ReSignInWithQQWorkflow(Context context, String uid, String token, String qqAccountName, String qqUid, String qqToken, String appClientId, String appId, String appScope, boolean signup,
            String secondEmail, boolean newsletter, String sourceService) {
        
        // Java requires the super call first, so the parent constructor runs with these arguments
        // before the QQ-specific checks below reject any empty value.
        super(context, qqAccountName, uid, token, appClientId, appId, appScope, signup, secondEmail, newsletter, sourceService);

        // validate the args
        if (TextUtils.isEmpty(qqAccountName)) {
            throw new IllegalArgumentException("'qqAccountName' is null or empty.");
        }
        else if (TextUtils.isEmpty(qqUid)) {
            throw new IllegalArgumentException("'qqUid' is null or empty.");
        }
        else if (TextUtils.isEmpty(qqToken)) {
            throw new IllegalArgumentException("'qqToken' is null or empty.");
        }

        // initialization
        mQQAccountName = qqAccountName;
        mQQUid = qqUid;
        mQQToken = qqToken;
        
    }

    /**
     * A shorthand that calls the full constructor with signup false, no second email and
     * newsletter false.
     */
    public ReSignInWithQQWorkflow(Context context, String uid, String token, String qqAccountName, String qqUid, String qqToken, String appClientId, String appId, String appScope, String sourceService) {
        
        this(context, uid, token, qqAccountName, qqUid, qqToken, appClientId, appId, appScope, false, null, false, sourceService);
        
    }

    @Override
    public String execute() throws UnexpectedHttpException, UnexpectedIOException, UnexpectedNetworkException, VirtualAccountTokenExpiredException, UnexpectedAccountException,
            UnexpectedExecutionException, NeedSignupConfirmException {

        // The QQ fields are written only after the parent sign-in returns. If it throws, none of
        // the QQ fields are written.
        String newAuthKey = super.execute();
        
        try {
            
            // A fresh helper looks up the account that now exists. If there is none,
            // HtcAccountNotExistsException is turned into UnexpectedAccountException.
            HtcAuthenticatorHelper accntHelper = new HtcAuthenticatorHelper(mContext);
            UserDataHelper helper = accntHelper.getUserDataHelper();
            helper.setSocialAccountName(mQQAccountName);
            helper.setQQUid(mQQUid);
            helper.setQQToken(mQQToken);
            helper.setVirtualAccountSubType("qq");
            
        }
        catch (HtcAccountNotExistsException ex) {
            throw new UnexpectedAccountException(ex.getMessage(), ex);
        }
        
        // Returns the parent's auth key unchanged. The QQ fields only add to the stored user data.
        return newAuthKey;
        
    }
    
}
