/*
 * Fetches the signed-in account's profile from the profile server. An auth key given at
 * construction is used first. Without one, the default auth token is taken from the account
 * helper; a re-sign-in requirement is mapped to InvalidCredentialsException and a cancelled prompt
 * to UserCanceledException. On a token-expired reply, the key is invalidated and cleared, and
 * execute calls itself, which then obtains a fresh token. Transport and execution errors are
 * rethrown as the identity module's Unexpected* exceptions.
 */
package com.htc.cs.identity.workflow;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.exception.InvalidCredentialsException;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.ReSignInRequiredException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.exception.UserCanceledException;
import com.htc.cs.identity.restobj.HtcAccountProfileV2;
import com.htc.cs.identity.restservice.ProfileResource;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.IOException;

public class GetProfileWorkflow implements GetProfileWorkflowWrapper {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    
    private Context mContext;
    /**
     * Holds the key across calls; execute overwrites it with the fetched token, so a reused
     * instance keeps sending the last key until the server reports it expired.
     */
    private String mAuthKey = null;

    public GetProfileWorkflow(Context context) {
        this(context, null);
    }

    public GetProfileWorkflow(Context context, String authKey) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        mContext = context;
        mAuthKey = authKey;
    }

    @Override
    public HtcAccountProfileV2 execute() throws UnexpectedAccountException,
            UnexpectedHttpException, UnexpectedIOException,
            UnexpectedNetworkException, UnexpectedExecutionException,
            InvalidCredentialsException, InvalidRefreshTokenException, UserCanceledException {

        mLogger.verbose();

        HtcAuthenticatorHelper authHelper = new HtcAuthenticatorHelper(mContext);

        // An empty key counts as absent, so one passed in empty is treated like null.
        if (TextUtils.isEmpty(mAuthKey)) {
            try {
                // Get the auth key.
                mAuthKey = authHelper.getDefaultAuthToken();
            } catch (ReSignInRequiredException e) {
                // Re-signIn required
                throw new InvalidCredentialsException(e);
            } catch (OperationCanceledException e) {
                // Cancellation is caught before the general catch, which would otherwise map it to
                // UnexpectedAccountException.
                throw new UserCanceledException("get profile.", e);
            } catch (Exception e) {
                // Unexpected error
                throw new UnexpectedAccountException(e.getMessage(), e);
            }
        }

        String serverUri = ProfileResource.getProfileServerUri(mContext);

        try {
            ProfileResource resource = new ProfileResource(mContext, serverUri, mAuthKey, null);
            return resource.getAccountProfile();
        } catch (HtcAccountRestServiceException.TokenExpiredException e2) {
            // Token Expired.
            // Clear the auth token and try again.
            authHelper.invalidateAuthToken(mAuthKey);
            // Clearing the field makes the recursive call fetch a new token instead of resending
            // the expired one; this applies to a key given at construction too, which is also
            // invalidated in the account helper.
            mAuthKey = null;
            return execute();
        } catch (HttpException e) {
            // toString is used so the message carries the exception class name as well as its
            // text.
            throw new UnexpectedHttpException(e.toString(), e);
        } catch (IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (ConnectionException | ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }
    }
}
