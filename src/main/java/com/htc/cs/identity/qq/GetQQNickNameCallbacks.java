package com.htc.cs.identity.qq;

import android.app.Activity;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link IUiListener} implementation for getting the QQ nickname.
 * 
 */
public class GetQQNickNameCallbacks implements IUiListener {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private Activity mActivity;
    private OnGetQQNickNameSuccessListener mListener;

    /**
     * Listener for QQ nickname retrieval success event.
     * 
     */
    public interface OnGetQQNickNameSuccessListener {

        /**
         * Called when the QQ nickname is retrieved. If the response is empty,
         * this method won't be called; if the response has no nickname, it is
         * called with an empty string.
         * 
         * @param nickname
         *            the QQ nickname
         */
        void onGetQQNickNameSuccess(String nickname);
    }

    /**
     * The activity must be non-null because every failure path finishes it. The listener may be
     * null, in which case successful responses are dropped.
     */
    public GetQQNickNameCallbacks(Activity activity, OnGetQQNickNameSuccessListener listener) {
        if (activity == null)
            throw new IllegalArgumentException("'activity' is null.");

        mActivity = activity;
        mListener = listener;
    }

    /**
     * A null or empty JSON response counts as failure and closes the activity. A response without
     * "nickname" still counts as success and reports an empty string.
     */
    public void onComplete(Object response) {
        mLogger.debugS(response);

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
            if (mListener != null) {
                // getString throws JSONException when the key is absent, and the catch below turns
                // that into an empty nickname.
                String nickname = jsonResponse.getString("nickname");
                mListener.onGetQQNickNameSuccess(nickname);
            }
        } catch (JSONException e) {
            mLogger.warning(e);
            if (mListener != null) {
                mListener.onGetQQNickNameSuccess("");
            }
        }
    }

    public void onCancel() {
        mLogger.warning();
        onAccessSocialNetworksFail();
    }

    public void onError(UiError error) {
        mLogger.error();

        onAccessSocialNetworksFail();
    }

    /**
     * Cancel, error and empty responses all end here, so after a failure the activity is always
     * finished after the toast.
     */
    private void onAccessSocialNetworksFail() {
        ToastUtils.showText(mActivity, R.string.toast_txt_error_access_social_networks_failed);
        mActivity.finish();
    }

}
