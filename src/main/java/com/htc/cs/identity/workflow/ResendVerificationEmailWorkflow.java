/*
 * Asks the profile service to resend the verification email for a given address, authorized with
 * the supplied auth key. The server URI is taken from the account's user data when an account
 * exists, and from the configured base URI otherwise, including when that user data is missing.
 * Failures of the request are rethrown as the identity exception types. The workflow has no
 * result, so execute returns null on success.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restservice.ProfileResource;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class ResendVerificationEmailWorkflow implements Workflow<Void> {

    private Context mContext;

    private String mAuthKey;

    private String mEmailAddress;

    private String mSourceService;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Context, email address and auth key are required; a null or empty email address or auth key
     * throws IllegalArgumentException, while sourceService may be anything.
     */
    public ResendVerificationEmailWorkflow(Context context,
            String emailAddress, String authKey, String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException(
                    "'emailAddress' is null or empty.");
        }

        if (TextUtils.isEmpty(authKey)) {
            throw new IllegalArgumentException("'authKey' is null or empty.");
        }

        mContext = context;

        mEmailAddress = emailAddress;

        mAuthKey = authKey;

        mSourceService = sourceService;
    }

    @Override
    public Void execute() throws UnexpectedIOException, UnexpectedHttpException,
            UnexpectedNetworkException, UnexpectedExecutionException {

        mLogger.verbose();

        HtcAuthenticatorHelper accntHelper = new HtcAuthenticatorHelper(
                mContext);
        String serverUri = null;
        // Checking for the account first sends the no-account case straight to the configured base
        // URI instead of through an exception.
        if (accntHelper.accountExists()) {
            try {
                serverUri = accntHelper.getUserDataHelper().getServerUri();
            } catch (MissingUserDataException e) {
                serverUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
            } catch (HtcAccountNotExistsException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else {
            serverUri = IdentityConfigModel.get(mContext).getConfig().baseUri;
        }

        // URI resolution sits outside this try block, so only errors from building and sending the
        // request are mapped below.
        try {

            ProfileResource resource = new ProfileResource(mContext, serverUri,
                    mAuthKey, mSourceService);
            resource.resendVerifyEmail(mEmailAddress);

        } catch (IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);

        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.getMessage(), e);

        } catch (ConnectionException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);

        } catch (ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);

        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }

        return null;
    }
}
