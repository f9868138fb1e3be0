/*
 * Checks a proposed username with the accounts service and reports rejection through
 * InfinityTagException, whose message is the numeric service error code. execute builds the REST
 * client from the region's server URI if needed, sends one verifyUsername request, and maps the
 * known format, objectionable-content and duplicate codes to InfinityTagException. Other failures
 * become UnexpectedHttp, IO, Network or Execution exceptions. A normal return of null means the
 * name was accepted.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;

import com.htc.cs.identity.exception.InfinityTagDuplicateException;
import com.htc.cs.identity.exception.InfinityTagException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.account.HtcAccountServiceErrorCode;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class VerifyUsernameWorkflow implements Workflow<Bundle> {

    private AccountsV2Resource mRestService;
    private Context mContext;
    private IdentityRegion mRegion;
    private String mUsername;
    private TextInputLayout mInputLayout;
    private String mSourceService;

    /**
     * Built on the first execute from the region's server URI, so mRegion must be non-null by
     * then; later executes reuse the same client.
     */
    private void initRestService() {
        if (mRestService == null) {
            mRestService = new AccountsV2Resource(mContext, mRegion.getServerUri(), mSourceService);
        }
    }

    /**
     * No argument is checked here; a null region or context only fails when execute builds the
     * client.
     */
    public VerifyUsernameWorkflow(Context context, IdentityRegion region, String sourceService, String username, TextInputLayout inputLayout){

        this.mUsername = username;
        mContext = context;
        mRegion = region;
        mSourceService = sourceService;
        mInputLayout = inputLayout;
    }

    @Override
    public Bundle execute() throws ModelException, UnexpectedException {

        initRestService();

        try {
            mRestService.verifyUsername(mUsername);
        } catch (InfinityTagDuplicateException e) {
            // The exception message is the code's numeric value as text, so a handler can choose
            // the message for that specific code.
            if (e.getErrorCode() == HtcAccountServiceErrorCode.InfinityTagDuplicateError)
                throw new InfinityTagException(String.valueOf(e.getErrorCode().getValue()), e);
        }catch (HtcAccountRestServiceException e) {
            // These three service codes mean the name itself is unacceptable and all produce
            // InfinityTagException; any other service code is treated as an unexpected HTTP
            // failure.
            if ((e.getErrorCode() == HtcAccountServiceErrorCode.InfinityTagFormatError)||
                (e.getErrorCode() == HtcAccountServiceErrorCode.InfinityTagErrorObjectionable) ||
                (e.getErrorCode() == HtcAccountServiceErrorCode.InfinityTagDuplicateError1)) {
                throw new InfinityTagException(String.valueOf(e.getErrorCode().getValue()), e);
            } else {
                throw new UnexpectedHttpException(e.toString(), e);
            }
        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.toString(), e);
        } catch (IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (ConnectionException e) {
            // Connection and connectivity failures both map to UnexpectedNetworkException, which
            // GeneralErrorHandler shows as the network-unavailable message.
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (ConnectivityException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        }

        return null;
    }
}
