/*
 * Signs up a new account by email against the chosen region's server and returns a Bundle naming
 * the account and carrying any granted access token. execute points the identity configuration at
 * the region's service and profile URIs, creates the REST resource on first use, then runs
 * createAccount. createAccount sends the sign-up request, re-points the configuration at the URIs
 * returned with the token, and resolves the account name. Unless the account is one-time, it also
 * stores the account and handles email verification, and it always asks for an access token for
 * the calling app. Network, HTTP, IO and interruption failures are turned into the identity
 * module's exception types in execute, while captcha and confirmation demands reach callers as
 * NeedCaptchaException and NeedSignupConfirmException.
 */
package com.htc.cs.identity.workflow;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.htc.cs.identity.AccountNameHelper;
import com.htc.cs.identity.DeviceToken;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.EmailNotAvailableException;
import com.htc.cs.identity.exception.NeedCaptchaException;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.notification.IdentityNotification;
import com.htc.cs.identity.notification.IntentNotificationHelper;
import com.htc.cs.identity.notification.NotificationHelper;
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
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

/**
 * Every sign-up input is fixed at construction, so answering a captcha or confirmation demand
 * means building a new instance with the new values.
 */
public class SignUpWorkflow implements Workflow<Bundle> {

    //--------------------------------------------------------------------
    // FIELDS

    private Context mContext;
    /**
     * When true, createAccount skips adding the account and the email-verification step, and the
     * flag is passed on to the access-token grant.
     */
    private boolean mOneTimeAccount;
    private String mEmailAddress;
    private String mFirstName;      // Optional
    private String mLastName;       // Optional
    private String mDisplayName;    // Optional
    /**
     * The constructor always overwrites both birth fields with its arguments, so these defaults of
     * 1 never reach the request for an instance built through it.
     */
    private int mMonthOfBirth = 1;  // Optional
    private int mDayOfBirth = 1;    // Optional
    private String mInfinityTag;
    private String mAppClientId;
    private String mAppId;
    private String mAppScope;
    private IdentityRegion mRegion;
    private boolean mSendEmailAboutProducts;
    /**
     * Required non-empty by the constructor and sent unchanged to signUpWithEmail.
     */
    private String mHashedPassword;
    /**
     * These three captcha values go straight into the sign-up request; a rejected captcha comes
     * back as a NeedCaptchaException carrying a fresh image key and URL.
     */
    private String mCaptchaImageKey;
    private String mCaptchaResponse;
    private String mCaptchaNonce;
    private boolean mConfirm;
    /**
     * Passed to the REST resource, to account-name resolution and to the grant; if its subname is
     * ":setup", addAccount receives true for that argument.
     */
    private String mSourceService;
    private String mIsShowFirstName;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Stays null until initRestService runs, and after that is reused for the life of the
     * instance.
     */
    private AccountsV2Resource mRestService;

    //--------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------

    public SignUpWorkflow(Context context, boolean oneTimeAccount, String emailAddress, String firstName, String lastName,
            String displayName, int monthOfBirth, int dayOfBirth, String infinityTag, String appClientId, String appId,
            String appScope, IdentityRegion region, boolean sendEmailAboutProducts, String hashedPassword, String captchaImageKey,
            String captchaResponse, String captchaNonce, boolean confirm, String sourceService, String isShowFirstName) {
        // Only context, email address, region and hashed password are checked; all other strings
        // may be null and are forwarded as given.
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("'emailAddress' is null or empty.");
        }
        if (region == null) {
            throw new IllegalArgumentException("'region' is null.");
        }
        if (TextUtils.isEmpty(hashedPassword)) {
            throw new IllegalArgumentException("'hashedPassword' is null or empty.");
        }

