/*
 * Sends a forgot-password request for an email address, following a wrong-data-center answer to
 * the data center the server names. execute starts tryForgotPasswordV2 with firstRetry true and
 * maps its failures to identity exceptions. ConfirmRequiredException becomes
 * NeedSignupConfirmException carrying the account to confirm. tryForgotPasswordV2 calls itself
 * once with firstRetry false after overriding the base URI, so at most two requests are made.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restservice.AccountResource;
import com.htc.cs.identity.restservice.ConfirmRequiredException;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class ResetPasswordWorkflow implements Workflow<Void> {

    private Context mContext;

    private String mEmailAddress;

    /**
     * Starts empty; set from the config's base URI on the first attempt and replaced by the value
     * overrideBaseUri returns after a redirect.
     */
    private String mServerUri;

    private String mSourceService;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Only context and email address are validated; sourceService may be null and is passed
     * unchanged to AccountResource.
     */
    public ResetPasswordWorkflow(Context context, String emailAddress,
            String sourceService) {

        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException(
                    "'emailAddress' is null or empty.");
        }

        mContext = context;

        mEmailAddress = emailAddress;

        mSourceService = sourceService;
    }

    @Override
    public Void execute() throws UnexpectedHttpException, UnexpectedIOException,
            UnexpectedNetworkException, UnexpectedExecutionException,
            NeedSignupConfirmException {

        try {

            tryForgotPasswordV2(true);

        } catch (ConfirmRequiredException e) {
            throw new NeedSignupConfirmException(e.getConfirmAccount(), e);

        } catch (HttpException e) {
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
     * firstRetry is true only for the first request. Trace: true, wrong data center, override the
     * base URI, call with false; a second wrong-data-center answer is then rethrown to the caller
     * instead of redirecting again.
     */
    public void tryForgotPasswordV2(boolean firstRetry) throws HttpException,
            IOException, ConnectionException, ConnectivityException,
            InterruptedException {

        try {

            initServerUri();

            // The request takes its base URI from the config model on each attempt; mServerUri is
            // not passed to AccountResource.
            AccountResource service = new AccountResource(mContext,
                    IdentityConfigModel.get(mContext).getConfig().baseUri,
                    mSourceService);

            service.forgotPasswordV2(mEmailAddress, null);

        } catch (HtcAccountRestServiceException.WrongDataCenterException e) {
            mLogger.debug(e);

            // Redirect to another data center at most once.
            if (!firstRetry) {
                throw e;
            }

            // The data center address from the exception is handed to the config model as the new
            // base URI before the single retry.
            mServerUri = IdentityConfigModel.get(mContext).overrideBaseUri(
                    e.getDataCenterAddress());

            tryForgotPasswordV2(false);
        }
    }

    /**
     * Fills mServerUri only while it is empty, so the value set after a redirect is kept when the
     * retry calls this again.
     */
    private void initServerUri() {
        if (TextUtils.isEmpty(mServerUri)) {
            mServerUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
        }
    }
}
