/*
 * Signs in with an email address or phone number plus a password hash and returns a result Bundle.
 * login() turns the hash and the current time into an auth ticket. It sends phone numbers in E.164
 * form, prefixing local numbers with the calling code of the suggested region. After login,
 * execute() points the shared config at the token's server and profile URIs and resolves the
 * account name. Unless the account is one-time, it stores the account through a subtype-specific
 * helper, then runs email auto-verification or starts phone verification. It authorizes any
 * requested app and adds the account keys. The DeviceToken is kept in mToken, so repeated
 * execute() calls skip login, and server error codes are mapped to specific exceptions.
 */
package com.htc.cs.identity.workflow;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.CountryCallingCode;
import com.htc.cs.identity.CountryCallingCodesHelper;
import com.htc.cs.identity.DeviceToken;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.HtcPhoneAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.OOBEHelper;
import com.htc.cs.identity.R;
import com.htc.cs.identity.activity.VerifyPhoneNumberAccountActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.AccountSuspendedException;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.exception.TryPrefixCountryCodeException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.notification.IdentityNotification;
import com.htc.cs.identity.notification.IntentNotificationHelper;
import com.htc.cs.identity.notification.NotificationHelper;
import com.htc.cs.identity.restobj.AuthenticationToken;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.cs.identity.restservice.AuthTicketUtils;
import com.htc.lib1.cs.account.GetRegionsFailedException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

/**
 * A workflow designed to handle Signing in to HTC services
 */
public class SignInWorkflow implements Workflow<Bundle> {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private Context mContext;

    private boolean mOneTimeAccount;

    private NativeAccountSubType mNativeAccountSubType;
    /**
     * The email or phone number as the user typed it; it is used for login, as both name arguments
     * of getAccountName, and for verification.
     */
    private String mUserAccountName;

    /**
     * Never sent directly; login() feeds it with a timestamp into AuthTicketUtils to build the
     * ticket.
     */
    private String mWpHash;

    private String mAppClientId;
    private String mAppId;
    private String mAppScope;
    /**
     * Passed to raiseEmailUnverifiedNotification when email auto-verification fails.
     */
    private boolean mDirectShowMail;

    /**
     * Do not retrieve token again if != null.
     */
    private DeviceToken mToken;
    private String mSourceService;
    /**
     * When true, phone verification is skipped even for an unverified phone account.
     */
    private boolean mIsSignUpAutoSignIn;

    /**
     * context, subType, userAccountName and wpHash are required; because userAccountName is
     * non-empty, isNormalizedPhoneNumber can safely read its first character.
     */
    public SignInWorkflow(Context context, boolean onetimeAccount,
            NativeAccountSubType subType, String userAccountName, String wpHash,
            String clientId, String appId, String appScope, boolean directShowMailUnverified, 
            String sourceService, boolean isAutoSignIn) {

        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (subType == null) {
            throw new IllegalArgumentException("'subType' is null.");
        }
        if (TextUtils.isEmpty(userAccountName)) {
            throw new IllegalArgumentException("'userAccountName' is null or empty.");
        }
        if (TextUtils.isEmpty(wpHash)) {
            throw new IllegalArgumentException("'wpHash' is null or empty.");
        }

        mContext = context;

        mOneTimeAccount = onetimeAccount;

        mNativeAccountSubType = subType;
        mUserAccountName = userAccountName;
        mWpHash = wpHash;

        mAppClientId = clientId;
        mAppId = appId;
        mAppScope = appScope;
        mDirectShowMail = directShowMailUnverified;
        mSourceService = sourceService;
        mIsSignUpAutoSignIn = isAutoSignIn;
    }
    
