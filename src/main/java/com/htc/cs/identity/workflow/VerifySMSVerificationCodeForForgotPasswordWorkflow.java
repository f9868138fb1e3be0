/*
 * Checks an SMS verification code during password recovery and returns a Bundle with the
 * reset-password id issued by the server plus the source service. execute builds the REST resource
 * from the base URI currently held in the identity configuration, then verifySMSVerificationCode
 * sends the code id and code and reads the id from the JSON reply. Service errors for email in
 * use, a wrong code, too many retries and an expired code each get their own exception. Other
 * service errors and transport failures become the module's unexpected-exception types.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.EmailNotAvailableException;
import com.htc.cs.identity.exception.ExceedLifeTimeException;
import com.htc.cs.identity.exception.ExceedMaxRetryException;
import com.htc.cs.identity.exception.IncorrectCodeException;
import com.htc.cs.identity.exception.NeedCaptchaException;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike sign-up, no region is taken; the server is whatever base URI the configuration holds when
 * execute runs.
 */
public class VerifySMSVerificationCodeForForgotPasswordWorkflow implements Workflow<Bundle> {

    //--------------------------------------------------------------------
    // FIELDS

    private Context mContext;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private AccountsV2Resource mRestService;
    private String mVerificationCodeId = null;
    private String mVerificationCode = null;
    private String mSourceService;

    //--------------------------------------------------------------------
    // PUBLIC METHODS
    //--------------------------------------------------------------------

    /**
     * Constructor
     * @param context : Context
     * @param verificationId : id of the SMS verification code
     * @param verificationCode : SMS verification code
     * @param sourceService : source service
     */
    public VerifySMSVerificationCodeForForgotPasswordWorkflow(Context context , String verificationId, 
          String verificationCode, String sourceService) {

        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        // Only the code is required; the code id is not checked and is sent as given, null
        // included.
        if (TextUtils.isEmpty(verificationCode)) {
            throw new IllegalArgumentException("'verificationCode' is null or empty.");
        }

        mContext = context;
        mVerificationCodeId = verificationId;
        mVerificationCode = verificationCode;
        mSourceService = sourceService;
    }

    //--------------------------------------------------------------------
    // IMPLEMENT Workflow METHODS
    //--------------------------------------------------------------------

    @Override
    public Bundle execute() throws UnexpectedHttpException, UnexpectedIOException, 
    UnexpectedNetworkException, EmailNotAvailableException, UnexpectedExecutionException, 
    NeedCaptchaException, NeedSignupConfirmException, ExceedLifeTimeException, 
    ExceedMaxRetryException, IncorrectCodeException {

        mLogger.verbose();

        try {
            // Get the service URL from configuration
            IdentityConfigModel config = IdentityConfigModel.get(mContext);
            // Read on each execute, but only used the first time because the resource is then
            // kept.
            String baseUri = config.getConfig().baseUri;

            // Initialize the REST service
            if (mRestService == null)  {
                // Built once per instance, so a later configuration change does not move an
                // existing instance to a new server.
                mRestService = new AccountsV2Resource(mContext, baseUri, mSourceService);
            }

            // Verify the SMS code.
            return verifySMSVerificationCode();
        } catch (HtcAccountRestServiceException e) {
            if (e.getErrorCode() == HtcAccountServiceErrorCode.EmailInUse) {
                throw new EmailNotAvailableException(e);
            }
            else if (e.getErrorCode() == HtcAccountServiceErrorCode.BadVerificationCode) {
                // A wrong code maps to IncorrectCodeException, letting the caller ask the user to
                // retry.
                throw new IncorrectCodeException(e);
            }
            else if (e.getErrorCode() == HtcAccountServiceErrorCode.ExceedMaxRetry) {
                // Too many attempts and an expired code get separate exceptions, so callers can
                // tell them apart from a wrong code.
                throw new ExceedMaxRetryException(e);
            }
            else if (e.getErrorCode() == HtcAccountServiceErrorCode.ExceedLifeTime) {
                throw new ExceedLifeTimeException(e);
            }
            else {
                // Any other service error code falls through to a generic HTTP failure.
                throw new UnexpectedHttpException(e.toString(), e);                
            }
        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.toString(), e);
        } catch (IOException e) {
            // Also reached when the reply is not valid JSON, since verifySMSVerificationCode
            // rethrows parse failures as IOException.
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);            
        } catch (ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);            
        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }
    }

    //--------------------------------------------------------------------
    // PRIVATE METHODS
    //--------------------------------------------------------------------

    private Bundle verifySMSVerificationCode() throws HttpException, IOException, 
    ConnectionException, ConnectivityException, InterruptedException, NeedCaptchaException, NeedSignupConfirmException  {

        // Stays null when the reply has no resetPasswordId key, and the bundle then carries null
        // under the data key.
        String resetPasswordId = null;
        try {

            String returnedPayload = mRestService.verifySMSVerificationCodeForForgotPassword(mVerificationCodeId, mVerificationCode);
            // A reply that is not a JSON object throws JSONException here.
            JSONObject obj = new JSONObject(returnedPayload);

            if (obj.has("resetPasswordId")) {
                resetPasswordId = obj.getString("resetPasswordId");
            }
        } catch (BadCaptchaException e) {
            // Captcha and confirmation demands are passed on in the same form as in sign-up.
            throw new NeedCaptchaException(e.getCaptchaImageKey(), e.getCaptchaImageUrl());
        } catch (ConfirmRequiredException e) {
            throw new NeedSignupConfirmException(e.getConfirmAccount());
        } catch (IllegalArgumentException e) {
            // Response body is unparseable
            throw new IOException(e.getMessage(), e);
        } catch (JSONException e) {
            // Parse failures are treated as IO failures, so the caller sees UnexpectedIOException.
            throw new IOException(e.getMessage(), e);
        }

        // Store the reset password id
        Bundle bundle = new Bundle();
        // The reset-password id is stored under this fixed key for the next password-reset step.
        bundle.putString("com.htc.cs.identity.DATA_INTENT", resetPasswordId);
        // Store source service
        bundle.putString("sourceservice", mSourceService);

        return bundle;
    }
}
