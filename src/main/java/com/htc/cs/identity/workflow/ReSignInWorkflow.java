/*
 * Signs in again with an email address and hashed password, then brings the device's account up to
 * date. One constructor reads the name and password from the existing account, and the other takes
 * them as arguments. execute resolves the server URI, then login builds a time-based auth ticket
 * from the hashed password and signs in by email. If the returned account id matches the stored
 * one, the tokens and user data are refreshed in place. Otherwise the account is replaced under
 * the shared lock, a broadcast is sent, and an unverified-email notification may be raised. An
 * access token may then be granted, and the auth token is returned, with library errors mapped to
 * this workflow's exceptions.
 */
package com.htc.cs.identity.workflow;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.BroadcastUtils;
import com.htc.cs.identity.DeviceToken;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityDefs;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.AccountSuspendedException;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedVerifyEmailException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.notification.IntentNotificationHelper;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.cs.identity.restservice.AuthTicketUtils;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class ReSignInWorkflow implements Workflow<String> {
	
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	private Context mContext;
    private String mEmailAddress;
    private String mHashedPassword;
    private HtcAuthenticatorHelper mAccntHelper;
    private String mAppClientId, mAppId, mAppScopes;
    private String mSourceService;

    
    /**
     * Takes the credentials from the account already on the device, reading the password through
     * getPasswordAndClear. If no account exists, this fails with IllegalStateException. The
     * password read here may be empty, which execute rejects.
     */
    public ReSignInWorkflow(Context context, String sourceService, String appClientId, String appId, String appScopes) {
        if(context == null){
        	throw new IllegalArgumentException("'context' is null.");
        }
        
        mContext = context;
        mAccntHelper = new HtcAuthenticatorHelper(context);
        try {
			mEmailAddress = mAccntHelper.getName();
			mHashedPassword = mAccntHelper.getPasswordAndClear();
		} 
        catch (HtcAccountNotExistsException e) {
        	throw new IllegalStateException(e.getMessage(), e);
		}
        
        mSourceService = sourceService;
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScopes = appScopes;
    }
    
    /**
     * Performs signin with the given credentials.
     * 
     * @param context
     * @param emailAddress the account's login ID.
     * @param wpHashedPassword the already hashed password
     * @param appClientId the client ID of the app which invokes sign-in
     * @param appId the app ID of the app which invokes sign-in
     */
    public ReSignInWorkflow(Context context, String sourceService, String wpHashedPassword, String emailAddress, String appClientId, String appId, String appScopes) {
        if(context == null){
        	throw new IllegalArgumentException("'context' is null.");
        }
        if(TextUtils.isEmpty(wpHashedPassword)){
        	throw new IllegalArgumentException("'hashedpassword' is null or empty.");
        }
        if(TextUtils.isEmpty(emailAddress)){
        	throw new IllegalArgumentException("'emailAddress' is null or empty.");
        }
        
        mContext = context;
        mAccntHelper = new HtcAuthenticatorHelper(context);
        mEmailAddress = emailAddress;
        mHashedPassword = wpHashedPassword;
        mSourceService = sourceService;
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScopes = appScopes;
    }

	/**
	 * Returns either the address passed in or the name read from the existing account, depending
	 * on the constructor used.
	 */
	public String getEmailAddress() {
		return mEmailAddress;
	}
    
    @Override
    public String execute() throws UnexpectedHttpException, 
			UnexpectedIOException,
			UnexpectedNetworkException, 
			AccountSuspendedException, 
			InvalidCredentialsException, 
			UnexpectedAccountException, 
			UnexpectedExecutionException, 
			NeedVerifyEmailException{
    	
    	mLogger.verbose();
    	
    	// Rejects an empty password before any network call, for example when the first
    	// constructor found no stored password.
    	if(TextUtils.isEmpty(mHashedPassword)){
    		throw new InvalidCredentialsException();
    	}
    	
		try{

			UserDataHelper userData = mAccntHelper.getUserDataHelper();
			String serverUri = null;
			
			try{
				// The stored URI is used first, and the config's base URI is the fallback when
				// user data has none.
				serverUri = userData.getServerUri();
			} 
			catch (MissingUserDataException e) {
				mLogger.warning(e);
				serverUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
			}
			
        	// A single sign-in attempt is made here; any REST error goes straight to the error
        	// mapping below.
        	DeviceToken token = new DeviceToken(login(mEmailAddress, mHashedPassword, serverUri));
        	UUID originalAccountId = null;
            try{
                originalAccountId = userData.getAccountId();
            }
            catch(MissingUserDataException e){
                mLogger.warning(e);
            }
			
			// Update account properties.
			
        	String refreshToken = token.getRefreshToken();
            String authToken = token.getAuthToken();
            // serverUri is reassigned to the issuing server's URI, so the value stored below is
            // the one from the token and not the one used for the request.
            serverUri = token.getServerUri();
            String profileServerUri = token.getProfileServerUri();
            Set<String> tokenScopes = token.getTokenScopes();

            // Same account: the tokens, email-verification flag, both server URIs and country code
            // are refreshed on the existing entry without removing it.
            if(token.getAccountId().equals(originalAccountId)) {
                mAccntHelper.updateRefreshToken(refreshToken);
                mAccntHelper.updateAuthKey(authToken, tokenScopes);
                userData.setEmailVerificationStatus(token.isEmailVerified());
                userData.setServerUri(serverUri);
                userData.setProfileServerUri(profileServerUri);
                userData.setCountryCode(token.getCountryCode());
            }
            else{
                // The email address is passed both as the email and as the fallback name when the
                // account name is resolved.
                String accountName = AccountNameHelper.getInstance(mContext)
                        .getAccountName(profileServerUri, token.getAuthToken(), mEmailAddress, mEmailAddress, mSourceService);
                // Removal and re-add are done under the shared account-change lock, and the
                // broadcast is sent while the lock is still held.
                synchronized (IdentityDefs.ACCOUNT_CHANGE_LOCK) {
                    mAccntHelper.removeAccount();
                    mAccntHelper.addAccount(
                            accountName, authToken, refreshToken,
                            token.getAccountId(), token.isEmailVerified(), token.getCountryCode(), serverUri,
                            mEmailAddress, false, tokenScopes, profileServerUri);

                    // send broadcast
                    BroadcastUtils.signedInAccountChanged(mContext, mSourceService);
                }

                // raise notification if email is not verified
                if (!token.isEmailVerified()) {
                    // The unverified-email notification is raised only when the account was
                    // replaced, not when an existing account's tokens are refreshed.
                    raiseEmailUnverified();
                }
            }
			
			// Now check if an oAuth token is requested as well.
			Bundle rtnBundle;
			// No client id means no grant, and the result is null unless the own-package check
			// below sets it.
			if(TextUtils.isEmpty(mAppClientId)){
				rtnBundle = new Bundle();
			}
			else{
				rtnBundle = new GrantAccessTokenWorkflow(mContext, mAppClientId, mAppId, mAppScopes, token.getAuthToken(), false, mSourceService).execute();
			}
			// If the caller is this package, the device auth token replaces any granted token in
			// the bundle.
			if(!TextUtils.isEmpty(mAppId) && mAppId.equals(mContext.getPackageName())){
				rtnBundle.putString(AccountManager.KEY_AUTHTOKEN, token.getAuthToken());
			}
			
			return rtnBundle.getString(AccountManager.KEY_AUTHTOKEN);
    	}
		catch(HtcAccountRestServiceException e){
			// InvalidCredentials and AccountSuspended become dedicated exceptions; any other
			// server code becomes UnexpectedHttpException built from toString().
			if(e.getErrorCode() == HtcAccountServiceErrorCode.InvalidCredentials){
				throw new InvalidCredentialsException(e);
			}
			else if(e.getErrorCode() == HtcAccountServiceErrorCode.AccountSuspended){
				throw new AccountSuspendedException(e);
			}
			else{
                throw new UnexpectedHttpException(e.toString(), e);
			}
		}
		catch(HttpException e){
			throw new UnexpectedHttpException(e.toString(), e);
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
		catch(InterruptedException e){
			throw new UnexpectedExecutionException(e.getMessage(), e);
		}
		catch(HtcAccountNotExistsException e){
			throw new UnexpectedAccountException(e.getMessage(), e);
		}
		catch(InvalidRefreshTokenException e){
			// Here a rejected refresh token is reported as invalid credentials, so callers can
			// prompt for the password again.
			throw new InvalidCredentialsException(e);
		}
    }
	
	private AuthenticationToken login(String emailAddress, String wpHashedPassword, String uri) throws InterruptedException, ConnectivityException, ConnectionException, IOException, HttpException {
		
    	long time = System.currentTimeMillis();
        // The ticket is derived from the hashed password and the current time in milliseconds, so
        // each call produces a new ticket, and the ticket is what signInWithEmail receives.
        String authTicket = AuthTicketUtils.getAuthTicket(wpHashedPassword, time);
        
		AccountsV2Resource res = new AccountsV2Resource(mContext, uri, mSourceService);
		return res.signInWithEmail(emailAddress, authTicket);
    }
    
    private void raiseEmailUnverified() {
        // Builds the notification helper with this package's status-bar icon before raising the
        // unverified-email notification.
        IntentNotificationHelper notificationHelper = new IntentNotificationHelper(mContext,
                R.drawable.stat_notify_htc_direct);
        notificationHelper.raiseEmailUnverifiedNotification(false);
    }
}