    @Override
    public Bundle execute() throws TryPrefixCountryCodeException, InvalidCredentialsException,
            AccountSuspendedException, UnexpectedHttpException, UnexpectedIOException,
            UnexpectedNetworkException, UnexpectedExecutionException {
        mLogger.verbose();

        // Stays null when mToken was already set by an earlier run, since login is skipped;
        // verifyPhone then receives null.
        AuthenticationToken loginToken = null;
        String baseUri;
        String profileBaseUri;
        HtcAuthenticatorHelper authHelper;
        try {
            IdentityConfigModel configModel = IdentityConfigModel.get(mContext);
            baseUri = configModel.getConfig().baseUri;

            // The helper is chosen before login so the same subtype rule governs which
            // authenticator later stores the account.
            authHelper = getAuthenticatorHelper();

            if (mToken == null) {
                loginToken = login(mUserAccountName, mWpHash, baseUri);
                mToken = new DeviceToken(loginToken);
            }

            // override service uri
            baseUri = mToken.getServerUri();
            profileBaseUri = mToken.getProfileServerUri();
            // The config model is fetched again and both URIs are overridden; from here on baseUri
            // holds the token's server URI, which addAccount and the authorization step receive.
            configModel = IdentityConfigModel.get(mContext);
            configModel.overrideBaseUri(baseUri);
            configModel.overrideProfileBaseUri(profileBaseUri);

            // If login success, the account exists on the server; use the login name instead of the display name
            AccountNameHelper nameHelper = AccountNameHelper.getInstance(mContext);
            // The typed name goes in both name positions because a successful login shows the
            // account exists under that name.
            String AccountName = 
                    nameHelper.getAccountName(profileBaseUri, mToken.getAuthToken(), mUserAccountName, mUserAccountName, mSourceService);

            // One-time sign-ins skip both account storage and every verification step.
            if (!mOneTimeAccount) {
                // The boolean argument is true only when the source service's sub-name is exactly
                // ":setup".
                authHelper.addAccount(AccountName, 
                                             mToken.getAuthToken(), 
                                             mToken.getRefreshToken(), 
                                             mToken.getAccountId(),
                                             mToken.isEmailVerified(),
                                             mToken.getCountryCode(), baseUri, 
                                             mUserAccountName, ":setup".equals(ServiceNameUtils.extractSubname(mSourceService)),
                                             mToken.getTokenScopes(),
                                             mToken.getProfileServerUri());

                // If the account is added with unverified email, we try to auto verify it.
                if (mNativeAccountSubType == NativeAccountSubType.SUB_TYPE_EMAIL
                        &&  !mToken.isEmailVerified()) {
                    autoVerifyOrRaiseNotification();
                }
                // Phone verification runs only for the phone subtype when the server reports the
                // phone as unverified and this is not the automatic sign-in that follows sign-up.
                if (mNativeAccountSubType == NativeAccountSubType.SUB_TYPE_PHONE 
                    && !mToken.isPhoneVerified() && !mIsSignUpAutoSignIn) {
                    verifyPhone(loginToken);    
                }
            }

            // if user request to authorize a service, do it
            Bundle resultBundle = GrantAccessTokenWorkflow.authorizeServiceOrIgnore(mContext,
                    mAppClientId, mAppId, mAppScope, mToken.getAuthToken(), mOneTimeAccount, baseUri, mSourceService);
            
            // The subtype written here is the fixed value for native accounts, whether email or
            // phone was used.
            resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, AccountName);
            resultBundle.putString("accountSubType", "com.htc.cs");
            resultBundle.putString("accountId", mToken.getAccountId().toString());
            return resultBundle;

        } catch (HtcAccountRestServiceException e) {
            // InvalidCredentials and NeedVerifyAccount are treated alike: for a phone number not
            // starting with '+', such as "0912345678", the caller gets
            // TryPrefixCountryCodeException carrying an example number for the suggested region;
            // otherwise InvalidCredentialsException.
            if (e.getErrorCode() == HtcAccountServiceErrorCode.InvalidCredentials ||
                e.getErrorCode() == HtcAccountServiceErrorCode.NeedVerifyAccount) {
                // If a phone number was entered without country code, regard
                // this error as TryPrefixCountryCodeException.
                if (mNativeAccountSubType == NativeAccountSubType.SUB_TYPE_PHONE &&
                    !isNormalizedPhoneNumber(mUserAccountName)) {
                    throw new TryPrefixCountryCodeException(getExamplePhoneNumber(), e);
                } else {
                    throw new InvalidCredentialsException(e);
                }
            } else if (e.getErrorCode() == HtcAccountServiceErrorCode.AccountSuspended) {
                throw new AccountSuspendedException(e);
            } else {
                // Any other server error code is reported as an HTTP failure using the exception's
                // full string.
                throw new UnexpectedHttpException(e.toString(), e);
            }
        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.toString(), e);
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

    /**
     * Starts the phone verification screen with request code 1, passing the token under
     * CONFIRM_ACCOUNT, the normalized number and isNeedAutoSignIn false; mContext must be an
     * Activity because it is cast for both the OOBE helper and startActivityForResult.
     */
    private void verifyPhone(AuthenticationToken token) throws InvalidCredentialsException {
        if (token == null) {
            // A null token is only logged; the intent is still built and started with a null
            // CONFIRM_ACCOUNT extra.
            mLogger.debug("login in token is null");
        }
        
        mLogger.verbose();
        Bundle bundle = new Bundle();        
        bundle.putSerializable("com.htc.cs.identity.CONFIRM_ACCOUNT", token);
        Intent mIntent =
                new Intent(mContext.getApplicationContext(), VerifyPhoneNumberAccountActivity.class);
        mIntent.putExtras(bundle);
        // Normalization here can throw InvalidCredentialsException, which propagates out of
        // execute() unchanged.
        mIntent.putExtra("phoneNumber", normalizePhoneNumber(mUserAccountName));
        mIntent.putExtra("isNeedAutoSignIn", false);
        ServiceNameUtils.passSourceService2Intent(mIntent, mSourceService);

        OOBEHelper mOOBEHelper = new OOBEHelper((Activity) mContext);
        mOOBEHelper.passOOBEProgress2Intent(mIntent);
        ((Activity) mContext).startActivityForResult(mIntent , 1);
    }

