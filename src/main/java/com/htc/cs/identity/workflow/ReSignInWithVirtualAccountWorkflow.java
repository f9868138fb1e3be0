/*
 * Signs the device in again with a virtual-account token, or signs it up if the confirm flag was
 * set, and then stores the result on the device. execute takes the server URI from stored user
 * data, or from the config default if none is stored, and calls loginVirtual. If the server names
 * another data center, it persists that address and retries once. The token's server URIs are then
 * written to both the config model and user data. The tokens are either updated on the existing
 * account or the account is replaced, an access token is optionally granted, and library
 * exceptions are mapped to this workflow's exception types.
 */
package com.htc.cs.identity.workflow;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.BroadcastUtils;
import com.htc.cs.identity.DeviceToken;
import com.htc.cs.identity.IdentityDefs;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.NeedVerifyEmailException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.exception.VirtualAccountTokenExpiredException;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.cs.identity.restservice.ConfirmRequiredException;
import com.htc.cs.identity.virtualaccount.VirtualAccountAuthenticatorHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.util.UUID;

public class ReSignInWithVirtualAccountWorkflow implements Workflow<String> {
	
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	protected Context mContext;
	private String mSocialAccountName;
    private String mUid;
    private String mVirtualToken;
    private String mSecondEmail;
    /**
     * Selects the call in loginVirtual: true calls signUpWithVas with the second email and
     * newsletter choice, false calls signInWithVas with the token only.
     */
    private boolean mConfirmSignup = false;
    private boolean mNewsletter;
    /**
     * An empty mAppClientId skips the access-token grant in execute; mAppId is also compared with
     * this package's name to decide whether the device auth token itself is returned.
     */
    private String mAppClientId, mAppId, mAppScopes;
    private String mSourceService;


    /**
     * Only context, socialAccountName, uid and token are validated; the app fields,
     * secondEmailAddress and sourceService may be null or empty.
     */
    public ReSignInWithVirtualAccountWorkflow(Context context, String socialAccountName, String uid, String token, String appClientId, String appId, String appScopes,
                                              boolean doSignup, String secondEmailAddress, boolean newsletter,
                                              String sourceService) {
        if(context == null){
        	throw new IllegalArgumentException("'context' is null.");
        }        
        if(TextUtils.isEmpty(socialAccountName)){
            throw new IllegalArgumentException("'socialAccountName' is null or empty.");
        }
        if(TextUtils.isEmpty(uid)){
            throw new IllegalArgumentException("'uid' is null or empty.");
        }
        if(TextUtils.isEmpty(token)){
            throw new IllegalArgumentException("'token' is null or empty.");
        }

        mContext = context;
        mSocialAccountName = socialAccountName;
        mUid = uid;
        mVirtualToken = token;
        mConfirmSignup = doSignup;
        mSecondEmail = secondEmailAddress;
        mNewsletter = newsletter;
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScopes = appScopes;
        mSourceService = sourceService;
    }

