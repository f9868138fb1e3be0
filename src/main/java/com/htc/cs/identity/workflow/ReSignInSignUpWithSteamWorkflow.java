/*
 * Signs up with a Steam sign-up token and makes the resulting account the signed-in account,
 * replacing any existing one. It loads the region list from the configured base URI and picks the
 * region for the suggested country code. It calls the sign-up endpoint on that region's server
 * and, if the server names another data center, retries once there. The returned token's server
 * URIs override the config, and the account name is read from the profile. After the account is
 * swapped and a change broadcast is sent, it optionally grants an app access token through
 * GrantAccessTokenWorkflow and returns the "authtoken" string.
 */
package com.htc.cs.identity.workflow;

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
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.property.IdentityProperties;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.cs.identity.restservice.ConfirmRequiredException;
import com.htc.cs.identity.steam.SteamAuthenticatorHelper;
import com.htc.lib1.cs.account.GetRegionsFailedException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.util.UUID;

public class ReSignInSignUpWithSteamWorkflow implements Workflow<String> {

    private Context mContext;
    private String mSignUpToken;
    private String mSecondEmail;
    private boolean mNewsletter; 
    /**
     * An empty client id skips the app token grant in execute.
     */
    private String mAppClientId; 
    private String mAppId;
    private String mAppScope;
    private String mSourceService;
    
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    public ReSignInSignUpWithSteamWorkflow(
            Context context, 
            String signUpToken, String secondEmail, boolean newsletter, 
            String appClientId, String appId, String appScope, 
            String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        this.mContext = context;
        this.mSignUpToken = signUpToken;
        this.mSecondEmail = secondEmail; 
        this.mNewsletter = newsletter;
        this.mAppClientId = appClientId; 
        this.mAppId = appId;
        this.mAppScope = appScope;
        this.mSourceService = sourceService;
    }

    @Override
    public String execute() throws ModelException, UnexpectedException {
        mLogger.info();

        SteamAuthenticatorHelper accntHelper = new SteamAuthenticatorHelper(mContext);
        
        try {
            // The blocking fetch must finish before the country and region lookups below, which
            // read the loaded list.
            RegionsHelper.get(mContext).blockingGetRegions(IdentityConfigModel.get(mContext).getConfig().baseUri);
            String countryCode = RegionsHelper.get(mContext).getSuggestedCountryCode();
            IdentityRegion suggestRegion = RegionsHelper.get(mContext).findRegionByCountryCode(countryCode, true);
            mLogger.debugS("Country code: ", countryCode, ", Suggested region: ", suggestRegion);

            // With no region there is no server to sign up against, so the flow stops here.
            if (suggestRegion == null) {
                throw new GetRegionsFailedException("The default country '"
                        + IdentityProperties.get(mContext).getFallbackCountryCode() + "' is not in the regions list.");
            }

            mLogger.debugS("Server URI from regions table: ", suggestRegion.getServerUri());

            DeviceToken deviceToken;
            try {
                deviceToken = new DeviceToken(signUpSteam(suggestRegion.getServerUri(), suggestRegion.getId()));

            } catch (HtcAccountRestServiceException.WrongDataCenterException ex) {
                String dataCenter = ex.getDataCenterAddress();
                try {
                    deviceToken = new DeviceToken(signUpSteam(dataCenter, suggestRegion.getId()));
                } catch (ConfirmRequiredException ex2) {
                    // The account to confirm is passed on, so the caller learns which account
                    // needs sign-up confirmation.
                    throw new NeedSignupConfirmException(ex2.getConfirmAccount());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e.getMessage(), e);
                }

            } catch (ConfirmRequiredException ex) {
                throw new NeedSignupConfirmException(ex.getConfirmAccount());
            } catch (IllegalArgumentException ex) {
                throw new IOException(ex.getMessage(), ex);
            }

            // Override the service URI.
            IdentityConfigModel model = IdentityConfigModel.get(mContext);
            // Overriding the config's URIs makes later calls that fall back to the configured base
            // URI, including the token grant below, reach the data center that issued the token.
            model.overrideBaseUri(deviceToken.getServerUri());
            model.overrideProfileBaseUri(deviceToken.getProfileServerUri());

            // Get the account name from the profile.
            AccountNameHelper nameHelper = AccountNameHelper.getInstance(mContext);
            String accntName = nameHelper.getAccountName(deviceToken.getProfileServerUri(), deviceToken.getAuthToken(), null, "", mSourceService);

            // Removal, addition and the broadcast share the lock, so other code synchronizing on
            // ACCOUNT_CHANGE_LOCK does not run between removing the old account and adding the new
            // one.
            synchronized (IdentityDefs.ACCOUNT_CHANGE_LOCK) {

                // Remove the old account.
                accntHelper.removeAccount();

                // Add a new account.
                accntHelper.addAccount(
                        accntName, 
                        accntName, 
                        deviceToken.getAuthToken(),
                        deviceToken.getRefreshToken(), 
                        deviceToken.getAccountId(),
                        deviceToken.isEmailVerified(), 
                        countryCode, 
                        suggestRegion.getId(), 
                        deviceToken.getServerUri(),
                        ":setup".equals(ServiceNameUtils.extractSubname(mSourceService)), 
                        deviceToken.getTokenScopes(),
                        deviceToken.getProfileServerUri());

                // Notify signed-in account changed.
                BroadcastUtils.signedInAccountChanged(mContext, mSourceService);
            }
            
            // Generate authtoken if has request
            Bundle signInBundle; 
            // The account is already stored at this point, which GrantAccessTokenWorkflow relies
            // on when it reads the server URI and saves the token.
            if (TextUtils.isEmpty(mAppClientId)) {
                signInBundle = new Bundle();
            } else {
                // Generate service access token.
                GrantAccessTokenWorkflow getTokenWf = new GrantAccessTokenWorkflow(mContext, mAppClientId, mAppId, mAppScope, deviceToken.getAuthToken(), false, mSourceService);
    
                signInBundle = getTokenWf.execute();
            } 
            
            // When the app id is this package's own name, any granted token in the bundle is
            // replaced with the account's device auth token.
            if (!TextUtils.isEmpty(mAppId) && mAppId.equals(mContext.getPackageName())) {
                signInBundle.putString("authtoken", deviceToken.getAuthToken());
            }
            
            // Returns null when no client id was given and the app id is not this package.
            return signInBundle.getString("authtoken");
            
        } catch (HtcAccountRestServiceException ex) {
            throw new UnexpectedHttpException(ex.getMessage(), ex);
        } catch (HttpException ex) {
            throw new UnexpectedHttpException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new UnexpectedIOException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            // ConnectionException is reported here as UnexpectedIOException, while
            // ConnectivityException becomes UnexpectedNetworkException.
            throw new UnexpectedIOException(ex.getMessage(), ex);
        } catch ( ConnectivityException ex) {
            throw new UnexpectedNetworkException(ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            throw new UnexpectedExecutionException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Builds an AccountsV2Resource for the given server and sends the Steam sign-up with the
     * stored token, second email and newsletter choice; execute calls it once and again only for a
     * wrong data center.
     */
    private AuthenticationToken signUpSteam(
            String serverUri, UUID regionId)
                    throws HttpException, IOException, 
                    ConnectionException, ConnectivityException, 
                    InterruptedException {
        AccountsV2Resource res = new AccountsV2Resource(
                this.mContext, serverUri, mSourceService);

        AuthenticationToken authToken = res.signUpWithSteam(
                mSignUpToken, 
                regionId, 
                mSecondEmail, mNewsletter);
        
        return authToken;
    }

}