    /**
     * Return a proper helper. Differ by subtype.
     */
    private HtcAuthenticatorHelper getAuthenticatorHelper() {

        // Only the phone subtype gets the phone helper; every other subtype falls through to the
        // general helper.
        if(mNativeAccountSubType == NativeAccountSubType.SUB_TYPE_PHONE)
            return new HtcPhoneAuthenticatorHelper(mContext);
                
        return new HtcAuthenticatorHelper(mContext);

    }

    /**
     * The ticket is derived from wpHash and the current time; phone numbers are normalized to
     * E.164 first, and every non-phone subtype uses the email endpoint.
     */
    private AuthenticationToken login(String userName, String wpHash,
            String baseUri) throws InterruptedException, ConnectivityException, ConnectionException,
            IOException, HttpException, InvalidCredentialsException {

        AuthenticationToken resultToken;

        long authTicketTime = System.currentTimeMillis();
        String authTicket = AuthTicketUtils.getAuthTicket(wpHash, authTicketTime);

        AccountsV2Resource acctResource = new AccountsV2Resource(mContext, baseUri, mSourceService);

        if (mNativeAccountSubType == NativeAccountSubType.SUB_TYPE_PHONE) {
            String mobileNumber = normalizePhoneNumber(userName);
            resultToken = acctResource.signInWithPhoneNumber(mobileNumber, authTicket);
        } else
            resultToken = acctResource.signInWithEmail(userName, authTicket);

        return resultToken;

    }

    private boolean isNormalizedPhoneNumber(String phoneNumber) {
        // Any number already starting with '+' counts as international and is sent unchanged.
        return phoneNumber.charAt(0) == '+';
    }

    /**
         * Normalizing phone number before calling Restful API -> Add international number prefix.
         *
         * @return
         *          Return a normalized phone number string. Add international code
         *          countryCode before a local phone number.
         * @throws InvalidCredentialsException
         *          If the calling codes can't be retrieved or none matches the
         *          suggested country.
         */
    private String normalizePhoneNumber(String phoneNumber)
            throws InvalidCredentialsException {

        // Example: calling code 44 and input "07700900123" give "+447700900123". parseLong drops
        // the leading zero. Non-digits are removed first, and a number that still cannot be
        // parsed is reported as invalid credentials.
        if (!isNormalizedPhoneNumber(phoneNumber)) {
            CountryCallingCodesHelper ccHelper = CountryCallingCodesHelper.get(mContext);
            try {
                // Blocks until the calling-code table is loaded; if loading fails, the failure is
                // reported as invalid credentials.
                ccHelper.blockingGetCallingCodes();
            } catch (GetRegionsFailedException e) {
                throw new InvalidCredentialsException();
            }

            RegionsHelper regionsHelper = RegionsHelper.get(mContext);
            // The prefix comes from the region RegionsHelper suggests, not from the number itself,
            // so a local number from another country gets the wrong prefix.
            String countryCode = regionsHelper.getSuggestedCountryCode();
            CountryCallingCode cc = ccHelper.findCallingCodeByIsoCode(countryCode);
            if (cc == null) {
                throw new InvalidCredentialsException();
            }
            int countryCallingCode = cc.getCallingCode();

            Phonenumber.PhoneNumber phoneNumberObj = new Phonenumber.PhoneNumber();
            phoneNumberObj.setCountryCode(countryCallingCode);
            try {
                phoneNumberObj.setNationalNumber(Long.parseLong(PhoneNumberUtil.normalizeDigitsOnly(phoneNumber)));
            } catch (NumberFormatException e) {
                throw new InvalidCredentialsException();
            }
            // E.164 output is '+' followed by the calling code and national number, so the result
            // also passes isNormalizedPhoneNumber.
            phoneNumber = PhoneNumberUtil.getInstance().format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.E164);
        }

        return phoneNumber;      
        
    }

    /**
     * Builds the hint shown with TryPrefixCountryCodeException from libphonenumber's example
     * number for the suggested region, formatted E.164.
     */
    private String getExamplePhoneNumber() {
        String countryCode = RegionsHelper.get(mContext).getSuggestedCountryCode();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        return phoneUtil.format(phoneUtil.getExampleNumber(countryCode), PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * Runs AutoVerifyEmailWorkflow synchronously on the calling thread; on success it posts
     * EMAIL_VERIFIED, otherwise the unverified-email notification with mDirectShowMail.
     */
    private void autoVerifyOrRaiseNotification() {
        NotificationHelper notHelper = new NotificationHelper(mContext);
        IntentNotificationHelper intentNotificationHelper =
                new IntentNotificationHelper(notHelper, R.drawable.stat_notify_htc_direct);

        AutoVerifyEmailWorkflow autoVerifyWF =
                new AutoVerifyEmailWorkflow(mContext, mUserAccountName, mSourceService);

        if (autoVerifyWF.execute()) {
            mLogger.debug("Auto-verify successed. Show notification.");
            notHelper.notify(IdentityNotification.EMAIL_VERIFIED, R.drawable.stat_notify_htc_direct);
        } else {
            mLogger.debug("Auto-verify failed. Show unverified notification.");
            intentNotificationHelper.raiseEmailUnverifiedNotification(mDirectShowMail);
        }
    }
}
