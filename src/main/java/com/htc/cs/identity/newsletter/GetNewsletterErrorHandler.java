/*
 * Handles unexpected failures from the newsletter workflow. It logs the exception and shows a
 * general-failure toast for every cause except an account exception. It then closes the activity
 * and returns true, marking the exception as handled.
 */
package com.htc.cs.identity.newsletter;

import android.app.Activity;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

public class GetNewsletterErrorHandler implements Workflow.UnexpectedExceptionHandler {

	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	@Override
	public boolean onException(Activity activity, UnexpectedException e) {
		mLogger.error(e);

		// Account exceptions skip the toast, so only non-account failures show the generic
		// message; the activity closes in both cases.
		if (!(e instanceof UnexpectedAccountException)) {
			ToastUtils.showText(activity, R.string.toast_txt_error_general_failure);
		}

		activity.finish();
		return true;
	}

}
