/*
 * Signs in, or signs up when confirmation was requested, with an externally issued token and
 * returns a result Bundle for the caller. The constructor only validates and stores the inputs,
 * and execute() does the work. execute() calls loginVas against the configured base URI and
 * retries once at the data center the server names. It then points the shared config model at the
 * server and profile URIs carried by the returned token. Next it resolves an account name, stores
 * the account unless it is one-time, authorizes a requested app, and fills in the result keys;
 * transport and parsing failures come out as the Unexpected* exception types.
 */
package com.htc.cs.identity.workflow;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.DeviceToken;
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
import com.htc.cs.identity.virtualaccount.VirtualAccountAuthenticatorHelper;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * A workflow designed to handle Virtual Login to HTC services
 */
public class SignInWithVirtualAccountWorkflow implements Workflow<Bundle> {

    protected Context mContext;
    private String mUid;
    private String mName;
    private String mToken;
    /**
     * Selects signUpWithVas over signInWithVas in loginVas; mSecondEmail and mNewsletter are sent
     * only on that sign-up path.
     */
    private boolean mConfirmSignup;
    private String mSecondEmail;
    private boolean mNewsletter;
    private String mAppClientId;
    private String mAppId;
    private String mAppScope;
    /**
     * When true, nothing is written to AccountManager and the flag is passed on to
     * authorizeServiceOrIgnore.
     */
    private boolean mOneTimeAccount;
    private String mSourceService;

    /**
     * uid, name and token must be non-empty; clientId, appId, appScope, secondEmail and
     * sourceService are stored unchecked and may be null.
     */
    public SignInWithVirtualAccountWorkflow(Context context, boolean onetimeAccount, String uid,
            String name, String token, String clientId, String appId, String appScope,
            boolean confirmSignup, String secondEmail, boolean newsletter, String sourceService) {

        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (TextUtils.isEmpty(uid)) {
            throw new IllegalArgumentException("'uid' is null or empty.");
        }
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("'name' is null or empty.");
        }
        if (TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("'token' is null or empty.");
        }
        mContext = context;
        mUid = uid;
        mName = name;
        mToken = token;
        mConfirmSignup = confirmSignup;
        mSecondEmail = secondEmail;
        mNewsletter = newsletter;
        mAppClientId = clientId;
        mAppId = appId;
        mAppScope = appScope;
        mSourceService = sourceService;
        mOneTimeAccount = onetimeAccount;
    }

    @Override
    public Bundle execute() throws UnexpectedException, NeedSignupConfirmException {

        IdentityConfigModel configModel = IdentityConfigModel.get(mContext);
        // The first attempt always goes to cnBaseUri; htcUri is replaced only when the server
        // answers with WrongDataCenterException.
        String htcUri = configModel.getConfig().cnBaseUri;

        DeviceToken deviceToken;
        try {
            try {
                deviceToken = new DeviceToken(loginVas(htcUri));
            } catch (HtcAccountRestServiceException.WrongDataCenterException err) {
                // redirect to the data center given by the server
                try {
                    // Only one redirect is made: a second WrongDataCenterException thrown here is
                    // not caught by the handlers of this try statement.
                    htcUri = err.getDataCenterAddress();
                    deviceToken = new DeviceToken(loginVas(htcUri));
                } catch (ConfirmRequiredException err1) {
                    // need confirm with additional data
                    throw new NeedSignupConfirmException(err1.getConfirmAccount());
                } catch (IllegalArgumentException err1) {
                    // Rewrapping as IOException lets the outer handler report it as
                    // UnexpectedIOException, matching the first-attempt path.
                    throw new IOException(err1.getMessage(), err1);
                }
            } catch (ConfirmRequiredException err) {
                // need confirm with additional data
                throw new NeedSignupConfirmException(err.getConfirmAccount());
            } catch (IllegalArgumentException err) {
                throw new IOException(err.getMessage(), err);
            }
            // override service uri
            configModel = IdentityConfigModel.get(mContext);
            // Both overrides use the URIs from the token that actually succeeded, which after a
            // redirect belong to the redirected data center.
            configModel.overrideBaseUri(deviceToken.getServerUri());
            configModel.overrideProfileBaseUri(deviceToken.getProfileServerUri());

            AccountNameHelper nameHelper = AccountNameHelper.getInstance(mContext);
            // No login name is known for a virtual account, so null is passed in that position and
            // the social name mName fills the next one.
            String AccountName =
                    nameHelper.getAccountName(deviceToken.getProfileServerUri(),
                            deviceToken.getAuthToken(), null, mName, mSourceService);

            if (!mOneTimeAccount) {
                // add account to AccountManager
                VirtualAccountAuthenticatorHelper accntHelper =
                        new VirtualAccountAuthenticatorHelper(mContext);
                // bPSignin is true only when the sub-name extracted from mSourceService is exactly
                // ":setup".
                boolean bPSignin = ":setup".
                        equals(ServiceNameUtils.extractSubname(mSourceService));
                // Both the social token mToken and the tokens from the server are stored, together
                // with mUid.
                accntHelper.addAccount(AccountName, mUid, mToken,
                        deviceToken.getAuthToken(),
                        deviceToken.getRefreshToken(),
                        deviceToken.getAccountId(),
                        deviceToken.isEmailVerified(),
                        deviceToken.getCountryCode(), deviceToken.getServerUri(), bPSignin ,
                        deviceToken.getTokenScopes(), deviceToken.getProfileServerUri());
            }

            // if user request to authorize a service, do it
            Bundle resultBundle = GrantAccessTokenWorkflow.authorizeServiceOrIgnore(mContext,
                    mAppClientId, mAppId, mAppScope, deviceToken.getAuthToken(), mOneTimeAccount,
                    deviceToken.getServerUri(), mSourceService);

            // FIRST_LOGIN is set only when the social name parses as an email address; it is true
            // if the server reports a first login or the pretendFirstLogin property is on.
            if (EmailValidator.getInstance().isValid(mName)) {
                resultBundle.putBoolean("com.htc.cs.identity.FIRST_LOGIN",
                        deviceToken.isFirstLogin() || IdentityProperties.get(mContext).pretendFirstLogin());
            }
            resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, AccountName);
            // The subtype is fixed, unlike the value the email/phone sign-in workflow writes.
            resultBundle.putString("accountSubType", "com.htc.cn.virtual");
            resultBundle.putString("accountId", deviceToken.getAccountId().toString());
            resultBundle.putString("socialAccountName", mName);

            return resultBundle;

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
        }

    }

    private AuthenticationToken loginVas(String baseUri) throws HttpException, IOException,
            ConnectionException, ConnectivityException, InterruptedException {
        AccountsV2Resource acctResource = new AccountsV2Resource(mContext, baseUri, mSourceService);
        // Sign-up sends the social token plus the second email and newsletter choice; sign-in
        // sends only the token.
        AuthenticationToken resultToken = mConfirmSignup ?
                acctResource.signUpWithVas(mToken, mSecondEmail, mNewsletter) : acctResource.signInWithVas(mToken);
        return resultToken;
    }

}
