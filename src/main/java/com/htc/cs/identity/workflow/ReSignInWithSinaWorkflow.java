/*
 * Re-signs in a Sina-linked virtual account by running the parent virtual-account workflow, then
 * writes the Sina name, uid and token, and the sub-type "weibo", into the resulting account's user
 * data. The Sina name is also passed to the parent as its account-name argument.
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

public class ReSignInWithSinaWorkflow extends ReSignInWithVirtualAccountWorkflow {

    private String mSinaName;
    private String mSinaUid;
    private String mSinaToken;
    
    public ReSignInWithSinaWorkflow(Context context, String uid, String token, String sinaName, String sinaUid, String sinaToken, String appClientId, String appId, String appScope, boolean signup,
            String secondEmail, boolean newsletter, String sourceService) {
        
        // Java requires the super call first, so the parent constructor runs with these arguments
        // before the Sina-specific checks below reject any empty value.
        super(context, sinaName, uid, token, appClientId, appId, appScope, signup, secondEmail, newsletter, sourceService);

        // validate the args
        if (TextUtils.isEmpty(sinaName)) {
            throw new IllegalArgumentException("'sinaName' is null or empty.");
        }
        else if (TextUtils.isEmpty(sinaUid)) {
            throw new IllegalArgumentException("'sinaUid' is null or empty.");
        }
        else if (TextUtils.isEmpty(sinaToken)) {
            throw new IllegalArgumentException("'sinaToken' is null or empty.");
        }

        // initialization
        mSinaName = sinaName;
        mSinaUid = sinaUid;
        mSinaToken = sinaToken;
        
    }

    /**
     * A shorthand that calls the full constructor with signup false, no second email and
     * newsletter false.
     */
    public ReSignInWithSinaWorkflow(Context context, String uid, String token, String sinaName, String sinaUid, String sinaToken, String appClientId, String appId, String appScope, String sourceService) {
        
        this(context, uid, token, sinaName, sinaUid, sinaToken, appClientId, appId, appScope, false, null, false, sourceService);
        
    }

    @Override
    public String execute() throws UnexpectedHttpException, UnexpectedIOException, UnexpectedNetworkException, VirtualAccountTokenExpiredException, UnexpectedAccountException,
            UnexpectedExecutionException, NeedSignupConfirmException {

        // The Sina fields are written only after the parent sign-in returns. If it throws, none of
        // the Sina fields are written.
        String newAuthKey = super.execute();
        
        try {
         
            // A fresh helper looks up the account that now exists. If there is none,
            // HtcAccountNotExistsException is turned into UnexpectedAccountException.
            HtcAuthenticatorHelper accntHelper = new HtcAuthenticatorHelper(mContext);
            UserDataHelper helper = accntHelper.getUserDataHelper();
            // The Sina name is stored twice, once as the generic social account name and once in
            // its own Sina field.
            helper.setSocialAccountName(mSinaName);
            helper.setSinaName(mSinaName);
            helper.setSinaUid(mSinaUid);
            helper.setSinaToken(mSinaToken);
            helper.setVirtualAccountSubType("weibo");
            
        }
        catch (HtcAccountNotExistsException ex) {
            throw new UnexpectedAccountException(ex.getMessage(), ex);
        }
        
        // Returns the parent's auth key unchanged. The Sina fields only add to the stored user
        // data.
        return newAuthKey;
        
    }
    
}
