/*
 * Attempts to verify an email address without user input. It looks up a verification id stored for
 * the email and sends it to the account service. On success it marks the signed-in account's email
 * as verified. The result is true only when the service call completes without throwing; a missing
 * id or any exception yields false, and the cause is only logged.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.EmailAccountUtils;
import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.restservice.AccountResource;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.UUID;

public class AutoVerifyEmailWorkflow implements Workflow<Boolean> {

	private Context mContext;
	private String mEmail;
	private String mSourceService;
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	
	public AutoVerifyEmailWorkflow(Context context, String email, String sourceService) {
		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}
		// An empty email is rejected at construction, so execute never runs a lookup for it;
		// sourceService may be null.
		if (TextUtils.isEmpty(email)) {
			throw new IllegalArgumentException("'email' is null or empty.");
		}
		
		mContext = context;
		mEmail = email;
		mSourceService = sourceService;
	}
	
	@Override
	public Boolean execute() {
		// A null id means there is nothing to verify, and execution falls through to the false
		// return.
		UUID verificationId = EmailAccountUtils.findEmailVerificationId(
				mContext, mEmail);

		if (verificationId == null) {
			mLogger.debug("No verification id found.");
		} else {
			mLogger.debug("Found verification id. Start auto-verification.");
			// The base URI is read from the current identity configuration on each run.
			AccountResource res = new AccountResource(
					mContext, 
					IdentityConfigModel.get(mContext).getConfig().baseUri,
					mSourceService);
			try {
				res.verifyEmailAddress(verificationId);
				mLogger.debug("workflow successed.");
				
				HtcAuthenticatorHelper accntHelper = new HtcAuthenticatorHelper(mContext);
				// The status is stored only when an account exists on the device; verification
				// still counts as success otherwise.
				if ( accntHelper.accountExists() ) {
					accntHelper.getUserDataHelper().setEmailVerificationStatus(true);
				}
				return true;
			}
			catch (Exception e) {
				mLogger.error(e);
			}
		}
		mLogger.debug("workflow failed.");
		return false;
	}
}
