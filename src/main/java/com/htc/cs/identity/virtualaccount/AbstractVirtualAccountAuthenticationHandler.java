/*
 * Base for virtual-account authentication handlers, holding the shared logic that reads stored
 * credentials through the user-data helper and exchanges them for new tokens via sign-in
 * workflows. renewHtcAccountToken reads the uid, virtual token and social account name, then runs
 * the re-sign-in workflow to obtain an HTC Account token.
 * renewVirtualAccountTokenWithSocialAccount trades a social token for a fresh virtual token and
 * stores it. Workflow failures become NetworkErrorException for network errors and
 * IdentityAuthenticatorInternalException with code 1 for HTTP or sign-up problems or code 4 for
 * others. A missing account becomes IllegalStateException.
 */
package com.htc.cs.identity.virtualaccount;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.htc.cs.identity.AuthenticationHandler;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.exception.IdentityAuthenticatorInternalException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.exception.VirtualAccountSocialTokenAuthFailedException;
import com.htc.cs.identity.exception.VirtualAccountTokenExpiredException;
import com.htc.cs.identity.restservice.VirtualAccountResource;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.cs.identity.workflow.ReSignInWithVirtualAccountWorkflow;
import com.htc.cs.identity.workflow.SignInVirtualAccountWorkflow;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.UnexpectedException;

abstract public class AbstractVirtualAccountAuthenticationHandler implements AuthenticationHandler {
    protected Context mContext;
    /**
     * Created in the constructor from the same context; every credential read and write below goes
     * through it.
     */
    protected VirtualAccountAuthenticatorHelper mAccntHelper;
    protected HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    protected AbstractVirtualAccountAuthenticationHandler(Context context) {
        if(context == null) throw new IllegalArgumentException("'context' is null.");
        mContext = context;
        mAccntHelper = new VirtualAccountAuthenticatorHelper(context);
    }

    /**
     * Reads the uid, virtual token and social name in that order before any network call. A
     * missing uid is a state error, while a missing virtual token is reported as
     * VirtualAccountTokenExpiredException, letting the caller tell that case apart.
     */
    protected String renewHtcAccountToken(Bundle bundle) throws IdentityAuthenticatorInternalException, NetworkErrorException, VirtualAccountTokenExpiredException {
        mLogger.debug("Renewing HTC Account token with cached virtual account token...");
        String uid;
        try {
            uid = mAccntHelper.getUserDataHelper().getVirtualAccountUid();
        } catch (MissingUserDataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (HtcAccountNotExistsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        String vToken;
        try {
            vToken = mAccntHelper.getUserDataHelper().getVirtualAccountToken();
        } catch (MissingUserDataException e) {
            throw new VirtualAccountTokenExpiredException(e.getMessage(), e);
        } catch (HtcAccountNotExistsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        String socialAccountName;
        try {
            socialAccountName = mAccntHelper.getUserDataHelper().getSocialAccountName();
        } catch (MissingUserDataException e1) {
            try {
                socialAccountName = mAccntHelper.getName();
                mAccntHelper.getUserDataHelper().setSocialAccountName(socialAccountName);
            } catch (HtcAccountNotExistsException e) {
                // The cause passed on is the original missing-data exception, not the account
                // lookup failure.
                throw new IllegalStateException(e1.getMessage(), e1);
            }
        } catch (HtcAccountNotExistsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        
        // The caller's package name is read twice: as the API key and again as the workflow's
        // final argument.
        String apiKey = bundle.getString("androidPackageName");
        String integratedAppClientId = bundle.getString("integratedAppClientId");
        String integratedAppScope = bundle.getString("integratedAppScope");
        try {
            String authToken = new ReSignInWithVirtualAccountWorkflow(mContext, socialAccountName, uid, vToken, integratedAppClientId, apiKey, integratedAppScope, false, null
                    ,false,bundle.getString("androidPackageName")).execute();
            return authToken;
        } catch (UnexpectedNetworkException e) {
            mLogger.error(e);
            throw new NetworkErrorException(e.getMessage(), e);
        } catch (NeedSignupConfirmException e) {
            // Both a sign-up confirmation demand and an unexpected HTTP status map to internal
            // error code 1.
            throw new IdentityAuthenticatorInternalException(1, e.getMessage(), e);
        } catch (UnexpectedHttpException e) {
            throw new IdentityAuthenticatorInternalException(1, e.getMessage(), e);
        } catch (UnexpectedException e) {
            throw new IdentityAuthenticatorInternalException(4, e.getMessage(), e);
        } 
    }

    /**
     * Only the access token from the workflow's result is stored; nothing is returned, so callers
     * must read the token back from user data.
     */
    protected void renewVirtualAccountTokenWithSocialAccount(Bundle bundle, String sToken, VirtualAccountResource.AccountType accountType) throws NetworkErrorException, IdentityAuthenticatorInternalException, VirtualAccountSocialTokenAuthFailedException {
        try {
            VirtualAccountToken vToken = new SignInVirtualAccountWorkflow(mContext, sToken, VirtualAccountResource.RequestType.GET_AUTHTOKEN, accountType, bundle.getString("androidPackageName")).execute();            
    
            mAccntHelper.getUserDataHelper().setVirtualAccountToken(vToken.getAccessToken());
        } catch (UnexpectedNetworkException e) {
            mLogger.error(e);
            throw new NetworkErrorException(e.getMessage(), e);
        } catch (UnexpectedHttpException e) {
            throw new IdentityAuthenticatorInternalException(1, e.getMessage(), e);
        } catch (UnexpectedException e) {
            throw new IdentityAuthenticatorInternalException(4, e.getMessage(), e);
        } catch (HtcAccountNotExistsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } 
    }

    /**
     * Any failure, including missing data or a null account id, is wrapped with internal error
     * code 4.
     */
    protected String getAccountId() throws IdentityAuthenticatorInternalException {
        try {
            UserDataHelper userData = mAccntHelper.getUserDataHelper();
            return userData.getAccountId().toString();
        } catch (Exception e) {
            throw new IdentityAuthenticatorInternalException(4, e.getMessage(), e);
        }
    }
    
    /**
     * Uses the same fallback to the account name as renewHtcAccountToken but does not store it.
     */
    protected String getSocialAccountName() throws IdentityAuthenticatorInternalException {
        
        try {
            UserDataHelper userData = mAccntHelper.getUserDataHelper();
            return userData.getSocialAccountName();
        } catch (MissingUserDataException e) {
            try {
                return mAccntHelper.getName();
            } catch (HtcAccountNotExistsException e1) {
                // The cause reported is the first missing-data exception, not the later account
                // lookup failure.
                throw new IdentityAuthenticatorInternalException(4, e.getMessage(), e);
            }
        } catch (HtcAccountNotExistsException e) {
            throw new IdentityAuthenticatorInternalException(4, e.getMessage(), e);
        }
    }
    
	/**
	 * The default returns null; subclasses that support China social tokens override it.
	 */
	public Bundle getChinaSocialAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws IdentityAuthenticatorInternalException {
		
		return null;
	}
}
