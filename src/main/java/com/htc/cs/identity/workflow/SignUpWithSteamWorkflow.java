/*
 * Creates an account from an external sign-up token, stores it on the device unless it is
 * one-time, and authorizes the calling app, returning the authorization Bundle with account
 * details added. execute loads the regions list from the configured base URI and picks a region by
 * the given country code, falling back to the suggested one. It then calls signUpSteam on that
 * region's server, retrying once at the data-center address a WrongDataCenterException supplies.
 * The resulting DeviceToken's URIs override the IdentityConfigModel and feed the account-name
 * lookup, the account store and GrantAccessTokenWorkflow.authorizeServiceOrIgnore. Library
 * exceptions are mapped to the workflow's own exception types.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.DeviceToken;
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

public class SignUpWithSteamWorkflow implements Workflow<Bundle> {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private Context mContext;
    private boolean mOneTimeAccount;
    /**
     * Sign-up token forwarded unchanged to each signUpWithSteam call; the constructor does not
     * check it.
     */
    private String mSignUpToken;
    private String mSecondEmail;
    private boolean mNewsletter;
    private String mAppClientId;
    private String mAppId;
    private String mAppScope;
    private String mSourceService;
    private String mCountryCode;

    /**
     * @param context          [mandatory]
     * @param oneTimeAccount   [optional] -- don't store this account in Account Manager.
     * @param signUpToken
     * @param secondEmail      [optional]
     * @param newsLetter
     * @param appClientId      [optional]
     * @param appId
     * @param appScope
     * @throws IllegalArgumentException if any mandatory paramaters are missing.
     */
    public SignUpWithSteamWorkflow(Context context, boolean oneTimeAccount
            , String signUpToken, String secondEmail, boolean newsLetter
            , String appClientId, String appId, String countryCode, String appScope, String sourceService) {
        // Only the context is validated; a null country code or token goes on to the region lookup
        // and the sign-up request.
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        mContext = context;
        mOneTimeAccount = oneTimeAccount;
        mSignUpToken = signUpToken;
        mSecondEmail = secondEmail;
        mNewsletter = newsLetter;
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScope = appScope;
        mSourceService = sourceService;
        mCountryCode = countryCode;
    }

    /**
     * @throws UnexpectedHttpException   if an error occurs communicating with HTC Account Service;
     * @throws UnexpectedIOException     if an I/O error occurs while parsing response;
     * @throws UnexpectedNetworkException if a network error occurs while communicating with
     *                                    HTC Account Service.
     */
    @Override
    public Bundle execute() throws ModelException, UnexpectedException {
        mLogger.info();

        try {
            SteamAuthenticatorHelper accntHelper = new SteamAuthenticatorHelper(mContext);
            RegionsHelper regionsHelper = RegionsHelper.get(mContext);
            IdentityConfigModel identityConfigModel = IdentityConfigModel.get(mContext);

            // Blocking call that fetches regions from the current base URI, made before the
            // suggested country code and the region lookups below are read.
            regionsHelper.blockingGetRegions(identityConfigModel.getConfig().baseUri);

            String suggestedCountryCode = regionsHelper.getSuggestedCountryCode();
            IdentityRegion region = RegionsHelper.get(mContext).findRegionByCountryCode(mCountryCode, true);

            mLogger.debugS("Country code: ", mCountryCode, ", Suggested countryCode: ", suggestedCountryCode);

            // Fall back to the region of the suggested country.
            if (region == null) {
                // Example: an unknown or null mCountryCode gives no region, so the suggested
                // country's region is used instead.
                region = regionsHelper.findRegionByCountryCode(suggestedCountryCode, true);
            }

            // No usable region could be found.
            if (region == null) {
                // The message names the fallback country code from IdentityProperties, not the
                // requested or suggested code that failed to match.
                throw new GetRegionsFailedException("The default country '"
                        + IdentityProperties.get(mContext).getFallbackCountryCode() + "' is not in the regions list.");
            }

            DeviceToken deviceToken = null;

            mLogger.debugS("Server URI from regions table: ", region.getServerUri());

            try {
                // First attempt goes to the region's own server URI from the regions table.
                AuthenticationToken authToken = signUpSteam(region.getServerUri(), region.getId());
                deviceToken = new DeviceToken(authToken);

            } catch (HtcAccountRestServiceException.WrongDataCenterException e) {
                // Retries once at the server address the error names; a second
                // WrongDataCenterException is not retried here.
                String accountServerUri = e.getDataCenterAddress();

                try {
                    AuthenticationToken authToken = signUpSteam(accountServerUri, region.getId());
                    deviceToken = new DeviceToken(authToken);

                } catch (ConfirmRequiredException e1) {
                    throw new NeedSignupConfirmException(e1.getConfirmAccount());

                } catch (IllegalArgumentException e1) {
                    throw new IOException(e1.getMessage(), e1);
                }

            } catch (ConfirmRequiredException e) {
                // The confirm and argument handlers sit on both the first attempt and the retry,
                // so either request reports these errors the same way.
                throw new NeedSignupConfirmException(e.getConfirmAccount());

            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }

            // Override the base URI with region-specific URI.
            IdentityConfigModel config = IdentityConfigModel.get(mContext);
            // deviceToken is non-null here, because both sign-up paths either assign it or throw.
            config.overrideBaseUri(deviceToken.getServerUri());
            config.overrideProfileBaseUri(deviceToken.getProfileServerUri());

            AccountNameHelper accountNameHelper = AccountNameHelper.getInstance(mContext);

            // Fetches the account name from the profile server using the new auth token; the same
            // name is used as the account name, display name and social account name below.
            String accountName = accountNameHelper.getAccountName(deviceToken.getProfileServerUri(),
                                    deviceToken.getAuthToken(), null, "", mSourceService);

            // One-time accounts are never added on the device, but are still authorized and
            // returned.
            if (!mOneTimeAccount) {
                accntHelper.addAccount(
                        accountName, accountName,
                        deviceToken.getAuthToken(), deviceToken.getRefreshToken(),
                        deviceToken.getAccountId(), deviceToken.isEmailVerified(),
                        suggestedCountryCode, region.getId(), deviceToken.getServerUri(),
                        ":setup".equals(ServiceNameUtils.extractSubname(mSourceService)),
                        deviceToken.getTokenScopes(), deviceToken.getProfileServerUri());
            }

            // The returned Bundle is extended below, so this call must return a non-null Bundle.
            final Bundle result = GrantAccessTokenWorkflow
                    .authorizeServiceOrIgnore(mContext, mAppClientId, mAppId, mAppScope
                            , deviceToken.getAuthToken(), mOneTimeAccount, deviceToken.getServerUri(), mSourceService);

            // Reported as first login when either the token says so or IdentityProperties forces
            // it with pretendFirstLogin.
            result.putBoolean("com.htc.cs.identity.FIRST_LOGIN"
                    , deviceToken.isFirstLogin() || IdentityProperties.get(mContext).pretendFirstLogin());

            result.putBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON"
                    , region.isNewsletterDefaultOn());

            result.putString("authAccount", accountName);
            result.putString("accountSubType"
                    , "com.valvesoftware.android.steam");

            result.putString("accountId", deviceToken.getAccountId().toString());
            result.putString("socialAccountName", accountName);

            return result;

        } catch (HtcAccountRestServiceException e) {
            throw new UnexpectedHttpException(e.getMessage(), e);

        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.getMessage(), e);

        } catch (IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);

        } catch (ConnectionException e) {
            // ConnectionException is reported as UnexpectedIOException here, while
            // ConnectivityException becomes UnexpectedNetworkException.
            throw new UnexpectedIOException(e.getMessage(), e);

        } catch (ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);

        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Builds a new resource for each call, so the retry really talks to the data-center address
     * instead of the first server.
     */
    private AuthenticationToken signUpSteam(String serverUri, UUID regionId)
            throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException {

        AccountsV2Resource res = new AccountsV2Resource(mContext, serverUri, mSourceService);

        AuthenticationToken token = res.signUpWithSteam(mSignUpToken, regionId, mSecondEmail, mNewsletter);

        return token;
    }
}
