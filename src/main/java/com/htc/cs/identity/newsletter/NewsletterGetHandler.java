/*
 * Takes the Boolean subscription result, logs it verbosely and shows a NewsletterDialog built from
 * that flag and the source service read from the activity's launching intent. Returning true
 * reports the result as handled.
 */
package com.htc.cs.identity.newsletter;

import android.app.Activity;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dialog.NewsletterDialog;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

public class NewsletterGetHandler implements Workflow.ResultHandler<Boolean> {
	
	private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	@Override
	public boolean onResult(Activity activity, Boolean subscribed) {
		mLogger.verbose(subscribed);
		
		DialogFragmentUtils.showDialog(activity, NewsletterDialog.newInstance(subscribed, ServiceNameUtils.getSourceService(activity.getIntent())));
		return true;
	}

}
