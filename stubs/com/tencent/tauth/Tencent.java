// Stand-in for the Tencent QQ SDK's Tencent entry point (the SDK is not served by the package
// registries used here). Works offline: the device's QQ user is a fixed test user who grants
// every login at once.
//
// Test user: open id "qq3003", nickname "QQ Test User" (see com.tencent.connect.UserInfo).
// Token: "qq-token-qq3003" (form "qq-token-<open id>"), valid for 90 days.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * QQ login for one app id.
 */
public class Tencent {

    /** The test user's open id. */
    public static final String TEST_USER_OPEN_ID = "qq3003";
    /** Prefix of every token; the open id follows. */
    public static final String TOKEN_PREFIX = "qq-token-";
    /** Request code of the QQ login screen's activity result. */
    public static final int REQUEST_LOGIN = 11101;

    private static final long TOKEN_LIFETIME_SECONDS = TimeUnit.DAYS.toSeconds(90);

    private static final Map<String, Tencent> sInstances = new HashMap<>();

    private final QQToken mQQToken;

    private Tencent(String appId) {
        mQQToken = new QQToken(appId);
    }

    /**
     * @return the QQ login of the app id
     */
    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = sInstances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            sInstances.put(appId, tencent);
        }
        return tencent;
    }

    /**
     * @return the app's QQ session
     */
    public QQToken getQQToken() {
        return mQQToken;
    }

    /**
     * @return whether a QQ user is signed in
     */
    public boolean isSessionValid() {
        return mQQToken.isSessionValid();
    }

    /**
     * Logs the test user in. On the main thread the session becomes valid and the listener gets
     * {@code onComplete} with a JSON object holding "openid", "access_token" and "expires_in"
     * (seconds).
     *
     * @param activity the activity asking
     * @param scope the permissions asked for
     * @param listener told of the outcome
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String token = TOKEN_PREFIX + TEST_USER_OPEN_ID;
                mQQToken.setSession(TEST_USER_OPEN_ID, token, System.currentTimeMillis()
                        + TimeUnit.SECONDS.toMillis(TOKEN_LIFETIME_SECONDS));
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                    response.put("openid", TEST_USER_OPEN_ID);
                    response.put("access_token", token);
                    response.put("expires_in", TOKEN_LIFETIME_SECONDS);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(response);
            }
        });
    }

    /**
     * Passes the QQ login screen's activity result to the listener: a result holding
     * "openid" and "access_token" extras completes the login, any other result cancels it.
     *
     * @return whether the result was the QQ login's
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
            IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra("openid") != null
                && data.getStringExtra("access_token") != null) {
            JSONObject response = new JSONObject();
            try {
                response.put("openid", data.getStringExtra("openid"));
                response.put("access_token", data.getStringExtra("access_token"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            listener.onComplete(response);
        } else {
            listener.onCancel();
        }
        return true;
    }
}
