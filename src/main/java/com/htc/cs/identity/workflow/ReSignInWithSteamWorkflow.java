/*
 * Installs an access and refresh token pair obtained elsewhere as the device account's tokens for
 * a given account ID, without calling a sign-in endpoint. execute reads the region, server URI,
 * country code and profile URI from stored user data, resolving the profile URI through
 * RegionsHelper when it is missing. It then wraps these values in an AuthenticationToken and a
 * DeviceToken and overrides the config model's base URIs. Finally it updates the tokens in place
 * or replaces the account under ACCOUNT_CHANGE_LOCK, and optionally runs GrantAccessTokenWorkflow
 * to build the returned token.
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
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedVerifyEmailException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.steam.SteamAuthenticatorHelper;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.GetRegionsFailedException;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.util.UUID;

/**
 * <code>ReSignInWithSteamWorkflow</code> stores a Steam accessToken as the signed-in account's token. It
 * does not actually re-execute a sign-in.
 */

public class ReSignInWithSteamWorkflow implements Workflow<String> {

    private Context mContext;
    
    private String mAccessToken;
    private String mRefreshToken;
    private UUID mAccountId;
    
    private String mAppClientId;
    private String mAppId;
    private String mAppScope;
    private String mSourceService;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    public ReSignInWithSteamWorkflow(Context context, String accessToken, String refreshToken, UUID accountId, String appClientId, String appId, String appScope, String sourceService) {
        
        // validate the args
        if (context == null) {
            // Only context and accessToken are checked. refreshToken and accountId go unchecked
            // into the AuthenticationToken, and an IllegalArgumentException raised while building
            // the DeviceToken comes back as UnexpectedIOException.
            throw new IllegalArgumentException("'context' is null.");
        }
        else if (TextUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("'accessToken' is null or empty.");
        }
        
        // initialization
        mContext = context;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mSourceService = sourceService;
        mAccountId = accountId;
        
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScope = appScope;
        
    }

