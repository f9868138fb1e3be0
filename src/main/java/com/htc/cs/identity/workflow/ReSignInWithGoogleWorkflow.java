/*
 * Signs back in to the account service with a Google account, or signs up when the signup flag is
 * set, and returns an auth token. execute() asks GoogleAuthenticatorHelper for a fresh Google
 * token, logs in at the stored server URI, retries once at the data center the server names, and
 * then stores the returned server URIs. A matching account id refreshes tokens; otherwise the
 * local account is replaced under IdentityDefs.ACCOUNT_CHANGE_LOCK and a change broadcast is sent.
 * If the service rejects the Google token, execute() invalidates it and calls itself once, with
 * mGoogleTokenRenewed keeping it to a single retry.
 */
package com.htc.cs.identity.workflow;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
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
import com.htc.cs.identity.exception.ReSignInRequiredException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedGoogleException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.googleplus.GoogleAuthenticatorHelper;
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

public class ReSignInWithGoogleWorkflow implements Workflow<String> {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Context mContext;
    private String mGoogleAccountName;
    private String mGoogleUid;
    /**
     * Set at the start of every execute() and read by loginGoogle; the same value is passed to
     * invalidateGoogleToken when the service rejects it.
     */
    private String mGoogleToken;
    /**
     * True only while the retry run is in progress, so a second rejection there is thrown instead
     * of retried; the finally block resets it for later calls.
     */
    private boolean mGoogleTokenRenewed;

    /**
     * True selects signUpWithGoogle with region, second email and newsletter; false selects a
     * plain sign-in.
     */
    private boolean mConfirmSignup;
    private String mSecondEmail;
    private boolean mNewsletter;

    /**
     * An empty client id skips the token grant; mAppId equal to the package name makes the device
     * auth token the result.
     */
    private String mAppClientId;
    private String mAppId;
    private String mAppScopes;
    private String mSourceService;

    public ReSignInWithGoogleWorkflow(Context context,
            String googleAccountName, String googleUid,
            String appClientId, String appId, String appScopes, boolean signup, String secondEmail, boolean newsletter,
            String sourceService) {
        if(context == null) {
            throw new IllegalArgumentException("'context' == null.");
        }

        // Account name and uid must be non-empty: the name is needed to fetch the Google token,
        // and both are stored if the account is replaced.
        if ( TextUtils.isEmpty(googleAccountName) ) {
            throw new IllegalArgumentException("'googleAccountName' is empty or null");
        }
        
        if ( TextUtils.isEmpty(googleUid) ) {
            throw new IllegalArgumentException("'googleUid' is empty or null");
        }
        
        mContext = context;
        mGoogleAccountName = googleAccountName;
        mGoogleUid = googleUid;
        
        mConfirmSignup = signup;
        mSecondEmail = secondEmail;
        mNewsletter = newsletter;

        mAppClientId = appClientId;
        mAppId = appId;
        mAppScopes = appScopes;
        mSourceService = sourceService;
    }

    public ReSignInWithGoogleWorkflow(Context context,
            String googleAccountName, String googleUid,
            String appClientId, String appId, String appScopes, String sourceService) {
    
        // Plain re-sign-in: signup off, no second email, newsletter off.
        this(context, googleAccountName, googleUid, appClientId, appId, appScopes, false, null, false, sourceService);
    }

