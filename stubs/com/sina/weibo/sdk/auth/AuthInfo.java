// Stand-in for the Sina Weibo SDK's AuthInfo (the SDK is not served by the package registries used
// here).
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * The app's Weibo authorization settings.
 */
public class AuthInfo {

    private final String mAppKey;
    private final String mRedirectUrl;
    private final String mScope;

    /**
     * @param context the context
     * @param appKey the app's Weibo key
     * @param redirectUrl the app's OAuth redirect address
     * @param scope the permissions asked for
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }

    public String getAppKey() {
        return mAppKey;
    }
}
