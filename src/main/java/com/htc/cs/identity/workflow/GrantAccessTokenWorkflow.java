/*
 * Requests an access token for an app from the identity server and returns it in a Bundle under
 * "authtoken". execute hashes the app's signature and resolves the server URI: the constructor
 * value first, then the stored account's URI, then the configured base URI. It then calls
 * authorize. If the grant fails with an invalid auth key, it refreshes the key through
 * RefreshAuthKeyWorkflow and calls authorize a second time. authorize saves the token on the
 * account unless the workflow is for a one-time account. authorizeServiceOrIgnore runs the same
 * flow but returns an empty Bundle instead of throwing.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedVerifyEmailException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restservice.AuthorizationResource;
import com.htc.cs.identity.restservice.IdentityJsonClasses;
import com.htc.cs.identity.signature.SignatureHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.OAuth2RestServiceException;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class GrantAccessTokenWorkflow implements Workflow<Bundle> {

    private Context mContext;
    private String mClientId;
    private String mAppId;
    private String mSignature;
    /**
     * Starts as the constructor value and is replaced by a refreshed key in execute, so a later
     * execute on the same instance uses the refreshed key.
     */
    private String mAuthKey;
    private String mScopes;
    private boolean mOneTimeAccount;
    /**
     * May be null or empty on construction; execute fills it in, and authorize reads whatever
     * value is set at that point.
     */
    private String mServerUri;
    private String mSourceService;
    
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Context, client id, app id, auth key and source service must be non-empty, or
     * IllegalArgumentException is thrown; scopes and server URI are not checked.
     */
    public GrantAccessTokenWorkflow(
            Context context, 
            String clientId, String appId, String scopes, String authKey,
            boolean oneTimeAccount, 
            String serverUri, String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException("'clientId' is null or empty.");
        }
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("'appId' is null or empty.");
        }
        if (TextUtils.isEmpty(authKey)) {
            throw new IllegalArgumentException("'authKey' is null or empty.");
        }
        if (TextUtils.isEmpty(sourceService)) {
            throw new IllegalArgumentException("'sourceService' is null or empty.");
        }
        
        this.mContext = context;
        this.mClientId = clientId;
        this.mAppId = appId;
        this.mScopes = scopes;
        this.mAuthKey = authKey;
        this.mOneTimeAccount = oneTimeAccount;
        this.mServerUri = serverUri;
        this.mSourceService = sourceService;
    }
    
    public GrantAccessTokenWorkflow(
            Context context, 
            String clientId, String appId, String scopes, String authKey) {
        // Chains to the seven-argument constructor with oneTimeAccount false and the app id reused
        // as the source service, which leaves the server URI null.
        this(
                context, 
                clientId, appId, scopes, authKey, 
                false, 
                appId);
    }
    
    public GrantAccessTokenWorkflow(
            Context context, 
            String clientId, String appId, String scopes, String authKey, 
            boolean oneTimeAccount, 
            String sourceService) {
        // Passing a null server URI makes execute look it up from the account or the config.
        this(
                context, 
                clientId, appId, scopes, authKey, 
                oneTimeAccount, 
                null, 
                sourceService);
    }

    @Override
    public Bundle execute() throws 
            UnexpectedHttpException, UnexpectedIOException, 
            UnexpectedNetworkException, UnexpectedExecutionException, 
            InvalidRefreshTokenException, NeedVerifyEmailException {
        mLogger.verbose();
        
        try {
            HtcAuthenticatorHelper accntHelper = new HtcAuthenticatorHelper(mContext);

            SignatureHelper sigHelper = new SignatureHelper(mContext, mAppId);
            // Computed on every execute before any network call, because authorize sends it with
            // the grant request.
            mSignature = sigHelper.getHexSha1HashString();

            // Both fallbacks below use the configured base URI, whether no account exists or the
            // account lacks the server URI entry.
            if (TextUtils.isEmpty(mServerUri)) {
                try {
                    mServerUri = accntHelper.getUserDataHelper().getServerUri();
                } catch (HtcAccountNotExistsException ex) {
                    mLogger.warning("No account exist in AccountManager");
                    mServerUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
                } catch (MissingUserDataException ex) {
                    mLogger.warning(ex);
                    mServerUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
                }
            }
            
            try {
                return authorize(accntHelper);
                
            } catch (OAuth2RestServiceException.OAuth2InvalidAuthKeyException ex) {
                // Refreshes the key and grants once more. Any exception from the refresh or the
                // second grant is mapped by the outer handlers.
                String refreshToken = accntHelper.getRefreshToken();
                RefreshAuthKeyWorkflow refreshAuthKeyWf = new RefreshAuthKeyWorkflow(mContext, refreshToken, this.mSourceService);
                // Stores the new key on the instance, so the retry below builds its
                // AuthorizationResource with it.
                mAuthKey = refreshAuthKeyWf.execute();

                return authorize(accntHelper);
            }
            
        } catch (OAuth2RestServiceException.OAuth2UnverifiedUserException ex) {
            throw new NeedVerifyEmailException(ex);
        } catch (HttpException ex) {
            throw new UnexpectedHttpException(ex.toString(), ex);
        } catch (IOException ex) {
            throw new UnexpectedIOException(ex.getMessage(), ex);
        } catch (ConnectionException ex) {
            throw new UnexpectedNetworkException(ex.getMessage(), ex);
        } catch (ConnectivityException ex) {
            throw new UnexpectedNetworkException(ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            throw new UnexpectedExecutionException(ex.getMessage(), ex);
        } catch (HtcAccountNotExistsException ex) {
            throw new UnexpectedExecutionException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Uses the current mServerUri, mAuthKey and mSignature, so it must run after execute has set
     * the signature and resolved the server URI.
     */
    private Bundle authorize(HtcAuthenticatorHelper accntHelper) 
            throws HttpException, IOException, 
            ConnectionException, ConnectivityException, 
            InterruptedException, HtcAccountNotExistsException {
        AuthorizationResource res = new AuthorizationResource(
                this.mContext, 
                this.mServerUri, 
                this.mAuthKey, 
                this.mSourceService);

        IdentityJsonClasses.WAccessToken token = res.grantAccessToken(
                this.mClientId, this.mAppId, mSignature, this.mScopes);

        if (!mOneTimeAccount) {
            // Store access token in AccountManager.
            String tokenType = mAppId + ":" + mScopes;
            accntHelper.setAuthToken(tokenType, token.access_token);
        }
        
        Bundle result = new Bundle();
        result.putString("authtoken", token.access_token);
        return result;
    }
    
    /**
     * Static logger, because authorizeServiceOrIgnore runs without an instance.
     */
    private static HtcLogger sLogger = new IdentityLoggerFactory(GrantAccessTokenWorkflow.class).create();
    
    /**
     * Catches every Exception, including the constructor's IllegalArgumentException. On failure
     * the caller gets an empty Bundle, whose getString("authtoken") returns null.
     */
    public static Bundle authorizeServiceOrIgnore(
            Context context, 
            String clientId, String appId, String scopes, String authKey, 
            boolean oneTimeAccount, 
            String serverUri, String sourceService) {
        
        sLogger.verbose();
        
        Bundle result;
        try {
            GrantAccessTokenWorkflow wf = new GrantAccessTokenWorkflow(
                    context, 
                    clientId, appId, scopes, authKey, 
                    oneTimeAccount, 
                    serverUri, sourceService);
            result = wf.execute();
        } catch (Exception ex) {
            sLogger.warningS("authorizing failed for package: ", appId);
            sLogger.warning("authorizing failed: ", ex);
            result = new Bundle();
        }
        
        return result;
    }

}
