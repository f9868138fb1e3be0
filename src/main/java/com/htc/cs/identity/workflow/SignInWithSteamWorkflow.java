/*
 * Turns a Steam-issued access and refresh token pair into an HTC device account and returns a
 * result Bundle for the caller. No login request is sent. execute loads the regions and picks the
 * region of the suggested country. It then builds the authentication token locally from the given
 * tokens, account id, fixed identity scopes and that region's server URIs. From there it follows
 * the same steps as the other sign-in workflows: it overrides the config base URIs, resolves the
 * account name, adds a device account unless the account is one-time, and grants the app's access.
 * Unlike the Google flow, there is no caller-chosen country, no data-center redirect and no token
 * retry.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.DeviceToken;
import com.htc.cs.identity.IdentityDefs;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.property.IdentityProperties;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.steam.SteamAuthenticatorHelper;
import com.htc.lib1.cs.account.GetRegionsFailedException;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.util.UUID;

public class SignInWithSteamWorkflow implements Workflow<Bundle> {

    private Context mContext;
    private boolean mOneTimeAccount;
    private String mAccessToken;
    private String mRefreshToken;
    /**
     * Copied into the token's account detail; the constructor does not check it.
     */
    private UUID mAccountId;
    private String mAppClientId;
    private String mAppId;
    private String mAppScope;
    private String mSourceService;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Only the context and the access token are checked; refreshToken, accountId and the app
     * arguments may be null.
     */
    public SignInWithSteamWorkflow(final Context context, final boolean oneTimeAccount, final String accessToken, final String refreshToken, final UUID accountId,
            final String appClientId, final String appId, final String appScope, final String sourceService) {

        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        } else if (TextUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("'accessToken' is null or empty.");
        }

        mContext = context;
        mOneTimeAccount = oneTimeAccount;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mSourceService = sourceService;
        mAccountId = accountId;
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScope = appScope;
    }

    @Override
    public Bundle execute() throws UnexpectedIOException, UnexpectedHttpException, UnexpectedNetworkException, GetRegionsFailedException, UnexpectedExecutionException {
        final SteamAuthenticatorHelper accntHelper = new SteamAuthenticatorHelper(mContext);

        final Bundle result;
        try {
            // Regions must be loaded from the configured base URI before the lookup below can find
            // anything.
            RegionsHelper.get(mContext).blockingGetRegions(IdentityConfigModel.get(mContext).getConfig().baseUri);
            final String countryCode = RegionsHelper.get(mContext).getSuggestedCountryCode();
            // Only the suggested country is tried, with no caller-supplied country first; null
            // leads to GetRegionsFailedException.
            final IdentityRegion region = RegionsHelper.get(mContext).findRegionByCountryCode(countryCode, true);
            mLogger.debugS("Country code: ", countryCode, ", Suggested region: ", region);

            if (region == null) {
                throw new GetRegionsFailedException("The default country '" + IdentityProperties.get(mContext).getFallbackCountryCode() + "' is not in the regions list.");
            }

            mLogger.debugS("Server URI from regions table: ", region.getServerUri());

            final DeviceToken deviceToken;

            try {
                // The token normally returned by a login call is assembled by hand here, so its
                // account, scopes and service URIs all come from the arguments and the chosen
                // region.
                final AuthenticationToken.AccountDetail accountDetail = new AuthenticationToken.AccountDetail();
                accountDetail.accountId = mAccountId;
                // The country comes from the matched region rather than from the suggested code.
                accountDetail.countryCode = region.getCountryCode();

                final AuthenticationToken token = new AuthenticationToken();
                token.accessToken = mAccessToken;
                token.refreshToken = mRefreshToken;
                token.account = accountDetail;
                // Scopes are fixed to the identity scope list, whatever the Steam token actually
                // allows.
                token.scopes = IdentityDefs.OAUTH_IDENTITY_SCOPE_LIST;
                token.serviceUri = region.getServerUri();
                token.profileServiceUri = region.getProfileServerUri();
                deviceToken = new DeviceToken(token);
            } catch (final IllegalArgumentException e) {
                // A rejection by the DeviceToken constructor becomes IOException and is reported
                // as UnexpectedIOException.
                throw new IOException(e.getMessage(), e);
            }

            // Later calls through the config then reach the region's servers that the token was
            // built with.
            final IdentityConfigModel config = IdentityConfigModel.get(mContext);
            config.overrideBaseUri(deviceToken.getServerUri());
            config.overrideProfileBaseUri(deviceToken.getProfileServerUri());

            // No social account name is known here, so null and an empty string are passed where
            // the Google flow passes the Google name.
            final String accountName = AccountNameHelper.getInstance(mContext).getAccountName(deviceToken.getProfileServerUri(), deviceToken.getAuthToken(), null, "", mSourceService);

            if (!mOneTimeAccount) {
                // The resolved name fills both name positions; the setup flag is true when the
                // source service's subname is ":setup".
                accntHelper.addAccount(accountName, accountName, 
                                       deviceToken.getAuthToken(), deviceToken.getRefreshToken(), deviceToken.getAccountId(),
                                       deviceToken.isEmailVerified(), countryCode,
                                       region.getId(), deviceToken.getServerUri(), 
                                       ":setup".equals(ServiceNameUtils.extractSubname(mSourceService)),
                                       deviceToken.getTokenScopes(),
                                       deviceToken.getProfileServerUri());
            }

            // The Bundle returned by the grant step is the one extended with the login details
            // below.
            result = GrantAccessTokenWorkflow.authorizeServiceOrIgnore(mContext, mAppClientId, mAppId, mAppScope,
                                                                       deviceToken.getAuthToken(), mOneTimeAccount,
                                                                       deviceToken.getServerUri(), mSourceService);
            // A property can force FIRST_LOGIN to true even when the token is not a first login.
            result.putBoolean("com.htc.cs.identity.FIRST_LOGIN", deviceToken.isFirstLogin() || IdentityProperties.get(mContext).pretendFirstLogin());
            result.putBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON", region.isNewsletterDefaultOn());
            result.putString("authAccount", accountName);
            // The subtype names the Steam Android package, and socialAccountName repeats the
            // resolved account name.
            result.putString("accountSubType", "com.valvesoftware.android.steam");
            result.putString("accountId", deviceToken.getAccountId().toString());
            result.putString("socialAccountName", accountName);
        } catch (final IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);
        }

        return result;
    }
}
