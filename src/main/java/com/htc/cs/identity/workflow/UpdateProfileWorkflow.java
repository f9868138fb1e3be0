/*
 * Sends a profile map to the profile server as the device's default account. execute first gets
 * that account's auth token, turning a re-sign-in requirement into InvalidCredentialsException and
 * any other failure into UnexpectedAccountException. It then looks up the profile server URI and
 * calls updateAccountProfile, turning transport failures into the module's unexpected-exception
 * types. On success it returns null.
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
import com.htc.cs.identity.restservice.ProfileResource;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.util.Map;

/**
 * Workflow to update the account profile via ProfileResource.
 *
 */
public class UpdateProfileWorkflow implements Workflow<Object> {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Context mContext;
    private HtcAuthenticatorHelper mAccountHelper;
    /**
     * Not checked for null and handed to updateAccountProfile as given.
     */
    private Map<String, Object> mProfile;

    public UpdateProfileWorkflow(Context context, Map<String, Object> profile) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        
        mContext = context;
        mAccountHelper = new HtcAuthenticatorHelper(context);
        mProfile = profile;
    }
    @Override
    public Object execute() throws UnexpectedAccountException,
            UnexpectedHttpException, UnexpectedIOException,
            UnexpectedNetworkException, UnexpectedExecutionException,
            InvalidCredentialsException {

        mLogger.verbose();
        
        // Get sign-in token.
        String authToken;
        try {
            // The token is fetched on each execute, so it belongs to whichever account is the
            // default at that time.
            authToken = mAccountHelper.getDefaultAuthToken();

        }  catch (ReSignInRequiredException rsire) {
            throw new InvalidCredentialsException(rsire);
            
        } catch (Exception e) {
            // Any other failure while getting the token, including runtime exceptions, becomes
            // UnexpectedAccountException.
            throw new UnexpectedAccountException(e.getMessage(), e);
        }
        // Get Profile server
        String profileServerUri = ProfileResource.getProfileServerUri(mContext);

        try {
            ProfileResource profileResource = new ProfileResource(mContext, profileServerUri, authToken, null);
            
            profileResource.updateAccountProfile(mProfile);
            
        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.toString(), e);
        } catch (IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (ConnectionException | ConnectivityException e) {
            // Both connection and connectivity failures map to the same network exception.
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }  
        
        // Success has no result value; completing without an exception is the only signal.
        return null;
    }


}
