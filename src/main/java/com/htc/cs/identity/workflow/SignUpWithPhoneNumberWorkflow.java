/*
 * Creates an account from a phone number and a hashed password on a region's account server, and
 * returns a Bundle holding the resulting activation token plus the caller's app details. The
 * constructor checks only the context, phone number, region and password, then stores every
 * argument. execute points the IdentityConfigModel at the region's server and profile URIs, builds
 * the REST resource once, and calls createAccount. It turns library exceptions into the workflow's
 * own exception types. createAccount fills empty token URIs from the region and overrides the
 * config again, while captcha and confirmation rejections come back as exceptions the caller can
 * act on before retrying.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.NeedCaptchaException;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.PhoneNumberNotAvailableException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restobj.ActivationToken;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.cs.identity.restservice.BadCaptchaException;
import com.htc.cs.identity.restservice.ConfirmRequiredException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class SignUpWithPhoneNumberWorkflow implements Workflow<Bundle> {
    /**
     * Logger for this workflow instance; execute logs through it at verbose level on entry.
     */
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private Context mContext;
    private AccountsV2Resource mRestService;

    private boolean mOneTimeAccount;
    private String mAppClientId;
    private String mAppId;
    private String mAppScope;
    private String mSourceService;

    private String mCountryCode;
    private String mPhoneNumber;
    private String mFirstName;
    private String mLastName;
    private String mDisplayName;
    private String mBackupEmailAddress;
    /**
     * The initial values of 1 for month and day are always replaced by the constructor arguments,
     * which are stored without any range check.
     */
    private int mMonthOfBirth = 1;      // 1 - 12
    private int mDayOfBirth = 1;        // 1 - 31
    private boolean mNewsletter;        // newsletter on?
    private String mHashedPassword;
    private IdentityRegion mRegion;

    /**
     * The three captcha fields are optional and forwarded unchanged to the sign-up call; a
     * BadCaptchaException from that call becomes a NeedCaptchaException carrying a new image key
     * and image URL.
     */
    private String mCaptchaImageKey;
    private String mCaptchaResponse;
    private String mCaptchaNonce;
    /**
     * Forwarded to the sign-up call; when the server answers with ConfirmRequiredException,
     * createAccount rethrows it as NeedSignupConfirmException with the account to confirm.
     */
    private boolean mConfirm;
    private String mInfinityTag;
    private String mIsShowFirstName;

    /**
     * @param context          [mandatory]
     * @param appClientId      [optional]
     * @param phoneNumber      [mandatory]
     * @param hashedPassword   [mandatory]
     * @param oneTimeAccount   [optional] -- don't store this account in Account Manager.
     * @param region           [mandatory]
     * @param captchaImageKey  [optional]
     * @param captchaResponse  [optional]
     * @param infinityTag      [optional]
     * @throws IllegalArgumentException if any mandatory paramaters are missing.
     */
    public SignUpWithPhoneNumberWorkflow(Context context, boolean oneTimeAccount
            , String countryCode, String phoneNumber, String firstName, String lastName
            , String nickName, String backupEmail, int monthOfBirth, int dayOfBirth, String infinityTag
            , String appClientId, String appId, String appScope
            , IdentityRegion region,boolean newsletterDefaultOn, String hashedPassword
            , String captchaImageKey, String captchaResponse
            , String captchaNonce, boolean confirm, String sourceService, String isShowFirstName) {
        // Only these four arguments are validated; every other argument, such as countryCode or
        // appClientId, may be null and is passed on as is.
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("'phoneNumber' is null or empty.");
        }

        if (region == null) {
            throw new IllegalArgumentException("'region' is null.");
        }

        if (TextUtils.isEmpty(hashedPassword)) {
            throw new IllegalArgumentException("'hashedPassword' is null or empty.");
        }

        mContext = context;
        mOneTimeAccount = oneTimeAccount;
        mCountryCode = countryCode;
        mPhoneNumber = phoneNumber;
        mFirstName = firstName;
        mLastName = lastName;
        mDisplayName = nickName;
        mBackupEmailAddress = backupEmail;
        mMonthOfBirth = monthOfBirth;
        mDayOfBirth = dayOfBirth;
        mInfinityTag = infinityTag;
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScope = appScope;
        mRegion = region;
        mNewsletter = newsletterDefaultOn;
        mHashedPassword = hashedPassword;
        mCaptchaImageKey = captchaImageKey;
        mCaptchaResponse = captchaResponse;
        mCaptchaNonce = captchaNonce;
        mConfirm = confirm;
        mSourceService = sourceService;
        mIsShowFirstName = isShowFirstName;
    }

    /**
     * @throws UnexpectedHttpException      if an error occurs communicating with HTC Account Service;
     * @throws UnexpectedIOException        if an I/O error occurs while parsing response;
     * @throws UnexpectedNetworkException   if an network error occurs while communicating with
     *                                      HTC Account Service;
     * @throws UnexpectedExecutionException if an internal error occurs.
     * @throws NeedCaptchaException         if the client is expected to provide a captcha in retry.
     */
    @Override
    public Bundle execute() throws UnexpectedHttpException, UnexpectedIOException
            , UnexpectedNetworkException, UnexpectedExecutionException, NeedCaptchaException
            , NeedSignupConfirmException, PhoneNumberNotAvailableException {
        mLogger.verbose();

        Bundle result = null;

        try {
            // Override the base URI with region-specific URI.
            IdentityConfigModel config = IdentityConfigModel.get(mContext);
            // The region URIs must be set before initRestService and the sign-up call, so the
            // request goes to the region chosen for this account.
            config.overrideBaseUri(mRegion.getServerUri());
            config.overrideProfileBaseUri(mRegion.getProfileServerUri());

            // Builds the REST resource only if none exists, so calling execute again on the same
            // instance reuses the resource built for the constructor's region.
            initRestService();
            result = createAccount();

        } catch (HtcAccountRestServiceException e) {
            // Only the phone-number-in-use error gets its own exception, so the caller can ask for
            // a different number; every other service error becomes UnexpectedHttpException.
            if (e.getErrorCode() == HtcAccountServiceErrorCode.PhoneNumberInUse) {
                throw new PhoneNumberNotAvailableException(e);
            } else {
                throw new UnexpectedHttpException(e.toString(), e);
            }
        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.toString(), e);
        } catch (IOException e) {
            // This also covers the IOException that createAccount creates from an
            // IllegalArgumentException, so bad-argument failures reach the caller as
            // UnexpectedIOException.
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }

        // createAccount always returns a new Bundle, so a normal return never yields null.
        return result;
    }

    private Bundle createAccount() throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException, NeedCaptchaException, NeedSignupConfirmException {
        ActivationToken activationToken = null;

        try {
            activationToken = mRestService.signUpWithPhoneNumber(mCountryCode, mPhoneNumber,
                    mFirstName, mLastName, mDisplayName, mBackupEmailAddress,
                    mMonthOfBirth, mDayOfBirth, mInfinityTag, mHashedPassword, mRegion,
                    mCaptchaImageKey, mCaptchaResponse, mCaptchaNonce, mNewsletter, mConfirm, mIsShowFirstName);

            // If the service returns no token, the config keeps the region URIs set in execute,
            // and the Bundle is still built, holding a null token.
            if (activationToken != null) {
                if (mRegion != null) {
                    // For example, if the token has no serviceUri and the region's server URI is
                    // set, the token takes the region's URI, so the config override below never
                    // replaces a usable URI with an empty one while the region has one.
                    if (TextUtils.isEmpty(activationToken.serviceUri)
                            && !TextUtils.isEmpty(mRegion.getServerUri())) {
                        activationToken.serviceUri = mRegion.getServerUri();
                    }
                    if (TextUtils.isEmpty(activationToken.profileServiceUri)
                            && !TextUtils.isEmpty(mRegion.getProfileServerUri())) {
                        activationToken.profileServiceUri = mRegion.getProfileServerUri();
                    }
                }

                // Points the config at the URIs the account actually lives on; these can differ
                // from the region URIs set in execute when the server returns its own.
                IdentityConfigModel config = IdentityConfigModel.get(mContext);
                config.overrideBaseUri(activationToken.serviceUri);
                config.overrideProfileBaseUri(activationToken.profileServiceUri);
            }

        } catch (BadCaptchaException e) {
            throw new NeedCaptchaException(e.getCaptchaImageKey(), e.getCaptchaImageUrl());

        } catch (ConfirmRequiredException e) {
            throw new NeedSignupConfirmException(e.getConfirmAccount());

        } catch (IllegalArgumentException e) {
            // Argument errors raised during the sign-up call are rethrown as IOException, so
            // execute reports them through its IOException handler.
            throw new IOException(e.getMessage(), e);
        }

        // The token goes under the confirm-account key, together with the one-time flag, the
        // hashed password and the app fields, so the caller can finish the sign-in without keeping
        // this workflow.
        Bundle result = new Bundle();
        result.putSerializable("com.htc.cs.identity.CONFIRM_ACCOUNT", activationToken);
        result.putBoolean("onetimeaccount", mOneTimeAccount);
        result.putString("accountPassword", mHashedPassword);
        result.putString("appclientid", mAppClientId);
        result.putString("appid", mAppId);
        result.putString("appscope", mAppScope);
        result.putString("sourceservice", mSourceService);

        return result;
    }

    private void initRestService() {
        // Lazy creation; the server URI comes from mRegion, which the constructor guarantees is
        // non-null.
        if (mRestService == null) {
            mRestService = new AccountsV2Resource(mContext, mRegion.getServerUri(), mSourceService);
        }
    }
}
