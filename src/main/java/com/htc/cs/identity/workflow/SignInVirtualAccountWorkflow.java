/*
 * Exchanges a social access token for a virtual account token by calling the virtual account
 * service. The constructor rejects a null context, request type or account type and an empty
 * access token, but stores sourceService unchecked. execute() builds a new VirtualAccountResource
 * on each call from the configured vasBaseUri, requests the token and wraps the reply in
 * VirtualAccountToken. Service and transport failures are translated into the identity module's
 * exception types, with an authentication failure of the social token singled out.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.exception.VirtualAccountServiceException;
import com.htc.cs.identity.exception.VirtualAccountSocialTokenAuthFailedException;
import com.htc.cs.identity.restservice.IdentityJsonClasses.WVirtualAccountToken;
import com.htc.cs.identity.restservice.VirtualAccountResource;
import com.htc.cs.identity.virtualaccount.VirtualAccountToken;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class SignInVirtualAccountWorkflow implements
		Workflow<VirtualAccountToken> {
	
	private HtcLogger mLogger;

    /**
     * sourceService may be null; it is handed to VirtualAccountResource as given.
     */
    public SignInVirtualAccountWorkflow(Context context, String accessToken,
            VirtualAccountResource.RequestType requestType, VirtualAccountResource.AccountType accntType,
            String sourceService) {
        this.mLogger = new IdentityLoggerFactory(this).create();

        if (context == null) {
            throw new IllegalArgumentException("'context' is null."); //$NON-NLS-1$
        }

        if (TextUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("'accessToken' is null or empty."); //$NON-NLS-1$
        }

        if (requestType == null) {
            throw new IllegalArgumentException("'requestType' is null."); //$NON-NLS-1$
        }

        if (accntType == null) {
            throw new IllegalArgumentException("'accntType' is null."); //$NON-NLS-1$
        }

        this.mContext = context;
        this.mAccessToken = accessToken;
        this.mRequestType = requestType;
        this.mAccntType = accntType;
        this.mSourceService = sourceService;
    }

    @Override
    public VirtualAccountToken execute() throws UnexpectedExecutionException,
            UnexpectedNetworkException, UnexpectedIOException,
            UnexpectedHttpException, VirtualAccountSocialTokenAuthFailedException {
        // The config is read at call time, not in the constructor, so a changed vasBaseUri is
        // picked up by later execute() calls.
        IdentityConfigModel configModel = IdentityConfigModel.get(this.mContext);
        VirtualAccountResource restService = new VirtualAccountResource(
                this.mContext, configModel.getConfig().vasBaseUri, mSourceService);

        try {
            WVirtualAccountToken token = restService.requestToken(this.mAccessToken, this.mRequestType,
            		this.mAccntType);
            return new VirtualAccountToken(token);
        } catch (VirtualAccountServiceException e) {
            // Only the TOKEN_AUTH_FAILED status becomes
            // VirtualAccountSocialTokenAuthFailedException, which is built without a cause, so the
            // original exception is logged at debug level first; every other service status is
            // reported as an HTTP failure.
            if (e.getStatusCode() == VirtualAccountServiceException.ErrorCode.TOKEN_AUTH_FAILED.getValue()) {
            	mLogger.debug(e);
                throw new VirtualAccountSocialTokenAuthFailedException();
            } else {
                throw new UnexpectedHttpException(e.getMessage(), e);
            }
        } catch (InterruptedException e) {
            throw new UnexpectedExecutionException(e.getMessage(), e);
        } catch (ConnectivityException e) {
            // ConnectivityException and ConnectionException are both reported as network failures,
            // while a plain IOException stays an I/O failure.
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new UnexpectedNetworkException(e.getMessage(), e);
        } catch (IOException e) {
            throw new UnexpectedIOException(e.getMessage(), e);
        } catch (HttpException e) {
            throw new UnexpectedHttpException(e.getMessage(), e);
        }
    }
    
    
    /**
     * Set once by the constructor and only read afterwards, so one instance can run execute()
     * repeatedly with the same inputs.
     */
    private Context mContext;
    private String mAccessToken;
    private String mSourceService;
    private VirtualAccountResource.RequestType mRequestType;
    private VirtualAccountResource.AccountType mAccntType;
}
