/*
 * Background service that writes the user's product-email subscription choice to the profile REST
 * resource. onHandleIntent reads the desired flag and source service from the intent, builds the
 * authenticator helper and calls execute, logging any exception so failures end in the log.
 * execute gets the default auth token, builds a ProfileResource and sets the flag. When the token
 * has expired it invalidates it and retries once with a fresh token. Library and account errors
 * are rethrown as the module's Unexpected* types, and missing user data as a RuntimeException.
 */
package com.htc.cs.identity.newsletter;

import android.accounts.AccountsException;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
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
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.IOException;

public class SetNewsletterService extends IntentService {
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	/**
	 * onHandleIntent refills these for each intent, and execute reads them, so execute must run
	 * only after onHandleIntent has set them.
	 */
	private HtcAuthenticatorHelper mAccntHelper;
	private Context mContext;
	private boolean mSubscription;
	private String mSourcePackage;

	public SetNewsletterService() {
		super(SetNewsletterService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mLogger.verboseS(intent);
		mContext = this;
		mAccntHelper = new HtcAuthenticatorHelper(mContext);
		// A missing SUBSCRIBE extra falls back to false, which sends an unsubscribe.
		mSubscription = intent.getBooleanExtra("com.htc.cs.identity.SUBSCRIBE", false);
		mSourcePackage = ServiceNameUtils.getSourceService(intent);

		// The catch takes Exception, so the RuntimeException raised for missing user data is also
		// only logged here.
		try {
			execute();
		} catch (Exception e) {
			mLogger.warning(e);
		}
	}

	public void execute() throws UnexpectedAccountException, UnexpectedIOException, UnexpectedHttpException, UnexpectedNetworkException, UnexpectedExecutionException {
		// Declared outside the try so the expired-token branch can invalidate the exact token that
		// was rejected; it stays null if getDefaultAuthToken itself threw.
		String authKey = null;
		ProfileResource prv;
		try {
			authKey = mAccntHelper.getDefaultAuthToken();
			prv = new ProfileResource(mContext, mAccntHelper.getUserDataHelper().getServerUri(), authKey, mSourcePackage);
			prv.setSendEmailAboutProducts(mSubscription);
		} catch (HtcAccountRestServiceException.TokenExpiredException e) {
			// A single retry. Errors from the retry go through the inner handlers below, and
			// nothing here retries again.
			try {
				mAccntHelper.invalidateAuthToken(authKey);
				authKey = mAccntHelper.getDefaultAuthToken();
				prv = new ProfileResource(mContext, mAccntHelper.getUserDataHelper().getServerUri(), authKey, mSourcePackage);
				prv.setSendEmailAboutProducts(mSubscription);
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
			} catch (MissingUserDataException e1) {
				// Missing user data becomes an unchecked exception instead of one of the declared
				// Unexpected* types.
				throw new RuntimeException(e1.getMessage(), e1);
			} catch (InterruptedException e1) {
				throw new UnexpectedExecutionException(e1.getMessage(), e1);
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
			// An interrupted token or network wait is reported as an execution failure.
			throw new UnexpectedExecutionException(e.getMessage(), e);
		} catch (MissingUserDataException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
