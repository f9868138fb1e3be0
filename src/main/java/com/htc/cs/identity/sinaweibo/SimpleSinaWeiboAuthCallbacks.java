/*
 * Handles the Sina Weibo SDK's authorization result on behalf of an activity. A valid session with
 * a non-empty uid and token goes to the optional success listener, and the activity is left open
 * for that listener. A cancel finishes the activity quietly. An invalid session, a missing uid or
 * token, or an SDK exception shows a failure toast and then finishes the activity.
 */
package com.htc.cs.identity.sinaweibo;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.ToastUtils;
import com.htc.cs.identity.exception.UnexpectedSinaException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SimpleSinaWeiboAuthCallbacks implements WeiboAuthListener {
	public interface OnSinaWeiboSignInSuccessListener {
		public abstract void onSinaWeiboSignInSuccess(String uid, String accessToken);
	}

	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	private Activity mActivity;
	/**
	 * May be null; a valid session is then only logged and nothing else happens.
	 */
	private OnSinaWeiboSignInSuccessListener mListener;

	public SimpleSinaWeiboAuthCallbacks(Activity activity, OnSinaWeiboSignInSuccessListener listener) {
		if (activity == null) {
			throw new IllegalArgumentException("'activity' is null.");
		}

		mActivity = activity;
		mListener = listener;
	}

	@Override
	public void onCancel() {
		mLogger.verbose();
		mActivity.finish();
	}

	@Override
	public void onComplete(Bundle values) {
		Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
		try {
			if (accessToken.isSessionValid()) {
				mLogger.debugS("accessToken: ", accessToken);

				if (mListener != null) {
					String uid = accessToken.getUid();
					String token = accessToken.getToken();
					// The uid and token are checked only when a listener exists to receive them.
					if (TextUtils.isEmpty(uid)) {
						throw new UnexpectedSinaException("'uid' is null or empty.");
					} else if (TextUtils.isEmpty(token)) {
						throw new UnexpectedSinaException("'token' is null or empty.");
					}
					mListener.onSinaWeiboSignInSuccess(uid, token);
				}
			} else {
				// The "code" entry may be absent, in which case the message ends with "null".
				String code = values.getString("code");
				throw new UnexpectedSinaException("Sina Weibo API returns an error code: " + code);
			}
		} catch (UnexpectedSinaException e) {
			mLogger.error(e);
			onAccessSocialNetworksFail();
		}
	}

	@Override
	public void onWeiboException(WeiboException e) {
		mLogger.error(e);
		onAccessSocialNetworksFail();
	}

	/**
	 * The toast is shown before finish so the message still has the activity as its context.
	 */
	private void onAccessSocialNetworksFail() {
		ToastUtils.showText(mActivity, R.string.toast_txt_error_access_social_networks_failed);
		mActivity.finish();
	}

}
