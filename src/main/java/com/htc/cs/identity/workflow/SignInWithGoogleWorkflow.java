/*
 * Signs a user in to the HTC account service with a Google account and returns a result Bundle for
 * the caller. execute first gets a Google auth token for the account name and requires a non-empty
 * Google uid. It then picks a region and exchanges the token at that region's server through
 * loginGoogle, which signs in, or signs up when confirmSignup is set. If the server names another
 * data center, the login is retried there once. The resulting device token updates the config base
 * URIs, is stored as a device account unless the account is one-time, and is used to grant the
 * app's access. An invalid Google or social token makes execute invalidate the cached token and
 * run itself once more, guarded by mTokenRenewed.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.DeviceToken;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.ReSignInRequiredException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedGoogleException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.googleplus.GoogleAuthenticatorHelper;
import com.htc.cs.identity.property.IdentityProperties;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.cs.identity.restservice.ConfirmRequiredException;
import com.htc.lib1.cs.account.GetRegionsFailedException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.util.UUID;

public class SignInWithGoogleWorkflow implements Workflow<Bundle> {

    private Context mContext;
    private boolean mOneTimeAccount;
    private String mGoogleAccountName;
    private String mGoogleUid;
    /**
     * Not a constructor argument: execute fills it from the Google auth helper, and loginGoogle
     * reads it, so loginGoogle is only valid after that fetch.
     */
    private String mGoogleToken;
    /**
     * Chooses sign-up over sign-in in loginGoogle; mSecondEmail and mNewsletter are only sent on
     * the sign-up path.
     */
    private boolean mConfirmSignup;
    private String mSecondEmail;
    private boolean mNewsletter;
    private String mSourceService;
    private String mAppClientId;
    private String mAppId;
    /**
     * Caller's preferred country for the region lookup; when it matches no region, the suggested
     * country from RegionsHelper is tried instead.
     */
    private String mCountryCode;
    private String mAppScope;
    /**
     * True only while the single retry after an invalid-token error is running, so that retry
     * cannot trigger another.
     */
    private boolean mTokenRenewed;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Only the context and the Google account name are checked here; an empty googleUid is not
     * rejected until execute, after a Google token has already been requested.
     */
    public SignInWithGoogleWorkflow(Context context, boolean oneTimeAccount, String googleAccountName, String googleUid, String appClientId, String appId, String countryCode,
            String appScope, boolean confirmSignup, String secondEmail, boolean newsletter, String sourceService) {

        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        } else if (TextUtils.isEmpty(googleAccountName)) {
            throw new IllegalArgumentException("'googleAccountName' is null or empty.");
        }

        mContext = context;
        mOneTimeAccount = oneTimeAccount;
        mGoogleAccountName = googleAccountName;
        mGoogleUid = googleUid;
        mConfirmSignup = confirmSignup;
        mSecondEmail = secondEmail;
        mNewsletter = newsletter;
        mSourceService = sourceService;
        mAppClientId = appClientId;
        mAppId = appId;
        mCountryCode = countryCode;
        mAppScope = appScope;
    }

    /**
     * Sign-in form: no signup confirmation, no second email, newsletter off.
     */
    public SignInWithGoogleWorkflow(Context context, boolean oneTimeAccount, String googleAccountName, String googleUid, String appClientId, String appId, String countryCode,
            String appScope, String sourceService) {
        this(context, oneTimeAccount, googleAccountName, googleUid, appClientId, appId, countryCode, appScope, false, null, false, sourceService);
    }

    @Override
    public Bundle execute() throws UnexpectedIOException, UnexpectedGoogleException, UnexpectedHttpException, UnexpectedNetworkException, GetRegionsFailedException,
            UnexpectedExecutionException, ReSignInRequiredException, NeedSignupConfirmException {
        // One helper serves the whole run: it fetches the token, adds the device account and
        // invalidates the token before a retry.
        final GoogleAuthenticatorHelper accntHelper = new GoogleAuthenticatorHelper(mContext);

        try {
            mGoogleToken = accntHelper.getGoogleAuthToken(mGoogleAccountName);
            if (TextUtils.isEmpty(mGoogleToken) || TextUtils.isEmpty(mGoogleUid)) {
                throw new UnexpectedGoogleException("'getGoogleAuthToken()' or 'Google Uid' returns null or empty string.");
            }
        } catch (final IOException e) {
            throw new UnexpectedGoogleException(e.getMessage(), e);
        } catch (final UserRecoverableAuthException e) {
            // UserRecoverableAuthException is a subclass of GoogleAuthException, so it has to be
            // caught first; its intent is passed on so the caller can let the user resolve the
            // problem and sign in again.
            throw new ReSignInRequiredException(e.getIntent(), e);
        } catch (final GoogleAuthException e) {
            throw new UnexpectedGoogleException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure; the token itself is never logged, only whether it is
            // present.
            mLogger.debugS("google account name: ", mGoogleAccountName);
            mLogger.debugS("user id: ", mGoogleUid);
            mLogger.debugS("token: ", TextUtils.isEmpty(mGoogleToken) ? "<empty>" : "<present>");
        }

        Bundle result;
        try {
            // Regions must be loaded from the configured base URI before any of the region lookups
            // below can find anything.
            RegionsHelper.get(mContext).blockingGetRegions(IdentityConfigModel.get(mContext).getConfig().baseUri);
            final String countryCode = RegionsHelper.get(mContext).getSuggestedCountryCode();
            IdentityRegion region = RegionsHelper.get(mContext).findRegionByCountryCode(mCountryCode, true);
            mLogger.debugS("Country code: ", mCountryCode, ", Suggested countryCode: ", countryCode);
            // Example: mCountryCode null or unknown, suggested "US" listed, so the "US" region is
            // used; if neither matches, the exception below is thrown and names the fallback
            // country from IdentityProperties.
            if (region == null)
                region = RegionsHelper.get(mContext).findRegionByCountryCode(countryCode, true);

            if (region == null) {
                throw new GetRegionsFailedException("The default country '" + IdentityProperties.get(mContext).getFallbackCountryCode() + "' is not in the regions list.");
            }
            mLogger.debugS("Server URI from regions table: ", region.getServerUri());

            DeviceToken deviceToken;
            try {
                // The same region id is kept on the retry; only the server address changes to the
                // one carried by the exception.
                deviceToken = new DeviceToken(loginGoogle(region.getServerUri(), region.getId()));
            } catch (final HtcAccountRestServiceException.WrongDataCenterException e) {
                // Retry on the data center the server points to.
                final String serverUri = e.getDataCenterAddress();
                try {
                    deviceToken = new DeviceToken(loginGoogle(serverUri, region.getId()));
                } catch (final ConfirmRequiredException ce) {
                    throw new NeedSignupConfirmException(ce.getConfirmAccount());
                } catch (final IllegalArgumentException ie) {
                    // Argument errors from the login or the DeviceToken constructor become
                    // IOException so the outer handler reports them as UnexpectedIOException.
                    throw new IOException(ie.getMessage(), ie);
                }
            } catch (final ConfirmRequiredException e) {
                throw new NeedSignupConfirmException(e.getConfirmAccount());
            } catch (final IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }

            // Later calls through the config then reach the data center that actually issued the
            // token, which can differ from the region's URI after a redirect.
            final IdentityConfigModel config = IdentityConfigModel.get(mContext);
            config.overrideBaseUri(deviceToken.getServerUri());
            config.overrideProfileBaseUri(deviceToken.getProfileServerUri());

            // The Google account name is passed in both of the name positions.
            final String accountName = AccountNameHelper.getInstance(mContext).getAccountName(deviceToken.getProfileServerUri(), deviceToken.getAuthToken(), mGoogleAccountName,
                    mGoogleAccountName, mSourceService);

            // One-time sign-ins leave no device account; the setup flag is true when the source
            // service's subname is ":setup".
            if (!mOneTimeAccount) {
                accntHelper.addAccount(accountName, mGoogleAccountName, mGoogleUid, deviceToken.getAuthToken(), deviceToken.getRefreshToken(), deviceToken.getAccountId(),
                        deviceToken.isEmailVerified(), countryCode, region.getId(), deviceToken.getServerUri(),
                        ":setup".equals(ServiceNameUtils.extractSubname(mSourceService)), deviceToken.getTokenScopes(), deviceToken.getProfileServerUri());
            }
            // The Bundle returned by the grant step is the one extended with the login details
            // below.
            result = GrantAccessTokenWorkflow.authorizeServiceOrIgnore(mContext, mAppClientId, mAppId, mAppScope, deviceToken.getAuthToken(), mOneTimeAccount,
                    deviceToken.getServerUri(), mSourceService);
            // A property can force FIRST_LOGIN to true even when the server reports a returning
            // user.
            result.putBoolean("com.htc.cs.identity.FIRST_LOGIN", deviceToken.isFirstLogin() || IdentityProperties.get(mContext).pretendFirstLogin());
            result.putBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON", region.isNewsletterDefaultOn());
            result.putString("authAccount", accountName);
            result.putString("accountSubType", "com.google");
            result.putString("accountId", deviceToken.getAccountId().toString());
            result.putString("socialAccountName", mGoogleAccountName);
        } catch (final HtcAccountRestServiceException e) {
            // An invalid Google or social token invalidates the cached Google token and reruns the
            // whole workflow once, so a fresh token is fetched.
            if (!mTokenRenewed && (e.getErrorCode() == HtcAccountServiceErrorCode.InvalidGoogleToken || e.getErrorCode() == HtcAccountServiceErrorCode.InvalidSocialToken)) {
                mLogger.info("Google access token seems expired. Try to renew it.");
                // The recursive execute fetches a new Google token because the stale one was
                // invalidated here; if that run fails with an invalid token again, mTokenRenewed
                // sends it to the else branch and an UnexpectedHttpException.
                accntHelper.invalidateGoogleToken(mGoogleToken);
                mTokenRenewed = true;
                try {
                    result = execute();
                } finally {
                    // Cleared even when the retry throws, so a later execute on the same object
                    // gets its own single retry.
                    mTokenRenewed = false;
                }
            } else {
                throw new UnexpectedHttpException(e.getMessage(), e);
            }
        } catch (final HttpException e) {
            throw new UnexpectedHttpException(e.getMessage(), e);
        } catch (final IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (final ConnectionException e) {
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (final ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (final InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Creates a resource bound to the given server for each call, which lets the data-center retry
     * target a different host.
     */
    private AuthenticationToken loginGoogle(final String serverUri, final UUID regionId) throws HttpException, IOException, ConnectionException, ConnectivityException,
            InterruptedException {
        final AccountsV2Resource res = new AccountsV2Resource(mContext, serverUri, mSourceService);
        return mConfirmSignup ? res.signUpWithGoogle(mGoogleToken, regionId, mSecondEmail, mNewsletter) : res.signInWithGoogle(mGoogleToken);
    }

}
