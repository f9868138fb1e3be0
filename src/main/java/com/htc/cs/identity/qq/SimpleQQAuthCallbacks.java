/*
 * Handles the result of a QQ sign-in and passes the returned openid and access token to a
 * listener. Any failure ends the session the same way: a null response, an empty JSON object, a
 * missing key, an empty value or an SDK error each show a toast and finish the activity. A cancel
 * finishes the activity without a toast.
 */
package com.htc.cs.identity.qq;

import android.app.Activity;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.exception.UnexpectedQQException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link IUiListener} implementation for simple QQ authentication. On
 * failure or cancellation the given activity is finished.
 * 
 */
public class SimpleQQAuthCallbacks implements IUiListener {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Activity mActivity;
    private OnQQSignInSuccessListener mListener;

    /**
     * Listener for QQ sign-in success event.
     * 
     */
    public interface OnQQSignInSuccessListener {

        /**
         * Called when QQ sign-in success. If QQ access token is invalid or get
         * QQ account information error, this method won't be called.
         * 
         * @param uid
         *            the user ID
         * @param accessToken
         *            the access token
         */
        void onQQSignInSuccess(String uid, String accessToken);
    }

    public SimpleQQAuthCallbacks(Activity activity, OnQQSignInSuccessListener listener) {
        if (activity == null)
            throw new IllegalArgumentException("'activity' is null.");

        mActivity = activity;
        mListener = listener;
    }

    public void onComplete(Object response) {
        mLogger.debugS(response);

        // A null response or an empty JSON object both count as failures, so the listener only
        // ever sees a populated response.
        if (response == null) {
            onAccessSocialNetworksFail();
            return;
        }

        JSONObject jsonResponse = (JSONObject) response;
        if (jsonResponse != null && jsonResponse.length() == 0) {
            onAccessSocialNetworksFail();
            return;
        }

        try {
            // With no listener, the response is not parsed and the activity stays open.
            if (mListener != null) {
                // getString throws JSONException when a key is absent, and that exception is
                // caught below as a failure.
                String uid = jsonResponse.getString("openid");
                String accessToken = jsonResponse.getString("access_token");
                // A key may be present but hold an empty string, so each value is checked
                // explicitly. The throw goes to the same failure handling as a missing key.
                if (TextUtils.isEmpty(uid) == true)
                    throw new UnexpectedQQException("'openid' is null or empty.");

                if (TextUtils.isEmpty(accessToken) == true)
                    throw new UnexpectedQQException("'access_token' is null or empty.");

                mListener.onQQSignInSuccess(uid, accessToken);
            }
        } catch (JSONException e) {
            mLogger.error(e);

            onAccessSocialNetworksFail();
        } catch (UnexpectedQQException e) {
            mLogger.error(e);

            onAccessSocialNetworksFail();
        }
    }

    public void onError(UiError e) {
        mLogger.error(e);
        onAccessSocialNetworksFail();
    }

    /**
     * Cancelling is treated as a user choice, so the activity finishes without the error toast
     * that the other paths show.
     */
    public void onCancel() {
        mLogger.verbose();
        mActivity.finish();
    }

    /**
     * Every failure path in this class ends here, so the activity passed in must still be alive
     * when the callback fires.
     */
    private void onAccessSocialNetworksFail() {
        ToastUtils.showText(mActivity, R.string.toast_txt_error_access_social_networks_failed);
        mActivity.finish();
    }

}
