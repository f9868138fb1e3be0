/*
 * Checks whether the signed-in account's token carries every scope the caller requires, returning
 * true or false from execute. The constructor settles the server URI once, from the account's user
 * data or else the configured base URI. execute first reads the scope set stored on the account's
 * user data helper. Only when that set is missing or empty does it call syncVerifyToken, which
 * gets an auth key if needed, asks the server to verify it and records the returned scopes. The
 * static checkScope makes the final comparison.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.userdata.UserDataHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.HtcAccountResource;
import com.htc.lib1.cs.account.OAuth2RestServiceException;
import com.htc.lib1.cs.account.restobj.TokenInfo;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks whether the token of the current account grants the required scopes.
 */
public class ScopeCheckWorkflow implements Workflow<Boolean>
{
    /**
     * Scopes that must all be present; null or empty makes checkScope pass, but only once a
     * current scope list has been found.
     */
    private List<String> mRequiredScope;
    private Context mContext;
    /**
     * May start empty; syncVerifyToken replaces it with a refreshed key, so later calls on the
     * same instance reuse that key.
     */
    private String mAuthKey;
    /**
     * Server used for token verification, fixed at construction time.
     */
    private String mServerUri;
    private HtcAuthenticatorHelper mAccountHelper;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Constructor
     * @param context
     * @param authKey If this parameter is empty, the flow will fetch an authKey when needed.
     */
    public ScopeCheckWorkflow(Context context, String authKey, List<String> scope)
    {
        if (context == null)
            throw new IllegalArgumentException("'context' is null.");
        mContext = context;
        mAuthKey = authKey;
        mAccountHelper = new HtcAuthenticatorHelper(context);
        mRequiredScope = scope;

        // The account's own server URI wins; the configured base URI is only a fallback when the
        // account has no such user data.
        try
        {
            mServerUri = mAccountHelper.getUserDataHelper().getServerUri();
        }
        catch (MissingUserDataException e)
        {
            mServerUri = IdentityConfigModel.get(context).getConfig().baseUri;
        }
        catch (HtcAccountNotExistsException e)
        {
            // In theory, this should not happen.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.htc.lib1.cs.workflow.Workflow#execute()
     */
    @Override
    public Boolean execute() throws UnexpectedAccountException, UnexpectedIOException,
            UnexpectedHttpException, UnexpectedNetworkException, UnexpectedExecutionException
    {
        mLogger.verbose();

        List<String> currentScope = null;
        try
        {
            // Stored scopes are tried first so that a network round trip happens only when nothing
            // usable is stored.
            UserDataHelper helper = mAccountHelper.getUserDataHelper();
            Set<String> scopes = helper.getTokenScopes();
            // An empty stored set is treated like a missing one, so an account with no scopes
            // recorded is always re-verified against the server.
            if (scopes != null && scopes.size() > 0)
                currentScope = new ArrayList<String>(scopes);
            else
                currentScope = syncVerifyToken();
        }
        catch (HtcAccountNotExistsException e)
        {
            throw new UnexpectedAccountException(e.getMessage(), e);
        }
        catch (MissingUserDataException e)
        {
            mLogger.warning(e);
            // Missing user data is not fatal here: it is logged and the scopes are fetched from
            // the server instead.
            currentScope = syncVerifyToken();
        }

        boolean result = false;
        // A null list comes from syncVerifyToken when the refresh token is invalid or the server
        // reports no scopes. It yields false even when no scopes are required, because checkScope
        // is skipped.
        if (currentScope == null)
        {
            result = false;
        }
        else
        {
            result = checkScope(currentScope, mRequiredScope);
            if (!result)
            {
                mLogger.warning("Missing required scope: " + mRequiredScope + ", current scope = "
                        + currentScope);
            }
        }

        return result;
    }

    private List<String> syncVerifyToken() throws UnexpectedAccountException, UnexpectedIOException,
            UnexpectedHttpException, UnexpectedNetworkException, UnexpectedExecutionException
    {
        try
        {
            UserDataHelper helper = mAccountHelper.getUserDataHelper();

            // With no auth key supplied, one is obtained from the stored refresh token before the
            // first verify call.
            if (TextUtils.isEmpty(mAuthKey))
            {
                RefreshAuthKeyWorkflow refreshAuthKeyTask = new RefreshAuthKeyWorkflow(mContext,
                        mAccountHelper.getRefreshToken(), mContext.getPackageName());
                mAuthKey = refreshAuthKeyTask.execute();
            }

            // Built per call on the URI chosen in the constructor.
            HtcAccountResource accountResource = new HtcAccountResource(mContext, mServerUri);
            List<String> scope = null;
            try
            {
                // handle with token expired issue
                TokenInfo tokenInfo = (TokenInfo) accountResource.verifyToken(mAuthKey, null, null).getResult();
                scope = tokenInfo.scopes;
                if (scope != null)
                {
                    HashSet<String> scopes = new HashSet<String>(scope);
                    // Whatever the server reports replaces the stored scopes, and null clears
                    // them, so execute's getTokenScopes check reflects the latest verification.
                    helper.setTokenScopes(scopes);
                }
                else
                {
                    helper.setTokenScopes(null);
                }
            }
            catch (OAuth2RestServiceException.OAuth2InvalidAuthKeyException e)
            {
                // An auth key the server rejects is refreshed once and verify is retried a single
                // time; a second rejection is not caught here.
                RefreshAuthKeyWorkflow refreshAuthKeyTask = new RefreshAuthKeyWorkflow(mContext,
                        mAccountHelper.getRefreshToken(), mContext.getPackageName());
                mAuthKey = refreshAuthKeyTask.execute();
                TokenInfo tokenInfo = (TokenInfo) accountResource.verifyToken(mAuthKey, null, null).getResult();
                scope = tokenInfo.scopes;
                if (scope != null)
                {
                    HashSet<String> scopes = new HashSet<String>(scope);
                    helper.setTokenScopes(scopes);
                }
                else
                {
                    helper.setTokenScopes(null);
                }
            }

            return scope;
        }
        catch (InvalidRefreshTokenException e)
        {
            mLogger.debugS(e.getMessage());
            // An invalid refresh token means no usable key can be obtained, so null is returned
            // and execute reports false instead of throwing.
            return null;
        }
        catch (HtcAccountNotExistsException e)
        {
            throw new UnexpectedAccountException(e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }
        catch (ConnectionException e)
        {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        }
        catch (ConnectivityException e)
        {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new UnexpectedIOException(e.getMessage(), e);
        }
        catch (HttpException e)
        {
            throw new UnexpectedHttpException(e.getMessage(), e);
        }
    }

    /**
     * Returns true only when every required scope appears in currentScope. Example: required [a,
     * b] with current [a, b, c] gives true; required [a, b] with current [a] stops at b and gives
     * false; a null required list gives true; required [a] with an empty current list gives false.
     */
    public static boolean checkScope(List<String> currentScope, List<String> requireScopes)
    {
        boolean result = true;
        if (requireScopes == null || requireScopes.isEmpty())
            return result;
        if (currentScope == null || currentScope.isEmpty())
            return false;

        for (String scope : requireScopes)
        {
            if (!currentScope.contains(scope))
            {
                result = false;
                break;
            }
        }
        return result;
    }
}