        mContext = context;
        mOneTimeAccount = oneTimeAccount;
        mEmailAddress = emailAddress;
        mFirstName = firstName;
        mLastName = lastName;
        mDisplayName = displayName;
        mMonthOfBirth = monthOfBirth;
        mDayOfBirth = dayOfBirth;
        mInfinityTag = infinityTag;
        mAppClientId = appClientId;
        mAppId = appId;
        mAppScope = appScope;
        mRegion = region;
        mSendEmailAboutProducts = sendEmailAboutProducts;
        mHashedPassword = hashedPassword;
        mCaptchaImageKey = captchaImageKey;
        mCaptchaResponse = captchaResponse;
        mCaptchaNonce = captchaNonce;
        mConfirm = confirm;
        mSourceService = sourceService;
        mIsShowFirstName = isShowFirstName;
    }

    //--------------------------------------------------------------------
    // IMPLEMENT Workflow METHODS
    //--------------------------------------------------------------------

    @Override
    public Bundle execute() throws UnexpectedException, ModelException {
        mLogger.verbose();
            
        try {
            // Set up the service URL and the profile service URL
            IdentityConfigModel config = IdentityConfigModel.get(mContext);
            // Both overrides must be in place before initRestService, which builds the resource
            // from the same region server URI.
            config.overrideBaseUri(mRegion.getServerUri());
            config.overrideProfileBaseUri(mRegion.getProfileServerUri());
            
            // Initialize the REST service
            initRestService();

            // Work through the sign up process.
            return createAccount();
        } catch (HtcAccountRestServiceException e) {
            // Only the EmailInUse service error gets its own exception; every other service error
            // code becomes UnexpectedHttpException.
            if (e.getErrorCode() == HtcAccountServiceErrorCode.EmailInUse) {
                throw new EmailNotAvailableException(e);
            }
            else {
                throw new UnexpectedHttpException(e.toString(), e);                
            }
        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.toString(), e);
        } catch (IOException e) {
            // This also covers the IOException that createAccount raises when the sign-up response
            // cannot be parsed.
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);            
        } catch (ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);            
        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        } catch (ModelException e) {
            // NeedSignupConfirmException is rebuilt with its confirm account and NeedCaptchaException
            // passes as it is, so callers can still read them. Any other ModelException is
            // rewrapped as a base ModelException with the same message.
            if (e instanceof NeedSignupConfirmException) {
                // Rethrow keeping the confirm account
                throw new NeedSignupConfirmException(((NeedSignupConfirmException)e).getConfirmAccount(), e);
            } else if (e instanceof NeedCaptchaException) {
                // A captcha demand is rethrown as is, so callers keep the new captcha image key
                // and URL.
                throw e;
            } else {
                throw new ModelException(e.getMessage(), e);
            }
        } 
    }
    
    //--------------------------------------------------------------------
    // PRIVATE METHODS
    //--------------------------------------------------------------------

    private Bundle createAccount() throws HttpException, IOException, 
        ConnectionException, ConnectivityException, InterruptedException, NeedCaptchaException, NeedSignupConfirmException {
        
        HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(mContext);
        
        DeviceToken token;
        try {
            // Any failure here happens before the configuration is re-pointed and before any
            // account is stored.
            token = new DeviceToken(mRestService.signUpWithEmail(mEmailAddress, mFirstName, mLastName, mDisplayName, mMonthOfBirth,
                    mDayOfBirth, mInfinityTag, mHashedPassword, mRegion, mCaptchaImageKey, mCaptchaResponse, mCaptchaNonce, 
                    mSendEmailAboutProducts, mConfirm, mIsShowFirstName));  
            Log.d("htcAccount_signup" ,"token received");
        } catch (BadCaptchaException e) {
            // The server rejected or required a captcha; its new image key and URL are handed back
            // so the user can answer it.
            throw new NeedCaptchaException(e.getCaptchaImageKey(), e.getCaptchaImageUrl());
        } catch (ConfirmRequiredException e) {
            // The server wants the sign-up confirmed first; execute later rebuilds this exception
            // with the same confirm account.
            throw new NeedSignupConfirmException(e.getConfirmAccount());
        } catch (IllegalArgumentException e) {
            // Response body is unparseable
            throw new IOException(e.getMessage(), e);
        }

        // Use the service URLs returned with the token.
        IdentityConfigModel config = IdentityConfigModel.get(mContext);
        // The token's URIs replace the region's, so every later call, including the account-name
        // lookup and the grant, uses the server that issued the token.
        config.overrideBaseUri(token.getServerUri());
        config.overrideProfileBaseUri(token.getProfileServerUri());

        // Resolve the account name
        String accountName = AccountNameHelper.getInstance(mContext).getAccountName(token.getProfileServerUri(),
                token.getAuthToken(), mEmailAddress, mEmailAddress, mSourceService);
        // The account name is resolved even for one-time accounts because it goes into the
        // returned bundle; in that case nothing is stored and no verification runs.
        if (!mOneTimeAccount) {
            // Add the HTC account to the account manager.
            accountHelper.addAccount(
                     accountName, token.getAuthToken(), token.getRefreshToken(), token.getAccountId(),
                     token.isEmailVerified(), token.getCountryCode(), token.getServerUri(),
                     mEmailAddress, (":setup".equals(ServiceNameUtils.extractSubname(mSourceService))),
                     token.getTokenScopes(), token.getProfileServerUri());
        
            // Auto-verify or raise needToVerifyEmail notification.
            if (!token.isEmailVerified()) {
                // Runs only for a stored account whose token reports the email as unverified.
                autoVerifyOrRaiseNotification(token);
            }
        }

        // Grant the access token.
        Bundle bundle = GrantAccessTokenWorkflow.authorizeServiceOrIgnore(mContext, mAppClientId, mAppId,
                mAppScope, token.getAuthToken(), mOneTimeAccount, token.getServerUri(), mSourceService);
        // The grant's bundle is extended with the account name, a fixed account subtype and the
        // account id as a string.
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        bundle.putString("accountSubType", "com.htc.cs");
        bundle.putString("accountId", token.getAccountId().toString());
        
        return bundle;
    }
    
    /**
     * Initialize the mRestService (AccountsV2Resource).
     */
    private void initRestService() {
        // The resource is bound to the region's server URI as given at construction, not to the
        // URI returned later with the token.
        if (mRestService == null) {
            mRestService = new AccountsV2Resource(mContext, mRegion.getServerUri(), mSourceService);
        }
    }
    
    // Tries to auto-verify the email address.  If that fails,
    // it raises the needToVerifyEmail notification
    private void autoVerifyOrRaiseNotification(DeviceToken token) {
        // Auto-verification runs synchronously on the caller's thread, and only its true or false
        // result picks which of the two notifications is shown.
        NotificationHelper helper = new NotificationHelper(mContext);
        
        IntentNotificationHelper ihelper = new IntentNotificationHelper(helper, R.drawable.stat_notify_htc_direct);

        if (new AutoVerifyEmailWorkflow(mContext, mEmailAddress, mSourceService).execute()) {
            mLogger.debug("Auto-verify successed. Show notification.");
            // On success the email-verified notification is posted with the same small icon used
            // by the unverified notification helper.
            helper.notify(IdentityNotification.EMAIL_VERIFIED, R.drawable.stat_notify_htc_direct);
            
        } else {
            mLogger.debug("Auto-verify failed. Show unverified notification.");
            // On failure the email-unverified notification is raised through the intent helper.
            ihelper.raiseEmailUnverifiedNotification(false);
        }
    }
}
