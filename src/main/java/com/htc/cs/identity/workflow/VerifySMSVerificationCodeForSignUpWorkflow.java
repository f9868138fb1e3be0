/*
 * Verifies an SMS code entered during sign-up against the accounts service and turns each failure
 * into an identity exception the caller can react to. execute reads the base URI from the identity
 * config, builds the REST client if needed, then sends one verification request. Wrong,
 * over-retried and expired codes get their own exceptions; other service and transport failures
 * become the matching Unexpected exception. A normal return of null means the code was accepted.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.ExceedLifeTimeException;
import com.htc.cs.identity.exception.ExceedMaxRetryException;
import com.htc.cs.identity.exception.IncorrectCodeException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class VerifySMSVerificationCodeForSignUpWorkflow implements Workflow<Void>{
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Context mContext;
    private String m_jwt_token = null;
    private String mVerificationCode = null;
    private AccountsV2Resource mRestService;
    private String mSourceService;
    private String mAuthKey;

    /**
     * context, jwt_token and verificationCode must be non-null and non-empty or an
     * IllegalArgumentException is thrown; source_service and auth_key are stored unchecked and
     * passed through as given, so either may be null.
     */
    public VerifySMSVerificationCodeForSignUpWorkflow(Context context, String jwt_token,
            String verificationCode, String source_service, String auth_key) {
        if ( context == null ) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if ( TextUtils.isEmpty(jwt_token) ) {
            throw new IllegalArgumentException("'jwt_token' is null or empty.");
        }
        if ( TextUtils.isEmpty(verificationCode) ) {
            throw new IllegalArgumentException("'verificationCode' is null or empty.");
        }
        this.mContext = context;
        this.m_jwt_token = jwt_token;
        this.mVerificationCode = verificationCode;
        mSourceService = source_service;
        mAuthKey = auth_key;
    }

    @Override
    public Void execute() throws IncorrectCodeException, ExceedMaxRetryException, ExceedLifeTimeException, UnexpectedHttpException, UnexpectedIOException, UnexpectedNetworkException, UnexpectedExecutionException{
    	mLogger.verbose();
        try {
            // The base URI is read on every run but only takes effect the first time, because
            // initRestService keeps an existing client.
            String baseUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
            initRestService(baseUri);
            verifySMSVerificationCode();
        } catch ( HtcAccountRestServiceException e ) {
        	// Only these three service error codes get dedicated exceptions; any other code from
        	// the service is reported as an unexpected HTTP failure.
        	if(e.getErrorCode() ==  HtcAccountServiceErrorCode.BadVerificationCode){
        		throw new IncorrectCodeException(e);
        	}else if(e.getErrorCode() == HtcAccountServiceErrorCode.ExceedMaxRetry){
        		throw new ExceedMaxRetryException(e);
        	}else if(e.getErrorCode() == HtcAccountServiceErrorCode.ExceedLifeTime){
        		throw new ExceedLifeTimeException(e);
        	}else{
        	    throw new UnexpectedHttpException(e.toString(), e);
        	}
        }catch ( HttpException e) {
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
        return null;
    }

    /**
     * Sends the token, code and auth key in one call; mRestService must already be built by
     * initRestService.
     */
    private void verifySMSVerificationCode() throws HttpException, IOException, ConnectionException, ConnectivityException, InterruptedException {
        try {
            mRestService.verifySMSVerificationCodeForSignUp(m_jwt_token, mVerificationCode, mAuthKey);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }

        return;
    }

    /**
     * Creates the client only once per workflow instance, so later calls ignore base_uri.
     */
    private void initRestService(String base_uri) {
        if (mRestService == null){
            mRestService = new AccountsV2Resource(mContext, base_uri, mSourceService);
        }
    }
}
