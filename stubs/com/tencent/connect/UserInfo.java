// Stand-in for the Tencent QQ SDK's UserInfo (the SDK is not served by the package registries used
// here). Works offline: answers with the test user's profile (see com.tencent.tauth.Tencent).
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the signed-in QQ user's profile.
 */
public class UserInfo {

    /** The test user's nickname. */
    public static final String TEST_USER_NICKNAME = "QQ Test User";

    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    /**
     * Answers on the main thread: {@code onComplete} with a JSON object holding "ret" 0 and
     * "nickname", or {@code onError} when no user is signed in.
     */
    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mToken.isSessionValid()
                        || !Tencent.TEST_USER_OPEN_ID.equals(mToken.getOpenId())) {
                    listener.onError(new UiError(-1, "No valid QQ session.", null));
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                    response.put("nickname", TEST_USER_NICKNAME);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(response);
            }
        });
    }
}
