/*
 * Signs a user in, or signs them up, with Facebook credentials against the account service and
 * returns a Bundle describing the resulting account and access grant. execute() loads the regions
 * list, picks a region from the caller's country code or else the suggested one, and logs in at
 * that region's server, retrying once at another data center if the server redirects. The device
 * token then overrides the shared config's base URIs, drives the account name lookup and, unless
 * the account is one-time, adds an account on the device. GrantAccessTokenWorkflow then authorizes
 * the requesting app, and the Bundle is filled with login flags and account details.
 */
package com.htc.cs.identity.workflow;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.DeviceToken;
import com.htc.cs.identity.FacebookCredentials;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.InvalidFacebookTokenException;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedFacebookException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.facebook.FacebookAuthenticatorHelper;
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

public class SignInWithFacebookWorkflow implements Workflow<Bundle> {
	
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Plain sign-in form: delegates with signup off, no second email and newsletter off.
     */
    public SignInWithFacebookWorkflow(Context context, boolean oneTimeAccount,
            FacebookCredentials credentials, String appClientId,
            String appId, String countryCode, String appScope, String sourceService) {
        this(context, oneTimeAccount, credentials, appClientId, appId, countryCode, appScope,
                false, null, false, sourceService);
    }

    /**
     * Only context and credentials are checked for null; app client id, app id, country code,
     * scope, second email and source service are stored as given. When signup is true,
     * loginFacebook signs up instead of signing in.
     */
    public SignInWithFacebookWorkflow(Context context, boolean oneTimeAccount,
                FacebookCredentials credentials,
                String appClientId, String appId, String countryCode, String appScope,
                boolean signup,
                String secondEmail, boolean newsletter, String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null."); //$NON-NLS-1$
        }

        if (credentials == null) {
            throw new IllegalArgumentException("'credentials' is null."); //$NON-NLS-1$
        }