	@Override
	public String execute() throws UnexpectedHttpException, 
			UnexpectedIOException,
			UnexpectedNetworkException, 
			VirtualAccountTokenExpiredException, 
			UnexpectedAccountException, 
			UnexpectedExecutionException, 
			NeedSignupConfirmException{
		
		VirtualAccountAuthenticatorHelper accntHelper = new VirtualAccountAuthenticatorHelper(mContext);
		
		try{
			String serverUri = null;
			
			try{
				// The stored server URI is preferred because it may already point at a data center
				// learned from an earlier redirect.
				serverUri = accntHelper.getUserDataHelper().getServerUri();
			} 
			catch (MissingUserDataException e) {
				serverUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
			}
			
			DeviceToken token = null;
			
			// Try to login.
			try{
		        token = new DeviceToken(loginVirtual(serverUri));
			}
			catch(HtcAccountRestServiceException.WrongDataCenterException e){
        		serverUri = e.getDataCenterAddress();
        		mLogger.debugS("Server URI has been changed to ", serverUri);
        		accntHelper.getUserDataHelper().setServerUri(serverUri);
        		
        		try{
        			token = new DeviceToken(loginVirtual(serverUri));
        		}
        		catch(ConfirmRequiredException confirmException){
        			throw new NeedSignupConfirmException(confirmException.getConfirmAccount());
        		}
			}
            catch(ConfirmRequiredException e){
                throw new NeedSignupConfirmException(e.getConfirmAccount());
            }

            // 2. apply server
            IdentityConfigModel config = IdentityConfigModel.get(mContext);
            // The issuing server's URIs overwrite both the config override and user data, so later
            // requests go to the server that produced this token.
            config.overrideBaseUri(token.getServerUri());
            accntHelper.getUserDataHelper().setServerUri(token.getServerUri());
            config.overrideProfileBaseUri(token.getProfileServerUri());
            accntHelper.getUserDataHelper().setProfileServerUri(token.getProfileServerUri());

            // 3. if change user
            UUID originalAccountId = null;
            try{
                // A missing stored id leaves originalAccountId null, so the comparison below fails
                // and the account is replaced.
                originalAccountId = accntHelper.getUserDataHelper().getAccountId();
            }
            catch(MissingUserDataException e){
                mLogger.warning(e);
            }
            if(token.getAccountId().equals(originalAccountId)){
                // Same account: only the auth key, refresh token and virtual token are refreshed,
                // and the existing account entry is kept.
                accntHelper.updateAuthKey(token.getAuthToken(), token.getTokenScopes());
                accntHelper.updateRefreshToken(token.getRefreshToken());
                accntHelper.getUserDataHelper().setVirtualAccountToken(mVirtualToken);
            }
            else{
                // The name is resolved from the profile server with the new auth token, passing
                // null for the email and the social account name in its place.
                String accountName = AccountNameHelper.getInstance(mContext)
                        .getAccountName(token.getProfileServerUri(), token.getAuthToken(),
                                null, mSocialAccountName, mSourceService);
                // Removal and re-add happen under the shared account-change lock, so other code
                // that syncs on the lock never sees the gap between them; the broadcast is sent
                // only after the new account exists.
                synchronized (IdentityDefs.ACCOUNT_CHANGE_LOCK) {
                    accntHelper.removeAccount();
                    accntHelper.addAccount(
                            accountName, mUid, mVirtualToken,
                            token.getAuthToken(), token.getRefreshToken(),
                            token.getAccountId(), token.isEmailVerified(), token.getCountryCode(),
                            token.getServerUri(), false, token.getTokenScopes(), token.getProfileServerUri());

                    // send broadcast
                    BroadcastUtils.signedInAccountChanged(mContext, mSourceService);
                }
            }

			// Now check if an oAuth token is requested as well.
			Bundle rtnBundle;
			// Without a client id no grant is made, and the empty bundle yields null unless the
			// own-package case below fills it.
			if(TextUtils.isEmpty(mAppClientId)){
				rtnBundle = new Bundle();
			}
			else{
				rtnBundle = new GrantAccessTokenWorkflow(mContext, mAppClientId, mAppId, mAppScopes, token.getAuthToken(), false, mSourceService).execute();
			}
			// When the caller is this package, the device auth token is stored under KEY_AUTHTOKEN
			// and overwrites any token the grant returned. For example, if mAppId equals
			// getPackageName(), the result is token.getAuthToken() whether or not mAppClientId was
			// set.
			if(!TextUtils.isEmpty(mAppId) && mAppId.equals(mContext.getPackageName())){
				rtnBundle.putString(AccountManager.KEY_AUTHTOKEN, token.getAuthToken());
			}

			return rtnBundle.getString(AccountManager.KEY_AUTHTOKEN);
		}
		catch(HtcAccountRestServiceException e){
			HtcAccountServiceErrorCode errorCode = e.getErrorCode();
			// Only these two codes mean the virtual token is no longer accepted; every other
			// server error code becomes UnexpectedHttpException.
			if(
				errorCode == HtcAccountServiceErrorCode.TokenExpired ||
				errorCode == HtcAccountServiceErrorCode.InvalidCredentials
			){
				throw new VirtualAccountTokenExpiredException(e.getMessage(), e);
			}
			else{
				throw new UnexpectedHttpException(e.getMessage(), e);
			}
		}
		catch(NeedVerifyEmailException e){
			// An email-verification demand is not passed through to the caller and is reported as
			// an HTTP failure.
			throw new UnexpectedHttpException(e.getMessage(), e);
		}
		catch(HttpException e){
			throw new UnexpectedHttpException(e.getMessage(), e);
		}
		catch(IOException e){
			throw new UnexpectedIOException(e.getMessage(), e);
		}
		catch(ConnectionException e){
			throw new UnexpectedNetworkException(e.getMessage(), e);
		}
		catch(ConnectivityException e){
			throw new UnexpectedNetworkException(e.getMessage(), e);
		}
		catch(HtcAccountNotExistsException e){
			throw new UnexpectedAccountException(e.getMessage(), e);
		}
		catch(InterruptedException e){
			throw new UnexpectedExecutionException(e.getMessage(), e);
		}
		catch(InvalidRefreshTokenException e){
			throw new UnexpectedAccountException(e.getMessage(), e);
		}
	}
	
	/**
	 * A new resource is built for each call because the URI can change between the first attempt
	 * and the redirected retry.
	 */
	private AuthenticationToken loginVirtual(String uri) throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException {
		
		AccountsV2Resource res = new AccountsV2Resource(mContext, uri, mSourceService);		
		return mConfirmSignup ? res.signUpWithVas(mVirtualToken, mSecondEmail, mNewsletter) : res.signInWithVas(mVirtualToken);
    }

}
