// Stand-in for the Sina Weibo SDK's SsoHandler (the SDK is not served by the package registries
// used here). Works offline: the device's Weibo user is a fixed test user who grants every
// authorization at once.
//
// Test user: uid "sina4004". Token: "sina-token-sina4004" (form "sina-token-<uid>"), valid for
// 30 days.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.concurrent.TimeUnit;

/**
 * Authorizes the app with the device's Weibo user.
 */
public class SsoHandler {

    /** The test user's uid. */
    public static final String TEST_USER_UID = "sina4004";
    /** Prefix of every token; the uid follows. */
    public static final String TOKEN_PREFIX = "sina-token-";

    /** Request code of the Weibo authorization screen's activity result. */
    public static final int REQUEST_CODE_SSO_AUTH = 32973;

    private static final long TOKEN_LIFETIME_SECONDS = TimeUnit.DAYS.toSeconds(30);

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    /**
     * Authorizes the test user; on the main thread the listener gets {@code onComplete} with
     * "uid", "access_token" and "expires_in" (seconds, as text).
     */
    public void authorize(final WeiboAuthListener listener) {
        mListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("uid", TEST_USER_UID);
                values.putString("access_token", TOKEN_PREFIX + TEST_USER_UID);
                values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
                listener.onComplete(values);
            }
        });
    }

    /**
     * Passes the Weibo authorization screen's activity result ({@link #REQUEST_CODE_SSO_AUTH})
     * to the listener of {@link #authorize}: a result whose extras hold an "access_token"
     * completes the authorization, a cancelled one cancels it. Other results are not Weibo's.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (mListener == null || requestCode != REQUEST_CODE_SSO_AUTH) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null
                && data.getExtras().getString("access_token") != null) {
            mListener.onComplete(data.getExtras());
        } else if (resultCode == Activity.RESULT_CANCELED) {
            mListener.onCancel();
        }
    }
}
