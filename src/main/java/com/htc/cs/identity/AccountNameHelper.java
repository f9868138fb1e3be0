/*
 * Keeps one process-wide instance, built from the application context of the first caller. It
 * derives a display name for an account from a profile that ProfileResource fetches with the given
 * server URI, access token and source service. The profile is fetched again on each call, with no
 * caching.
 */
package com.htc.cs.identity;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.restobj.HtcAccountProfileV2;
import com.htc.cs.identity.restservice.ProfileResource;
import com.htc.lib1.cs.logging.HtcLogger;

public class AccountNameHelper {
	private static AccountNameHelper sInstance;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Context mContext;
    
    private AccountNameHelper(Context context) {
    	mContext = context;
    }
    
    public synchronized static AccountNameHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountNameHelper(context.getApplicationContext());
        }
        return sInstance;
    }
    
    public String getAccountName(String profileServerUri,String accessToken,String priorityFallbackName, String fallbackName, String sourceService) {
    	String accntName;
    	mLogger.infoS("The fallback name is: ", fallbackName);
    	ProfileResource profileResGettter = new ProfileResource(mContext, profileServerUri, accessToken, sourceService);
    	try {
			HtcAccountProfileV2 profile = (HtcAccountProfileV2) profileResGettter.getAccountProfile()
			                .isValidOrThrow();
    		// Picks the first non-empty of these: the first name, plus a space and the last name
    		// when present; the email; priorityFallbackName; then accountId. For example, first
    		// "Ann" with an empty last name gives "Ann". Any exception from fetching or validating
    		// the profile returns fallbackName instead.
    		if (!TextUtils.isEmpty(profile.firstName)) {
    			accntName = profile.firstName
    					+ (TextUtils.isEmpty(profile.lastName) ? "" : " " + profile.lastName);
    		} else if (!TextUtils.isEmpty(profile.emailAddress)) {
    			accntName = profile.emailAddress;
    		} else if (!TextUtils.isEmpty(priorityFallbackName)) {
    			accntName = priorityFallbackName;
    		} else {
    			accntName = profile.accountId;
    		}
    	} catch (Exception e) {
    			accntName = fallbackName;
    			mLogger.warningS("Exception when get account name: ", e);
    	}
    	return accntName;
    }
	
}