    /**
     * Returns the KEY_AUTHTOKEN entry of the result bundle: null when the client id is empty and
     * mAppId differs from the package name, the device auth token when mAppId is the package name,
     * otherwise whatever the grant workflow stored under that key.
     */
    @Override
    public  String execute()
            throws UnexpectedIOException, UnexpectedHttpException, UnexpectedNetworkException,
            UnexpectedGoogleException, ReSignInRequiredException, UnexpectedAccountException,
            UnexpectedExecutionException, NeedSignupConfirmException, GetRegionsFailedException
    {    
        mLogger.verbose();
        Bundle result = null;
        
        GoogleAuthenticatorHelper accntHelper = new GoogleAuthenticatorHelper(mContext);

        try {
            try {
                // A token is fetched on every run, so the retry after invalidation asks the helper
                // again.
                mGoogleToken = accntHelper.getGoogleAuthToken(mGoogleAccountName);

                // An empty token is treated as a Google failure, not as a rejected login.
                if (TextUtils.isEmpty(mGoogleToken)) {
                    throw new UnexpectedGoogleException("'getGoogleAuthToken()' returns null or empty string.");
                }
            } catch (UserRecoverableAuthException e) {
                // UserRecoverableAuthException is a GoogleAuthException subtype and must stay
                // caught first; its intent travels in ReSignInRequiredException for the caller to
                // start.
                throw new ReSignInRequiredException(e.getIntent(), e);
            } catch (GoogleAuthException e) {
                throw new UnexpectedGoogleException(e.getMessage(), e);
            }

            UserDataHelper userData = accntHelper.getUserDataHelper();
            // The region is read before login because signup sends it and a replaced account
            // stores it.
            UUID regionId = userData.getRegionId();
            DeviceToken deviceToken;

            try {
                // The first attempt is made at the stored server URI; on WrongDataCenterException
                // the named address is stored and used for exactly one more login.
                deviceToken = new DeviceToken(loginGoogle(userData.getServerUri(), regionId));
            } catch (HtcAccountRestServiceException.WrongDataCenterException ex) {
                String serverUri = ex.getDataCenterAddress();
                accntHelper.getUserDataHelper().setServerUri(serverUri);

                try {
                    deviceToken = new DeviceToken(loginGoogle(serverUri, regionId));
                } catch (ConfirmRequiredException confirmEx) {
                    // Regions for that server are loaded, blocking, before
                    // NeedSignupConfirmException is thrown; a failure there leaves instead of the
                    // confirm exception.
                    RegionsHelper.get(mContext).blockingGetRegions(serverUri);
                    throw new NeedSignupConfirmException(confirmEx.getConfirmAccount());
                }
            } catch (ConfirmRequiredException ex) {
                RegionsHelper.get(mContext).blockingGetRegions(userData.getServerUri());
                throw new NeedSignupConfirmException(ex.getConfirmAccount());
            }

            IdentityConfigModel config = IdentityConfigModel.get(mContext);
            // Both the config model and user data take the server and profile URIs from the reply,
            // so later requests go where the login succeeded.
            config.overrideBaseUri(deviceToken.getServerUri());
            accntHelper.getUserDataHelper().setServerUri(deviceToken.getServerUri());
            config.overrideProfileBaseUri(deviceToken.getProfileServerUri());
            accntHelper.getUserDataHelper().setProfileServerUri(deviceToken.getProfileServerUri());

            // A missing stored account id stays null, which makes the comparison below fail and
            // the account be replaced.
            UUID originalAccountId = null;
            try {
                originalAccountId = userData.getAccountId();
            } catch (MissingUserDataException ex) {
                mLogger.warning(ex);
            }

            if ( deviceToken.getAccountId().equals(originalAccountId) ) {
                // Same account: only the refresh token, auth key and scopes are updated.
                accntHelper.updateRefreshToken(deviceToken.getRefreshToken());
                accntHelper.updateAuthKey(deviceToken.getAuthToken(), deviceToken.getTokenScopes());
            } else {
                // The Google account name fills both name arguments of the lookup, which uses the
                // new auth token against the profile server.
                String accountName = AccountNameHelper.getInstance(mContext).getAccountName(
                        deviceToken.getProfileServerUri(),
                        deviceToken.getAuthToken(),
                        mGoogleAccountName,
                        mGoogleAccountName, mSourceService
                );

                // Removal, re-add and broadcast happen under the shared lock, so code synchronized
                // on it never sees the account missing.
                synchronized (IdentityDefs.ACCOUNT_CHANGE_LOCK) {
                    accntHelper.removeAccount();
                    accntHelper.addAccount(accountName, mGoogleAccountName, mGoogleUid, deviceToken.getAuthToken(),
                            deviceToken.getRefreshToken(),
                            deviceToken.getAccountId(),
                            deviceToken.isEmailVerified(),
                            deviceToken.getCountryCode(),
                            regionId, deviceToken.getServerUri(), false,
                            deviceToken.getTokenScopes(),
                            deviceToken.getProfileServerUri());
                    BroadcastUtils.signedInAccountChanged(mContext, mSourceService);
                }
            }

            if (TextUtils.isEmpty(mAppClientId)) {
                result = new Bundle();
            } else {
                result = new GrantAccessTokenWorkflow(mContext, mAppClientId, mAppId, mAppScopes, deviceToken.getAuthToken(), false, mSourceService).execute();
            }

            if (!TextUtils.isEmpty(mAppId) && mAppId.equals(mContext.getPackageName())) {
                result.putString(AccountManager.KEY_AUTHTOKEN, deviceToken.getAuthToken());
            }
        } catch (MissingUserDataException e) {
            // Missing user data turns into an unchecked RuntimeException.
            throw new RuntimeException(e.getMessage(), e);
        } catch ( HtcAccountRestServiceException ex ) {
            // A rejected Google or social token is invalidated, then the whole workflow reruns once so
            // a new token is requested. Every step, including server login, repeats.
            if ( !mGoogleTokenRenewed && ( ex.getErrorCode() == HtcAccountServiceErrorCode.InvalidGoogleToken ||
                    ex.getErrorCode() == HtcAccountServiceErrorCode.InvalidSocialToken ) ) {
                mLogger.info("Google access token seems expired. Try to renew it.");
                accntHelper.invalidateGoogleToken(mGoogleToken);
                mGoogleTokenRenewed = true;
                try {
                    // Example: the first run gets InvalidGoogleToken, so the token is invalidated,
                    // the flag is set and execute() reruns; if that run is refused with
                    // InvalidSocialToken, the flag is still true, so UnexpectedHttpException is
                    // thrown and the finally block resets the flag on the way out.
                    return execute();
                } finally {
                    mGoogleTokenRenewed = false;
                }
            } else {
                // Any other service error, or a rejection during the retry, becomes
                // UnexpectedHttpException.
                throw new UnexpectedHttpException(ex.getMessage(), ex);
            }
        } catch ( NeedVerifyEmailException ex ) {
            throw new UnexpectedHttpException(ex.getMessage(), ex);
        } catch ( HttpException ex ) {
            throw new UnexpectedHttpException(ex.getMessage(), ex);
        } catch ( IOException ex ) {
            throw new UnexpectedIOException(ex.getMessage(), ex);
        } catch ( ConnectionException ex ) {
            throw new UnexpectedNetworkException(ex.getMessage(), ex);
        } catch ( ConnectivityException ex ) {
            throw new UnexpectedNetworkException(ex.getMessage(), ex);
        } catch ( InterruptedException ex ) {
            throw new UnexpectedExecutionException(ex.getMessage(), ex);
        } catch (HtcAccountNotExistsException e) {
            throw new UnexpectedAccountException(e.getMessage(), e);
        } catch (InvalidRefreshTokenException e) {
            throw new UnexpectedAccountException(e.getMessage(), e);
        }

        return result.getString(AccountManager.KEY_AUTHTOKEN);
    }
    
    private AuthenticationToken loginGoogle(String serverUri, UUID regionId) throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException { 
        // Builds a resource for the given server URI on each call and sends mGoogleToken, which
        // execute() sets before any login.
        AccountsV2Resource res = new AccountsV2Resource(mContext, serverUri, mSourceService);

        return mConfirmSignup
                ? res.signUpWithGoogle(mGoogleToken, regionId, mSecondEmail, mNewsletter)
                : res.signInWithGoogle(mGoogleToken);
    }
}
