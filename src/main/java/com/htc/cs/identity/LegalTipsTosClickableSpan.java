/*
 * A clickable text span that opens this package's terms-of-service screen when tapped. The
 * constructors fix the country code, an optional URL fragment identifier and the OOBE flag.
 * onClick builds an explicit intent from the activity's package name and adds the country code and
 * fragment only when they are non-empty. updateDrawState shows the span in the link colour without
 * an underline.
 */
package com.htc.cs.identity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.htc.lib1.cs.logging.HtcLogger;

public class LegalTipsTosClickableSpan extends ClickableSpan {
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	private Activity mActivity;
	private String mCountryCode;
	private String mFragIdentifier;
	private boolean mIsOOBE = false;
	
	public LegalTipsTosClickableSpan(Activity activity, String code, String fragIdenfier) {
		if (activity == null)
			throw new IllegalArgumentException("'activity' is null.");
		
		mActivity = activity;
		mCountryCode = code;
		mFragIdentifier = fragIdenfier;
	}
	
	public LegalTipsTosClickableSpan(Activity activity) {
		this(activity, null, null);
	}
	
	/**
	 * Country code and fragment stay null, so only the OOBE flag reaches the intent.
	 */
	public LegalTipsTosClickableSpan(Activity activity, boolean isOOBE) {
		this(activity, null, null);
		mIsOOBE = isOOBE;
	}
	
	@Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
	
	@Override
	public void onClick(View widget) {
		mLogger.verbose("LegalTipsTosClickableSpan: ", widget);
		
		Intent intent = new Intent(mActivity.getPackageName() + ".SHOW_TOS");
		intent.setPackage(mActivity.getPackageName());
		// If the terms screen is already in the task, CLEAR_TOP closes the activities above it
		// rather than stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.htc.cs.identity.IS_OOBE_INTENT", mIsOOBE);
		
		if (!TextUtils.isEmpty(mCountryCode)) {
			intent.putExtra("com.htc.cs.identity.COUNTRY_CODE", mCountryCode);
		}
		
		if (!TextUtils.isEmpty(mFragIdentifier)) {
			intent.putExtra("com.htc.cs.identity.URL_FRAGMENT_IDENTIFIER", mFragIdentifier);
		}
		
		mActivity.startActivity(intent);
	}
}
