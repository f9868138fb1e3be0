/*
 * Refreshes the locally stored email-verification status from the account profile. It gets the
 * default auth token, fetches the profile with it, and writes the profile's isVerified flag into
 * user data. When the server reports the token expired, it invalidates that token and runs execute
 * again, which obtains a new one. The returned string is the auth key used by the pass that
 * succeeded. Library and network exceptions are mapped to the identity module's Unexpected*
 * exceptions, and a re-sign-in requirement to InvalidCredentialsException.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.exception.ReSignInRequiredException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restobj.HtcAccountProfileV2;
import com.htc.cs.identity.restservice.ProfileResource;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class CheckEmailVerifiedWorkflow implements Workflow<String> {

    private Context mContext;
    private String mServerUri;
    private HtcAuthenticatorHelper mAccountHelper;
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	private String mSourceService = null;

    public CheckEmailVerifiedWorkflow(Context context, String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        mContext = context;
        mAccountHelper = new HtcAuthenticatorHelper(context);
        // The profile server URI is resolved once at construction and reused by every execute,
        // including retries.
        mServerUri = ProfileResource.getProfileServerUri(context);
        mSourceService = sourceService;
    }

    @Override
	public String execute() throws UnexpectedAccountException,
			UnexpectedHttpException, UnexpectedIOException,
			UnexpectedNetworkException, UnexpectedExecutionException,
                    InvalidCredentialsException {
    	
    	mLogger.verbose();
    	
    	String authKey = null;
        try {
            //  Get the auth key.
            authKey = mAccountHelper.getDefaultAuthToken();
        } catch (ReSignInRequiredException e) {
        	// Re-signIn required
            throw new InvalidCredentialsException(e);
        } catch (Exception e) {
        	// Unexpected error
            throw new UnexpectedAccountException(e.getMessage(), e);
        }

        // The profile request and the status write share one try, so a missing account during the
        // write is also mapped to UnexpectedAccountException.
        try {
            ProfileResource resource = new ProfileResource(mContext, mServerUri, authKey, mSourceService);
            HtcAccountProfileV2 myProfile = resource.getAccountProfile();
            
            UserDataHelper userDataHelper = mAccountHelper.getUserDataHelper();
            userDataHelper.setEmailVerificationStatus(myProfile.isVerified);
        } catch (HtcAccountRestServiceException.TokenExpiredException e2) {
            //  Expired!
            //  Remove the auth key and try again.
            mAccountHelper.invalidateAuthToken(authKey);
            // The recursive call returns the key from the retry, so the caller receives the fresh
            // key rather than the expired one; recursion continues as long as the server keeps
            // reporting expiry.
            authKey = execute();
		} catch (HtcAccountRestServiceException e) {
			throw new UnexpectedHttpException(e.getMessage(), e);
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
		} catch (HtcAccountNotExistsException e) {
			throw new UnexpectedAccountException(e.getMessage(), e);
		}
        return authKey;
    }
}
