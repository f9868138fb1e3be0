/*
 * Decides whether the hosting activity runs during first-run device setup, and carries the setup
 * progress-bar values into later intents. isOOBE computes the answer once and caches it. The
 * progress getters and passOOBEProgress2Intent call it first, returning zero or leaving the intent
 * unchanged when it is false. Progress values are read lazily from the launching intent and then
 * cached.
 */
package com.htc.cs.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.htc.lib1.cs.logging.HtcLogger;

public class OOBEHelper {
	private Activity mActivity;
	
	/**
	 * These fields are boxed so that null can mean "not yet computed". Each is filled on first use
	 * and never recomputed.
	 */
	private Boolean mIsOOBE;
	private Integer mProgress;
	private Integer mProgressMax;
	
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	
	public OOBEHelper(Activity activity) {
		if (activity == null)
			throw new IllegalArgumentException("'activity' is null.");
		
		mActivity = activity;
	}
	
	public boolean isOOBE() {
		if (mIsOOBE == null) {
			// Setup counts as running when the device is neither provisioned nor marked
			// setup-complete; a missing setting reads as 0.
			boolean isDeviceProvisioned = (Settings.Global.getInt(mActivity.getContentResolver(),
					Settings.Global.DEVICE_PROVISIONED, 0) == 1);
			boolean isSetupCompleted = (Settings.Secure.getInt(mActivity.getContentResolver(),
					"user_setup_complete", 0) == 1);
			
			mIsOOBE = !isDeviceProvisioned && !isSetupCompleted;
			
			// Launched with OOBE progress extras also counts as OOBE.
			Intent intent = mActivity.getIntent();
			Bundle extras = intent != null ? intent.getExtras() : null;
			
			// Both progress extras must be present. For example, an activity launched with
			// ProgressBarNumber 3 and ProgressBarMaxNumber 5 counts as OOBE even on a provisioned
			// device, while one extra alone does not.
			mIsOOBE |=
				extras != null
				&&
				extras.containsKey("ProgressBarNumber")
				&&
				extras.containsKey("ProgressBarMaxNumber");
		}
		
		mLogger.verbose(mIsOOBE);
		
		return mIsOOBE;
	}
	
	public Intent passOOBEProgress2Intent(Intent intent) {
		if (isOOBE()) {
			intent.putExtra("ProgressBarNumber",
					getProgress());
			intent.putExtra("ProgressBarMaxNumber",
					getProgressMax());
		}
		
		return intent;
	}
	
	public int getProgressMax() {
	    int progressMax = 0;
		
	    if (isOOBE()) {
	        if (mProgressMax == null) {
	            // A missing extra is cached as 0.
	            mProgressMax = mActivity.getIntent().getIntExtra("ProgressBarMaxNumber", 0);
	        }
	        
	        progressMax = mProgressMax;
	    }
	    
	    return progressMax;
	}
	
	public int getProgress() {
	    int progress = 0;
	    
	    if (isOOBE()) {
	        if(mProgress == null) {
	            mProgress = mActivity.getIntent().getIntExtra("ProgressBarNumber", 0);
	        }
	        
	        progress = mProgress;
	    }
	    
	    return progress;
	}

}
