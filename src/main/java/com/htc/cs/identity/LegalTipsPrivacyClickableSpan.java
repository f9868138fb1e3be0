/*
 * A clickable text span that opens this package's privacy-policy screen when tapped. The
 * constructors fix the country code and OOBE flag. onClick builds an explicit intent from the
 * activity's package name and adds the country code only when it is non-empty. updateDrawState
 * shows the span in the paint's link colour without an underline.
 */
package com.htc.cs.identity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.htc.lib1.cs.logging.HtcLogger;

public class LegalTipsPrivacyClickableSpan extends ClickableSpan {
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	private Activity mActivity;
	private String mCountryCode;
	private boolean mIsOOBE = false;
	
	public LegalTipsPrivacyClickableSpan(Activity activity, String code) {
		if (activity == null)
			throw new IllegalArgumentException("'activity' is null.");
		
		mActivity = activity;
		mCountryCode = code;
	}
	
	public LegalTipsPrivacyClickableSpan(Activity activity) {
		this(activity, null);
	}
	
	/**
	 * The country code stays null here, so taps on this span never send one.
	 */
	public LegalTipsPrivacyClickableSpan(Activity activity, boolean isOOBE) {
		this(activity, null);
		mIsOOBE = isOOBE;
	}
	
	@Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
	
	@Override
	public void onClick(View widget) {
		mLogger.verbose("LegalTipsPrivacyClickableSpan: ", widget);
		
		Intent intent = new Intent(mActivity.getPackageName() + ".SHOW_PRIVACY_POLICY");
		intent.setPackage(mActivity.getPackageName());
		intent.putExtra("com.htc.cs.identity.IS_OOBE_INTENT", mIsOOBE);
		// If the policy screen is already in the task, CLEAR_TOP closes the activities above it
		// rather than stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		if (!TextUtils.isEmpty(mCountryCode)) {
			intent.putExtra("com.htc.cs.identity.COUNTRY_CODE", mCountryCode);
		}

		mActivity.startActivity(intent);
	}
}
