/*
 * Sends an SMS verification code for a phone number through AccountsV2Resource, optionally after
 * running another Bundle workflow first. execute() runs the wrapped workflow if one was given and
 * passes its result, or null, to sendSMSVerifyCodeV1 along with the flow, dialing code, number,
 * language and activation token. Client-side failures are rethrown as the identity module's
 * unexpected-exception types.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restobj.ActivationToken;
import com.htc.cs.identity.restservice.AccountsV2Resource;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class SendSMSVerifyCodeWorkFlowV1 implements Workflow<Bundle> {
	private Context mContext;
	private String mSourceService;
	private String mBaseUri;
	private ActivationToken mToken;
	
	private String flow;
	private String dialing_code;
	private String full_number;
	private String language_code;
	private Workflow<Bundle> workflow;
	
	private AccountsV2Resource mRestService;
	/**
	 * Stores every argument as given with no null checks; workflow may be null, in which case no
	 * earlier step runs and null is passed on as the signup response.
	 */
	public SendSMSVerifyCodeWorkFlowV1(Workflow<Bundle> workflow, Context context, String baseUri, 
			String sourceService, String flow, String dialing_code, String full_number, String language_code, ActivationToken token) {
		mContext = context;
		mBaseUri = baseUri;
		mSourceService = sourceService;
		
		this.flow = flow;
		this.dialing_code = dialing_code;
		this.full_number = full_number;
		this.language_code = language_code;
		this.workflow = workflow;
		mToken = token;
		
	}

	/**
	 * Creates the REST client on first use only, so repeated execute() calls on one instance share
	 * a single AccountsV2Resource built from the constructor's context, base URI and source
	 * service.
	 */
	private void initRestService() {
		if (mRestService == null) {
			mRestService = new AccountsV2Resource(mContext, mBaseUri, mSourceService);
		}
	}
	@Override
	public Bundle execute() throws ModelException, UnexpectedException {
		initRestService();
		Bundle resp_signup = null;
		if (workflow != null) {
			// This call sits outside the try block below, so anything it throws propagates
			// unchanged and no SMS request is made.
			resp_signup = workflow.execute();
		}
		Bundle result = null;
		try {
			result = mRestService.sendSMSVerifyCodeV1(flow, dialing_code, full_number, language_code, resp_signup, mToken);
		} catch (IOException e) {
			throw new UnexpectedIOException(e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers further up can still see
			// that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new UnexpectedExecutionException(e.getMessage(), e);
		} catch (HttpException e) {
			throw new UnexpectedHttpException(e.toString(), e);
		} catch (ConnectivityException e) {
			throw new UnexpectedExecutionException(e.getMessage(), e);
		} catch (ConnectionException e) {
			throw new UnexpectedNetworkException(e.getMessage(), e);
		}
		return result;
	}

}
