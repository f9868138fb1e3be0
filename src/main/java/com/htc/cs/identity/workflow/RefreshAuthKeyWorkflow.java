/*
 * Exchanges a refresh token for a new access token and stores the result in the local account,
 * returning the access token. The server URI is read from the account's user data, falling back to
 * the configured base URI when that data is missing. Both tokens from the response are written
 * back through HtcAuthenticatorHelper before returning. Transport and service failures are
 * rethrown as the identity exception types, with OAuth2 service errors singled out as an invalid
 * refresh token.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.InvalidRefreshTokenException;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restservice.IdentityJsonClasses;
import com.htc.cs.identity.restservice.TokenResource;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.account.OAuth2RestServiceException;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class RefreshAuthKeyWorkflow implements Workflow<String> {

    private Context mContext;

    private String mRefreshToken;

    private String mSourceService;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Rejects a null context and a null or empty refresh token; sourceService is not checked and
     * is passed unchanged to TokenResource.
     */
    public RefreshAuthKeyWorkflow(Context context, String refreshToken,
            String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        if (TextUtils.isEmpty(refreshToken)) {
            throw new IllegalArgumentException(
                    "'refreshToken' is null or empty.");
        }

        mContext = context;

        mSourceService = sourceService;

        mRefreshToken = refreshToken;
    }

    @Override
    public String execute() throws UnexpectedHttpException,
            UnexpectedIOException, UnexpectedNetworkException,
            UnexpectedExecutionException, InvalidRefreshTokenException {

        mLogger.verbose();

        try {

            HtcAuthenticatorHelper accnt = new HtcAuthenticatorHelper(mContext);

            String serverUri = null;

            // Missing server URI user data is not fatal: it is logged as a warning and the
            // configured base URI is used instead.
            try {
                serverUri = accnt.getUserDataHelper().getServerUri();

            } catch (MissingUserDataException e) {
                mLogger.warning(e);

                serverUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
            }

            TokenResource res = new TokenResource(mContext, serverUri,
                    mSourceService);

            IdentityJsonClasses.WMasterToken token = res.refreshAuthkey(mRefreshToken);
            // The response carries a refresh token as well, which replaces the stored one before
            // the access token and its scopes are saved.
            accnt.updateRefreshToken(token.refresh_token);

            accnt.updateAuthKey(token.access_token, token.getScopes());

            return token.access_token;

        } catch (HttpException e) {

            // Among HTTP failures only the OAuth2 service exception becomes
            // InvalidRefreshTokenException; any other HttpException becomes
            // UnexpectedHttpException with the original's toString as its message.
            if (e instanceof OAuth2RestServiceException) {

                throw new InvalidRefreshTokenException(e);

            } else {
                throw new UnexpectedHttpException(e.toString(), e);
            }
        } catch (IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);

        } catch (ConnectionException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);

        } catch (ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);

        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);

        } catch (HtcAccountNotExistsException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }
    }
}
