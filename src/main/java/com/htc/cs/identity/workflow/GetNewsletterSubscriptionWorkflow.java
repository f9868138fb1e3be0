/*
 * Workflow step that reads whether the signed-in account is subscribed to product emails. The
 * constructor rejects a null context and builds the authenticator helper. execute then gets the
 * default auth token, queries the profile resource for the flag and returns it. If the token has
 * expired, it is invalidated and the query runs once more with a newly issued token. Checked
 * failures are rethrown as the declared Unexpected* types, and missing user data as a
 * RuntimeException.
 */
package com.htc.cs.identity.workflow;

import android.accounts.AccountsException;
import android.content.Context;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.ReSignInRequiredException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedHttpException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.exception.UnexpectedNetworkException;
import com.htc.cs.identity.restservice.ProfileResource;
import com.htc.lib1.cs.account.HtcAccountRestServiceException;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class GetNewsletterSubscriptionWorkflow implements Workflow<Boolean> {
	/**
	 * Not checked for null; it goes to ProfileResource as given.
	 */
	private String mSourceService;
	private Context mContext;
	private HtcAuthenticatorHelper mAccntHelper;

	public GetNewsletterSubscriptionWorkflow(Context context, String sourceService) {
		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}
		mContext = context;
		mSourceService = sourceService;
		mAccntHelper = new HtcAuthenticatorHelper(mContext);
	}

	@Override
	public Boolean execute() throws UnexpectedAccountException, UnexpectedIOException, UnexpectedHttpException, UnexpectedNetworkException, UnexpectedExecutionException {
		// Kept outside the try so the expired-token branch can invalidate the token that failed.
		String authKey = null;
		ProfileResource prv;
		// Set on both success paths, and every other path throws, so it is always assigned before
		// the return.
		Boolean subscription;
		try {
			authKey = mAccntHelper.getDefaultAuthToken();
			prv = new ProfileResource(mContext, mAccntHelper.getUserDataHelper().getServerUri(), authKey, mSourceService);
			subscription = prv.getSendEmailAboutProducts();

		} catch (HtcAccountRestServiceException.TokenExpiredException e) {

			// One retry only. A failure here is mapped by the inner handlers and goes to the
			// caller without a further attempt.
			try {
				mAccntHelper.invalidateAuthToken(authKey);
				authKey = mAccntHelper.getDefaultAuthToken();
				prv = new ProfileResource(mContext, mAccntHelper.getUserDataHelper().getServerUri(), authKey, mSourceService);
				subscription = prv.getSendEmailAboutProducts();
			} catch (AccountsException e1) {
				throw new UnexpectedAccountException(e1.getMessage(), e1);
			} catch (IOException e1) {
				throw new UnexpectedIOException(e1.getMessage(), e1);
			} catch (HttpException e1) {
				throw new UnexpectedHttpException(e1.getMessage(), e1);
			} catch (ConnectionException e1) {
				throw new UnexpectedNetworkException(e1.getMessage(), e1);
			} catch (ReSignInRequiredException e1) {
				throw new UnexpectedAccountException(e1.getMessage(), e1);
			} catch (ConnectivityException e1) {
				throw new UnexpectedNetworkException(e1.getMessage(), e1);
			} catch (InterruptedException e1) {
				throw new UnexpectedExecutionException(e1.getMessage(), e1);
			} catch (MissingUserDataException e1) {
				// Missing user data escapes the declared exception contract as an unchecked
				// exception.
				throw new RuntimeException(e1.getMessage(), e1);
			}
		} catch (HtcAccountRestServiceException e) {
			throw new UnexpectedHttpException(e.getMessage(), e);
		} catch (HttpException e) {
			throw new UnexpectedHttpException(e.getMessage(), e);
		} catch (IOException e) {
			throw new UnexpectedIOException(e.getMessage(), e);
		} catch (ConnectionException e) {
			throw new UnexpectedNetworkException(e.getMessage(), e);
		} catch (AccountsException e) {
			throw new UnexpectedAccountException(e.getMessage(), e);
		} catch (ReSignInRequiredException e) {
			throw new UnexpectedAccountException(e.getMessage(), e);
		} catch (ConnectivityException e) {
			throw new UnexpectedNetworkException(e.getMessage(), e);
		} catch (InterruptedException e) {
			throw new UnexpectedExecutionException(e.getMessage(), e);
		} catch (MissingUserDataException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		// Returns the value from getSendEmailAboutProducts unchanged, which may be null if that
		// method returns null.
		return subscription;
	}
}
