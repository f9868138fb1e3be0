/*
 * Sets a new password for a phone-number account by sending a reset id and an already hashed
 * password to the account service. The request always goes to the configured base URI; no account
 * data is read. A service error whose code is ResetTokenIsNotValid becomes
 * ResetIdNotValidException, and every other failure is rethrown as an unexpected HTTP, IO, network
 * or execution exception. Returns null on success.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.ResetIdNotValidException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restservice.AccountResource;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class ResetPasswordForPhoneNumberWorkflow implements Workflow<Void> {

    private Context mContext;

    private String mResetPasswordId;

    private String mHashedPassword;

    private String mSourceService;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Both resetPasswordId and hashedPassword must be non-empty; the password is sent exactly as
     * given, since no hashing happens in this class.
     */
    public ResetPasswordForPhoneNumberWorkflow(Context context,
            String resetPasswordId, String hashedPassword, String sourceService) {

        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        if (TextUtils.isEmpty(resetPasswordId)) {
            throw new IllegalArgumentException(
                    "'resetPasswordId' is null or empty.");
        }

        if (TextUtils.isEmpty(hashedPassword)) {
            throw new IllegalArgumentException(
                    "'hashedPassword' is null or empty.");
        }

        mContext = context;

        mResetPasswordId = resetPasswordId;

        mHashedPassword = hashedPassword;

        mSourceService = sourceService;
    }

    @Override
    public Void execute() throws ResetIdNotValidException,
            UnexpectedHttpException, UnexpectedIOException,
            UnexpectedNetworkException, UnexpectedExecutionException {

        mLogger.verbose();

        try {

            // The base URI is read on each call to execute, so a change made to the config model
            // before then takes effect here.
            String serverUri = IdentityConfigModel.get(mContext).getConfig().baseUri;

            AccountResource restService = new AccountResource(mContext,
                    serverUri, mSourceService);

            restService.resetPasswordV2(mResetPasswordId, mHashedPassword);

        } catch (HtcAccountRestServiceException e) {

            if (e.getErrorCode() == HtcAccountServiceErrorCode.ResetTokenIsNotValid) {
                throw new ResetIdNotValidException(e);

            } else {
                throw new UnexpectedHttpException(e.toString(), e);
            }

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
}
