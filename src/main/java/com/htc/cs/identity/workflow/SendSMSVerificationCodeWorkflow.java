/*
 * Asks the server to resend an SMS verification code, either for sign-up or for password recovery,
 * and returns the resulting verification info. The caller picks the case with ResendTarget and
 * supplies the jwt token from the earlier send. execute resolves the server URI and builds a fresh
 * REST resource on every call. It then maps known service error codes to specific exceptions; all
 * other failures become generic HTTP, IO, network or execution exceptions.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.AccountVerifiedException;
import com.htc.cs.identity.exception.ExceedLifeTimeException;
import com.htc.cs.identity.exception.ExceedMaxResendException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restobj.SMSVerificationInfo;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class SendSMSVerificationCodeWorkflow implements Workflow<SMSVerificationInfo>
{

    /**
     * Chooses which resend endpoint execute calls.
     */
    public static enum ResendTarget
    {
        FOR_SIGN_UP_VERIFY, FOR_RESET_PASSWORD_VERIFY,
    }

    private ResendTarget mTarget;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Context mContext;
    /**
     * Token from the earlier code request; it is sent with both kinds of resend.
     */
    private String m_jwt_token = null;
    private String mServerBaseUri;
    private String mSourceService;
    /**
     * Used only for FOR_SIGN_UP_VERIFY and may be null; the password-recovery resend ignores it.
     */
    private String mAuthKey;
    
    public SendSMSVerificationCodeWorkflow(Context context, ResendTarget target, String jwt_token, String serverUri, String sourceService, String authKey)
    {
        if (context == null)
            throw new IllegalArgumentException("'context' is null.");
        if (target == null)
            throw new IllegalArgumentException("'target' is null.");
        // The jwt token and source service must be non-empty, while serverUri and authKey are
        // optional.
        if (TextUtils.isEmpty(jwt_token))
            throw new IllegalArgumentException("'jwt_token' is null or empty.");
        if (TextUtils.isEmpty(sourceService))
            throw new IllegalArgumentException("'sourceService' is null.");
        
        mContext = context;
        this.mTarget = target;
        m_jwt_token = jwt_token;
        this.mServerBaseUri = serverUri;
        mSourceService = sourceService;
        mAuthKey = authKey;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.htc.lib1.cs.workflow.Workflow#execute()
     */
    @Override
    public SMSVerificationInfo execute() throws UnexpectedHttpException, UnexpectedIOException,
            UnexpectedNetworkException, UnexpectedExecutionException, AccountVerifiedException,
            ExceedMaxResendException, ExceedLifeTimeException
    {
        mLogger.verbose();
        try
        {
            String baseUri;
            // An empty server URI falls back to the configured base URI.
            if (TextUtils.isEmpty(mServerBaseUri))
                baseUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
            else
                baseUri = mServerBaseUri;

            // A new resource is made per execute call, so nothing is shared between runs.
            AccountsV2Resource mRestService = new AccountsV2Resource(mContext, baseUri, mSourceService);
            
            SMSVerificationInfo smsVerificationInfo = null;
            // Only FOR_SIGN_UP_VERIFY sends the auth key; the other target takes the else branch
            // and sends just the jwt token.
            if (this.mTarget == ResendTarget.FOR_SIGN_UP_VERIFY)
            {
                smsVerificationInfo = mRestService.reSendSMSVerificationCodeForSignUp(m_jwt_token, mAuthKey);
            }
            else
            {
                smsVerificationInfo = mRestService.reSendSMSVerificationCodeForForgotPassword(m_jwt_token);
            }

            return smsVerificationInfo;
        }
        catch (HtcAccountRestServiceException e)
        {
            if (e.getErrorCode() == HtcAccountServiceErrorCode.AccountIsAlreadyVerified)
            {
                throw new AccountVerifiedException(e);
            }
            else if (e.getErrorCode() == HtcAccountServiceErrorCode.ExceedResendTimes)
            {
                throw new ExceedMaxResendException(e);
            }
            else if (e.getErrorCode() == HtcAccountServiceErrorCode.InvalidCredentials)
            {
                throw new ExceedLifeTimeException(e);
            }
            // Unrecognised service error codes become a generic HTTP failure, keeping the original
            // exception as its cause.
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

}