    @Override
    public String execute() throws UnexpectedIOException, UnexpectedHttpException, UnexpectedNetworkException, UnexpectedAccountException, GetRegionsFailedException, UnexpectedExecutionException {

        // The helper is created outside the try, so anything its constructor throws is not
        // converted by the catch blocks below.
        SteamAuthenticatorHelper accntHelper = new SteamAuthenticatorHelper(mContext);
        
        try {
            
            UserDataHelper helper = accntHelper.getUserDataHelper();
            // These reads require stored user data. Any MissingUserDataException here ends in the
            // unchecked RuntimeException thrown below.
            UUID regionId = helper.getRegionId();
            String serverUri = helper.getServerUri();
            String countryCode = helper.getCountryCode();

            String profileServerUri = helper.getProfileServerUri();
            
            // look up the profile server URI from the region when it is missing
            if( TextUtils.isEmpty(profileServerUri) ){
                RegionsHelper regionsHelper = RegionsHelper.get(mContext);
                // This call blocks the current thread on a network fetch, and
                // GetRegionsFailedException passes straight out of execute.
                regionsHelper.blockingGetRegions(IdentityConfigModel.get(mContext).getConfig().baseUri);
                
                profileServerUri = regionsHelper.findRegionById(regionId).getProfileServerUri();
            }
            
            DeviceToken dt = null;
            try {
                
                // construct the AuthenticationToken and DeviceToken in order to use the device token logic
                AuthenticationToken.AccountDetail accnt = new AuthenticationToken.AccountDetail();
                accnt.accountId = mAccountId;
                accnt.countryCode = countryCode;
                
                AuthenticationToken token = new AuthenticationToken();
                token.accessToken = mAccessToken;
                token.refreshToken = mRefreshToken;
                token.account = accnt;
                // The scopes are always set to the fixed identity scope list, whatever the access
                // token was actually issued for.
                token.scopes = IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST;
                token.serviceUri = serverUri;
                token.profileServiceUri = profileServerUri;   
                
                dt = new DeviceToken(token);
                
            }
            catch (IllegalArgumentException ex) {
                // Wrapping as IOException sends bad token data through the IOException handler,
                // which reports it as UnexpectedIOException.
                throw new IOException(ex.getMessage(), ex);
            }

            // set the new base URI in IdentityConfigModel
            IdentityConfigModel cfgModel = IdentityConfigModel.get(mContext);
            // The base URIs are overridden before the account comparison, so both branches below
            // persist them. They stay overridden even if a later step throws.
            cfgModel.overrideBaseUri(dt.getServerUri());
            accntHelper.getUserDataHelper().setServerUri(dt.getServerUri());
            
            cfgModel.overrideProfileBaseUri(dt.getProfileServerUri());
            accntHelper.getUserDataHelper().setProfileServerUri(dt.getProfileServerUri());

            // check if we are updating an existing account
            // or replacing it completely
            UUID oldAccntId = null;
            try {
                // If no ID is stored, oldAccntId stays null. Under the usual equals contract the
                // comparison below is then false, so execute takes the replace branch.
                oldAccntId = helper.getAccountId();
            }
            catch (MissingUserDataException ex) {
                mLogger.warning(ex);
            }
            
            // if the old and new accountIds match
            // just update the token fields without
            // modifying anything else
            if (dt.getAccountId().equals(oldAccntId)) {
          
                // In this branch only the tokens change. The region, name and other user data stay
                // as they were.
                accntHelper.updateAuthKey(dt.getAuthToken(), dt.getTokenScopes());
                accntHelper.updateRefreshToken(dt.getRefreshToken());
                
            }
            else {
                
                // re-lookup account name
                String name = AccountNameHelper.getInstance(mContext).getAccountName(dt.getProfileServerUri(), dt.getAuthToken(), null, "", mSourceService);
                
                // multi-threaded access to AbstractAccountAuthenticator must be synchronized
                synchronized (IdentityDefs.ACCOUNT_CHANGE_LOCK) {
            
                    // The name is passed in two argument positions. The region ID and country code
                    // come from stored user data, and the boolean argument is true only when the
                    // sub-name extracted from mSourceService equals ":setup".
                    accntHelper.removeAccount();
                    accntHelper.addAccount(name, name, dt.getAuthToken(), dt.getRefreshToken(), dt.getAccountId(), dt.isEmailVerified(), countryCode, regionId, 
                                           dt.getServerUri(), ":setup".equals(ServiceNameUtils.extractSubname(mSourceService)), dt.getTokenScopes(), dt.getProfileServerUri());
                    
                    // notify application an account has changed
                    BroadcastUtils.signedInAccountChanged(mContext, mSourceService);
            
                }
                
            }
            
            Bundle result;
            if (TextUtils.isEmpty(mAppClientId)) {
                result = new Bundle();
            } else {
                // The grant uses the installed auth token, so it runs only after the account
                // update above.
                result = new GrantAccessTokenWorkflow(mContext, mAppClientId, mAppId, mAppScope, dt.getAuthToken(), false, mSourceService).execute();
            }
            
            // When the requesting app is this package itself, the device auth token replaces any
            // token the grant returned.
            if(!TextUtils.isEmpty(mAppId) && mAppId.equals(mContext.getPackageName())) {
                result.putString(AccountManager.KEY_AUTHTOKEN, dt.getAuthToken());
            }
            
            // The result can be null. With no client ID the Bundle is empty, and unless mAppId is
            // this package's name, getString returns null.
            return result.getString(AccountManager.KEY_AUTHTOKEN);
        }
        catch (MissingUserDataException ex) {
            
            // Missing stored data is not one of the declared exceptions, so it escapes as an
            // unchecked RuntimeException.
            throw new RuntimeException(ex.getMessage(), ex);
            
        }
        catch (NeedVerifyEmailException ex) {
            
            // A need-verify-email condition is reported to callers as an HTTP failure.
            throw new UnexpectedHttpException(ex.getMessage(), ex);
            
        }
        catch (InvalidRefreshTokenException ex) {
            
            // A refresh-token failure is reported as an account error, the same as a missing
            // account below.
            throw new UnexpectedAccountException(ex.getMessage(), ex);
            
        }
        catch (HtcAccountNotExistsException ex) {
            
            throw new UnexpectedAccountException(ex.getMessage(), ex);
            
        }
        catch (IOException ex) {
            
            throw new UnexpectedIOException(ex.getMessage(), ex);
            
        }
        
    }
    
}