        this.mContext = context;
        this.mOneTimeAccount = oneTimeAccount;
        this.mCredentials = credentials;
        this.mConfirmSignup = signup;
        this.mSecondEmail = secondEmail;
        this.mNewsletter = newsletter;
        this.mSourceService = sourceService;
        this.mAppClientId = appClientId;
        this.mAppId = appId;
        this.mCountryCode = countryCode;
        this.mAppScope = appScope;
    }

    @Override
    public Bundle execute() throws UnexpectedIOException, UnexpectedHttpException,
            GetRegionsFailedException, InvalidFacebookTokenException,
            UnexpectedNetworkException, UnexpectedFacebookException,
            UnexpectedExecutionException, NeedSignupConfirmException {
        try {

            FacebookAuthenticatorHelper accntHelper = new FacebookAuthenticatorHelper(this.mContext);

            DeviceToken deviceToken;

            // Getting regionList from regions service.
            RegionsHelper.get(mContext).blockingGetRegions(IdentityConfigModel.get(this.mContext).getConfig().baseUri);

            // Read after the regions fetch above; this suggested code is the fallback for the
            // region lookup and is also the country code passed to addAccount below.
            String countryCode = RegionsHelper.get(mContext)
                    .getSuggestedCountryCode();

            IdentityRegion foundRegion = RegionsHelper
                    .get(mContext).findRegionByCountryCode(this.mCountryCode, true);

            mLogger.debugS("Country code: ", this.mCountryCode, ", Suggested countryCode: ", countryCode);

            // Used only when the lookup by the caller's mCountryCode returned null, so the
            // caller's code always takes precedence.
            if (foundRegion == null) {
                foundRegion = RegionsHelper.get(mContext)
                        .findRegionByCountryCode(countryCode, true);
            }

            if (null == foundRegion) {
                // Reached only when neither code yields a region; the message names the fallback
                // country code configured in IdentityProperties.
                throw new GetRegionsFailedException("The default country '" +
                        IdentityProperties.get(mContext).getFallbackCountryCode() +
                        "' is not in the regions list."); //$NON-NLS-1$ //$NON-NLS-2$
            }

            mLogger.debugS("Server URI from regions table: ", foundRegion.getServerUri());

            try {
                deviceToken = new DeviceToken(loginFacebook(foundRegion.getServerUri(), foundRegion.getId()));
            } catch (HtcAccountRestServiceException.WrongDataCenterException e) {
                String dcUrl = e.getDataCenterAddress();
                try {
                    deviceToken = new DeviceToken(
                            loginFacebook(dcUrl, foundRegion.getId()));
                } catch (ConfirmRequiredException e1) {
                    throw new NeedSignupConfirmException(e1.getConfirmAccount());
                } catch (IllegalArgumentException e1) {
                    // An IllegalArgumentException from login or from building DeviceToken is
                    // rethrown as IOException, which the outer catch turns into
                    // UnexpectedIOException.
                    throw new IOException(e1.getMessage(), e1);
                }
            } catch (ConfirmRequiredException e) {
                // The account to confirm is carried over into NeedSignupConfirmException.
                throw new NeedSignupConfirmException(e.getConfirmAccount());
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }

            IdentityConfigModel configModel = IdentityConfigModel.get(this.mContext);
            // Points the shared IdentityConfigModel at the servers named in the token, which can
            // differ from the region's server after a redirect, so later requests through that
            // config go there.
            configModel.overrideBaseUri(deviceToken.getServerUri());
            configModel.overrideProfileBaseUri(deviceToken.getProfileServerUri());

            String accountName = AccountNameHelper.getInstance(this.mContext).getAccountName(
                    deviceToken.getProfileServerUri(), deviceToken.getAuthToken(), null, this.mCredentials
                            .getFacebookAccountName(), mSourceService);

            // A one-time account is not added to the device, but the access grant and result
            // Bundle are still produced. The boolean argument is true only when the source
            // service's subname is exactly ":setup".
            if (!this.mOneTimeAccount) {
                accntHelper.addAccount(
                        accountName, deviceToken.getAuthToken(), deviceToken.getRefreshToken(),
                        deviceToken.getAccountId(), deviceToken.isEmailVerified(), countryCode,
                        foundRegion.getId(), deviceToken.getServerUri(),
                        this.mCredentials.getFacebookAccountName(), this.mCredentials.getUid(),
                        ":setup".equals(ServiceNameUtils.extractSubname(this.mSourceService)),
                        deviceToken.getTokenScopes(), deviceToken.getProfileServerUri());
            }

            Bundle result = GrantAccessTokenWorkflow
                    .authorizeServiceOrIgnore(this.mContext, this.mAppClientId, this.mAppId,
                            this.mAppScope, deviceToken.getAuthToken(), this.mOneTimeAccount,
                            deviceToken.getServerUri(), mSourceService);

            result.putBoolean("com.htc.cs.identity.FIRST_LOGIN",
                    deviceToken.isFirstLogin() ||
                    	IdentityProperties.get(mContext).pretendFirstLogin()
                    );

            result.putBoolean("com.htc.cs.identity.NEWSLETTER_DEFAULT_ON",
                    foundRegion.isNewsletterDefaultOn());

            result.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            // Fixed to the Facebook login type whether sign-in or signup ran.
            result.putString("accountSubType",
                    "com.facebook.auth.login");
            result.putString("accountId", deviceToken.getAccountId()
                    .toString());
            result.putString("socialAccountName", this.mCredentials.getFacebookAccountName());
            return result;
        } catch (HtcAccountRestServiceException e) {
            // Both the Facebook-specific and the generic invalid social token codes map to
            // InvalidFacebookTokenException; any other account service error becomes an HTTP
            // failure.
            if (e.getErrorCode() == HtcAccountServiceErrorCode.InvalidFacebookToken ||
                    e.getErrorCode() == HtcAccountServiceErrorCode.InvalidSocialToken) {
                throw new InvalidFacebookTokenException(e);
            } else {
                throw new UnexpectedHttpException(e.getMessage(), e);
            }
        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.getMessage(), e);
        } catch (IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (ConnectionException e) {
            // Here ConnectionException is reported as an I/O failure, whereas the other two
            // workflows report it as a network failure.
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Builds a fresh AccountsV2Resource for the given server URL on each call, so the retry after
     * a redirect reaches the new data center. With mConfirmSignup set it signs up using the region
     * id, second email and newsletter choice; otherwise it signs in with the Facebook access token
     * alone and regionId goes unused.
     */
    private AuthenticationToken loginFacebook(String fdcUrl, UUID regionId) throws HttpException,
            IOException, ConnectionException, ConnectivityException, InterruptedException {
        AccountsV2Resource res = new AccountsV2Resource(this.mContext,
                fdcUrl, mSourceService);
        AuthenticationToken authToken;

        if (this.mConfirmSignup) {
            authToken = res.signUpWithFacebook(this.mCredentials.getAccessToken(),
                    regionId, this.mSecondEmail, this.mNewsletter);
        } else {
            authToken = res.signInWithFacebook(this.mCredentials.getAccessToken());
        }

        return authToken;
    }


    /**
     * All set once by the constructor and only read afterwards.
     */
    private Context mContext;
    private boolean mOneTimeAccount;
    private FacebookCredentials mCredentials;
    private boolean mConfirmSignup;
    private String mSecondEmail;
    private boolean mNewsletter;
    private String mSourceService;
    private String mAppClientId;
    private String mAppId;
    private String mCountryCode;
    private String mAppScope;

}
