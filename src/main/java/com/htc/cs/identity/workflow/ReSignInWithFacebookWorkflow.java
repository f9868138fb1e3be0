/*
 * Signs back in to the account service with Facebook, or signs up when the signup flag is set, and
 * returns an auth token. execute() takes the given credentials or builds them from the current
 * Facebook SDK access token and stored user data. It logs in at the stored server URI and retries
 * once at the data center the server names, then saves the reply's server URIs to
 * IdentityConfigModel and user data. A matching account id only refreshes tokens; otherwise the
 * local account is replaced under IdentityDefs.ACCOUNT_CHANGE_LOCK and a change broadcast is sent.
 * An app token may then be granted through GrantAccessTokenWorkflow, and errors are mapped to the
 * declared exception types.
 */
package com.htc.cs.identity.workflow;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.BroadcastUtils;
import com.htc.cs.identity.DeviceToken;
import com.htc.cs.identity.FacebookCredentials;
import com.htc.cs.identity.IdentityDefs;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.InvalidFacebookTokenException;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.NeedVerifyEmailException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedFacebookException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.facebook.FacebookAuthenticatorHelper;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.cs.identity.restservice.ConfirmRequiredException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.GetRegionsFailedException;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.util.UUID;

public class ReSignInWithFacebookWorkflow implements Workflow<String> {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Context mContext;
    private String mSourceService;
    /**
     * Null means execute() builds credentials from the current Facebook session; once built they
     * stay in this field, so a later execute() on the same instance reuses them.
     */
    private FacebookCredentials mCredentials;
    /**
     * True makes loginFacebook call signUpWithFacebook with the region, second email and
     * newsletter values; false makes it a plain sign-in that ignores those three.
     */
    private boolean mConfirmSignup;
    private String mSecondEmail;
    private boolean mNewsletter;

    /**
     * An empty client id skips the token grant; mAppId is also compared with this package's name
     * to decide whether the device auth token is returned.
     */
    private String mAppClientId;
    private String mAppId;
    private String mAppScopes;

    // for signup
    public ReSignInWithFacebookWorkflow(Context context, FacebookCredentials credentials, String appClientId, String appId, String appScopes, boolean signup, String secondEmail, boolean newsletter, String sourceService)
    {
        // Only the context is validated here; null credentials are allowed and handled in
        // execute().
        if(context == null) {
            throw new IllegalArgumentException("'context' == null.");
        }
        
        mContext = context;
        mSourceService = sourceService;
        mCredentials = credentials;
        mConfirmSignup = signup;
        mSecondEmail = secondEmail;
        mNewsletter = newsletter;

        mAppClientId = appClientId;
        mAppId = appId;
        mAppScopes = appScopes;
    }
    
    // re-sign-in with input credential
    public ReSignInWithFacebookWorkflow(Context context, FacebookCredentials credentials, String appClientId, String appId, String appScopes, String sourceService)
    {
        // Plain re-sign-in: signup off, no second email, newsletter off.
        this(context, credentials, appClientId, appId, appScopes, false, null, false, sourceService);
    }

    // re-sign-in with existent credential
    public ReSignInWithFacebookWorkflow(Context context, String appClientId, String appId, String appScopes, String sourceService)
    {
        // Null credentials make execute() read the current Facebook access token.
        this(context, null, appClientId, appId, appScopes, sourceService);
    }

