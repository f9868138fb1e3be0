/*
 * Requests the password-recovery SMS code for a phone number and returns the server's verification
 * info in a Bundle. The constructor checks and stores the phone number, optional backup email,
 * birthday, captcha fields and confirm flag. execute resolves the server URI, creates the REST
 * resource on first use and calls sendCodeForPhoneNumber. It turns server error codes and REST
 * exceptions into workflow exceptions, such as needing a captcha or confirmation, or having
 * exceeded resends. Those exceptions carry the data the caller needs for its next attempt.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.ChooseAndConfirmException;
import com.htc.cs.identity.exception.ExceedMaxResendException;
import com.htc.cs.identity.exception.NeedCaptchaException;
import com.htc.cs.identity.exception.NeedChooseAndConfirmException;
import com.htc.cs.identity.exception.NeedSendToBackUpEmailException;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.PhoneNumberNotExistException;
import com.htc.cs.identity.exception.SendToBackUpEmailException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.exception.UseTrustDeviceException;
import com.htc.cs.identity.restobj.ForgotPasswordSMSVerificationInfo;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.cs.identity.restservice.BadCaptchaException;
import com.htc.cs.identity.restservice.ConfirmRequiredException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class SendCodeForPhoneNumberWorkflow implements Workflow<Bundle>
{
    private Context mContext;
    private String mServerUri;
    private String mCountryCode;
    private String mNationalNumber;
    private String mBackUpEmailAddress;
    private String mBirthday;
    /**
     * These three captcha fields are passed straight through to the server; they are null-tolerant
     * and only matter after a captcha has been demanded.
     */
    private String mCaptchaImageKey;
    private String mCaptchaResponse;
    private String mCaptchaNonce;
    /**
     * Forwarded as the last argument of the SMS request.
     */
    private boolean mConfirm;
    private String mSourceService;
    
    /**
     * Created lazily in execute and kept, so repeated execute calls on one instance share the same
     * resource.
     */
    private AccountsV2Resource mRestService;
    
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    
    public SendCodeForPhoneNumberWorkflow(Context context, String serverUri, String countryCode,
            String nationalNumber, String backUpEmailAddress, String birthday, 
            String captchaImageHash, String captchaCode, String captchaNonce, boolean confirm, String sourceService)
    {
        if (context == null)
            throw new IllegalArgumentException("'context' is null.");
        // Only country code and national number are required; the remaining strings may be null or
        // empty and are forwarded as given.
        if (TextUtils.isEmpty(countryCode))
            throw new IllegalArgumentException("'countryCode' is null or empty.");
        if (TextUtils.isEmpty(nationalNumber))
            throw new IllegalArgumentException("'nationalNumber' is null or empty.");
        
        mContext = context;
        mServerUri = serverUri;
        mCountryCode = countryCode;
        mNationalNumber = nationalNumber;
        mBackUpEmailAddress = backUpEmailAddress;
        mBirthday = birthday;
        mCaptchaImageKey = captchaImageHash;
        mCaptchaResponse = captchaCode;
        mCaptchaNonce = captchaNonce;
        mConfirm = confirm;
        mSourceService = sourceService;
    }
    
    @Override
    public Bundle execute() throws UnexpectedHttpException, UnexpectedIOException,
            UnexpectedNetworkException, UnexpectedExecutionException, NeedCaptchaException,
            NeedSignupConfirmException, PhoneNumberNotExistException, UseTrustDeviceException, NeedChooseAndConfirmException, 
            NeedSendToBackUpEmailException, ExceedMaxResendException
    {
        mLogger.verbose();
        try
        {
            String baseUri = mServerUri;
            // An empty server URI falls back to the configured base URI.
            if (TextUtils.isEmpty(baseUri))
                baseUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
            if (mRestService == null)
                mRestService = new AccountsV2Resource(mContext, baseUri, mSourceService);

            return sendCodeForPhoneNumber();
        }
        catch (HtcAccountRestServiceException e)
        {
            // Known error codes become specific exceptions the caller can act on; for example
            // NeedCaptcha leads to a retry with captcha fields filled in.
            if (e.getErrorCode() == HtcAccountServiceErrorCode.NeedCaptcha)
            {
                throw new NeedCaptchaException(null, null);
            }
            else if (e.getErrorCode() == HtcAccountServiceErrorCode.PhoneNumberNotExist)
            {
                throw new PhoneNumberNotExistException();
            }
            else if (e.getErrorCode() == HtcAccountServiceErrorCode.PleaseUseTrustDevice)
            {
                throw new UseTrustDeviceException();
            }
            else if (e.getErrorCode() == HtcAccountServiceErrorCode.ExceedResendTimes)
            {
                throw new ExceedMaxResendException();
            }
            // Any other service error code is reported as a generic HTTP failure, keeping the
            // original exception as its cause.
            throw new UnexpectedHttpException(e.toString(), e);
        }
        catch (HttpException e)
        {
            throw new UnexpectedHttpException(e.toString(), e);
        }
        catch (IOException e)
        {
            throw new UnexpectedIOException(e.getMessage(), e);
        }
        catch (ConnectionException e)
        {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        }
        catch (ConnectivityException e)
        {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Exceptions thrown directly by the REST call are translated here, before execute's catch
     * blocks see anything. The Need* exceptions thrown here pass through execute unchanged because
     * execute declares them.
     */
    private Bundle sendCodeForPhoneNumber() throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException, NeedCaptchaException, NeedSignupConfirmException, 
            NeedChooseAndConfirmException, NeedSendToBackUpEmailException
    {
        ForgotPasswordSMSVerificationInfo info = null;
        try
        {
            info = mRestService.sendSMSVerificationCodeForForgotPassword(mCountryCode, mNationalNumber,
                                                                         mBackUpEmailAddress, mBirthday,
                                                                         mCaptchaImageKey, mCaptchaResponse, mCaptchaNonce, mConfirm);
        }
        catch (BadCaptchaException e)
        {
            throw new NeedCaptchaException(null, null);
        }
        catch (ConfirmRequiredException e)
        {
            // The account to confirm is carried forward so the caller can ask the user about it.
            throw new NeedSignupConfirmException(e.getConfirmAccount());
        }
        catch (ChooseAndConfirmException e)
        {
            // Phone number, backup email and captcha nonce are carried forward so the next request
            // can be rebuilt after the user chooses.
            throw new NeedChooseAndConfirmException(e.getCountryCode(), e.getNationalNumber(), e.getBackUpEmailAddress(), e.getCaptchaNonce());
        }
        catch (SendToBackUpEmailException e)
        {
            throw new NeedSendToBackUpEmailException(e.getBackUpEmailAddress());
        }
        catch (IllegalArgumentException e)
        {
            // An argument error is rewrapped as IOException, which execute then reports as
            // UnexpectedIOException, so callers never see IllegalArgumentException from the
            // request.
            throw new IOException(e.getMessage(), e);
        }
        
        Bundle resultBundle = new Bundle();
        // The verification info is returned under this key.
        resultBundle.putSerializable("com.htc.cs.identity.CONFIRM_ACCOUNT", info);
        return resultBundle;
    }
    
}