    /**
     * Returns the KEY_AUTHTOKEN entry of the result bundle. With an empty client id and mAppId
     * different from the package name the bundle stays empty and null is returned; with mAppId
     * equal to the package name the device auth token is returned, replacing any token the grant
     * put there.
     */
    @Override
    public String execute() throws UnexpectedIOException, UnexpectedHttpException,
            UnexpectedNetworkException, InvalidFacebookTokenException,
            UnexpectedFacebookException, UnexpectedExecutionException,
            UnexpectedAccountException, NeedSignupConfirmException, GetRegionsFailedException
    {
        Bundle result = null;

        try {
            FacebookAuthenticatorHelper accntHelper = new FacebookAuthenticatorHelper(mContext);
            UserDataHelper userData = accntHelper.getUserDataHelper();
            // The region is read before login because signup sends it and a replaced account
            // stores it.
            UUID regionId = userData.getRegionId();

            if (mCredentials == null) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();

                if (accessToken == null) {
                    mLogger.warning("Invalidate facebook token due to null session.");
                    throw new InvalidFacebookTokenException();
                }
                
                String facebookToken = accessToken.getToken();
                String facebookUid = userData.getFacebookUid();
                String accountName;

                try {
                    accountName = userData.getSocialAccountName();
                } catch (MissingUserDataException ex) {
                    // fallback to use display name
                    accountName = accntHelper.getName();
                    // Saving the fallback name lets later getSocialAccountName calls find it
                    // instead of falling back again.
                    userData.setSocialAccountName(accountName);
                }

                mLogger.debugS("social account name: ", accountName);
                mLogger.verboseS("uid = ", facebookUid);
                mLogger.debugS("Get token immediately: ", facebookToken);

                // An empty token is rejected the same way as a missing session, after the values
                // have been logged.
                if (TextUtils.isEmpty(facebookToken)) {
                    mLogger.warning("Invalidate facebook token due to null token.");
                    throw new InvalidFacebookTokenException();
                }
                // loginFacebook reads the access token from mCredentials, so it must be set before
                // the login below.
                mCredentials = new FacebookCredentials(accountName, facebookUid, facebookToken);
            }

            DeviceToken deviceToken;

            // The first attempt uses the stored server URI. On WrongDataCenterException the
            // address it names is stored and one more login is made there; no further redirect is
            // followed.
            try {
                deviceToken = new DeviceToken(loginFacebook(userData.getServerUri(), regionId));
            } catch (HtcAccountRestServiceException.WrongDataCenterException ex) {
                String serverUri = ex.getDataCenterAddress();

                accntHelper.getUserDataHelper().setServerUri(serverUri);

                try {
                    deviceToken = new DeviceToken(loginFacebook(serverUri, regionId));
                } catch (ConfirmRequiredException confirmEx) {
                    // Regions for the server that asked for confirmation are loaded first,
                    // blocking; if that load fails, its exception leaves instead of
                    // NeedSignupConfirmException.
                    RegionsHelper.get(mContext).blockingGetRegions(serverUri);
                    throw new NeedSignupConfirmException(confirmEx.getConfirmAccount());
                }
            }
            catch (ConfirmRequiredException ex) {
                RegionsHelper.get(mContext).blockingGetRegions(userData.getServerUri());
                throw new NeedSignupConfirmException(ex.getConfirmAccount());
            }

            IdentityConfigModel config = IdentityConfigModel.get(mContext);
            // The reply's server and profile URIs override both the config model and stored user
            // data, so later requests go to the data center that answered.
            config.overrideBaseUri(deviceToken.getServerUri());
            accntHelper.getUserDataHelper().setServerUri(deviceToken.getServerUri());
            config.overrideProfileBaseUri(deviceToken.getProfileServerUri());
            accntHelper.getUserDataHelper().setProfileServerUri(deviceToken.getProfileServerUri());

            // A missing stored account id is only logged; it stays null, the comparison below
            // fails and the account is replaced.
            UUID originalAccountId = null;
            try {
                originalAccountId = userData.getAccountId();
            } catch (MissingUserDataException ex) {
                mLogger.warning(ex);
            }

            // Same account on the server: only the auth key, scopes and refresh token change, and
            // the local account is kept.
            if (deviceToken.getAccountId().equals(originalAccountId)) {
                accntHelper.updateAuthKey(deviceToken.getAuthToken(),deviceToken.getTokenScopes());
                accntHelper.updateRefreshToken(deviceToken.getRefreshToken());
            } else {
                // The account name is resolved from the profile server using the new auth token,
                // with the Facebook account name passed as well.
                String accountName = AccountNameHelper.getInstance(mContext).getAccountName(
                        deviceToken.getProfileServerUri(),
                        deviceToken.getAuthToken(),
                        null,
                        mCredentials.getFacebookAccountName(), mSourceService
                );

                // Remove and add run under the shared lock, and the broadcast is sent inside it
                // after the new account exists, so other code synchronized on the same lock never
                // observes the account removed but not yet re-added.
                synchronized (IdentityDefs.ACCOUNT_CHANGE_LOCK) {
                    accntHelper.removeAccount();
                    accntHelper.addAccount(accountName, deviceToken.getAuthToken(),
                            deviceToken.getRefreshToken(),
                            deviceToken.getAccountId(),
                            deviceToken.isEmailVerified(),
                            deviceToken.getCountryCode(),
                            regionId, deviceToken.getServerUri(),
                            mCredentials.getFacebookAccountName(), mCredentials.getUid(), false,
                            deviceToken.getTokenScopes(),
                            deviceToken.getProfileServerUri());

                    BroadcastUtils.signedInAccountChanged(mContext, mSourceService);
                }
            }

            if (TextUtils.isEmpty(mAppClientId)) {
                // Without a client id no grant is made and the bundle starts empty.
                result = new Bundle();
            } else {
                result = new GrantAccessTokenWorkflow(mContext, mAppClientId, mAppId, mAppScopes, deviceToken.getAuthToken(), false, mSourceService).execute();
            }
            if (!TextUtils.isEmpty(mAppId) && mAppId.equals(mContext.getPackageName())) {
                result.putString(AccountManager.KEY_AUTHTOKEN, deviceToken.getAuthToken());
            }
        } catch (MissingUserDataException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (HtcAccountRestServiceException ex) {
            if (ex.getErrorCode() == HtcAccountServiceErrorCode.InvalidFacebookToken ||
                ex.getErrorCode() == HtcAccountServiceErrorCode.InvalidSocialToken) {
                throw new InvalidFacebookTokenException(ex);
            } else {
                throw new UnexpectedHttpException(ex.getMessage(), ex);
            }
        } catch (NeedVerifyEmailException ex) {
            throw new UnexpectedHttpException(ex.getMessage(), ex);
        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.getMessage(), e);
        } catch (IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        } catch (HtcAccountNotExistsException e) {
            throw new UnexpectedAccountException(e.getMessage(), e);
        } catch (InvalidRefreshTokenException e) {
            throw new UnexpectedAccountException(e.getMessage(), e);
        }

        return result.getString(AccountManager.KEY_AUTHTOKEN);
    }
    
    /**
     * Builds a resource bound to the given server URI on each call and sends mCredentials' access
     * token, which execute() makes non-null before calling this.
     */
    private AuthenticationToken loginFacebook(String serverUri, UUID regionId) throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException { 
        AccountsV2Resource res = new AccountsV2Resource(mContext, serverUri, mSourceService);

        return mConfirmSignup
                ? res.signUpWithFacebook(mCredentials.getAccessToken(), regionId, mSecondEmail, mNewsletter)
                : res.signInWithFacebook(mCredentials.getAccessToken());
    }
}
