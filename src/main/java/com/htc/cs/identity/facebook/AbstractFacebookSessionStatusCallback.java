/*
 * Turns a Facebook login result into FacebookCredentials or an UnexpectedFacebookException and
 * hands it to the subclass only while the host activity can take it. The constructor registers
 * lifecycle callbacks on the Application. Those callbacks clear mResumed on stop, set it on
 * resume, and set mIsFinishing when the activity is finishing or destroyed. onSuccess and onError
 * both route through passCredentials or passException. Each either delivers the result at once
 * (dismissing the progress dialog, calling the abstract hook and unregistering), stores it until
 * the next resume, or drops it once the activity is finishing. When Facebook's profile is not
 * loaded yet, a ProfileTracker defers the success path until it arrives.
 */
package com.htc.cs.identity.facebook;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.htc.cs.identity.FacebookCredentials;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.exception.UnexpectedFacebookException;
import com.htc.lib1.cs.logging.HtcLogger;

import org.json.JSONObject;

/**
 * Subclasses supply onCredentialsReady and onFailure, which are called after the progress dialog
 * is dismissed.
 */
abstract public class AbstractFacebookSessionStatusCallback implements FacebookCallback<LoginResult> {

	private HtcLogger mLogger;
	private Activity mActivity;
    private Dialog mProgressDialog;
	/**
	 * Credentials held back while the activity is stopped, delivered from onActivityResumed.
	 */
	private FacebookCredentials mFacebookCredentials;
	private UnexpectedFacebookException mException;
	/**
	 * Set once the activity is finishing or destroyed and never cleared, so from then on every
	 * result is discarded.
	 */
	private boolean mIsFinishing;
	/**
	 * Starts true, so a result arriving before any lifecycle event is delivered immediately. It
	 * turns false on onStop, not onPause.
	 */
	private boolean mResumed;
	private ActivityLifecycleCallbacks mLifecycleCallbacks;
	/**
	 * Kept in a field so the anonymous tracker can stop itself after its first profile change.
	 */
	private ProfileTracker mProfileTracker;

	public AbstractFacebookSessionStatusCallback(Activity activity) {

		mLogger = new IdentityLoggerFactory(this).create();
		mResumed = true;
		mLifecycleCallbacks = new ActivityLifecycleCallbacks();

		// The activity is checked before anything is registered, so a null activity leaves no
		// callbacks attached to the Application.
		if (activity == null) {
			throw new IllegalArgumentException("'activity' is null.");
		}

		mActivity = activity;
		mActivity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
		mProgressDialog = HtcProgressDialog.newInstance(mActivity, mActivity.getString(R.string.dialog_msg_please_wait));
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		final AccessToken accessToken = loginResult.getAccessToken();
        // The current profile can still be null right after login, because the SDK loads it
        // separately from the token.
        Profile curProfile = Profile.getCurrentProfile();
        if(curProfile != null) {
            LoginSuccessResult(accessToken, curProfile);
        } else {
            // Wait for the profile to be loaded before passing the credentials.
            mProfileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    LoginSuccessResult(accessToken,currentProfile);
                    // Stopping after the first change keeps later profile changes from delivering
                    // the credentials again.
                    mProfileTracker.stopTracking();
                    Profile.setCurrentProfile(currentProfile);
                }
            };
        }
		if(accessToken.isExpired()) {
			if(accessToken.isDataAccessExpired()) {

				GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject me, GraphResponse response) {
						me.toString();
					}
				});
			}
		}
	}

	@Override
	public void onCancel() {
		mLogger.debug("onCancel()");
	}

	@Override
	public void onError(FacebookException exception) {
		mLogger.debug(exception);
		// The original Facebook error is only logged; the subclass receives a generic failure.
		passException(new UnexpectedFacebookException("Session closed due to login failure."));
	}

	/**
	 * Combines the token and user id from the access token with the profile's display name. If the
	 * profile is null, the resulting NullPointerException is turned into a failure result.
	 */
	private void LoginSuccessResult(AccessToken accessToken, Profile profile) {
		try {
			String token = accessToken.getToken();
			String uid = accessToken.getUserId();
			String username = profile.getName();
			FacebookCredentials cred = new FacebookCredentials(username, uid, token);
			passCredentials(cred);
			mLogger.verbose("accessToken = ", accessToken,
					", uid = ", uid + ", username = " + username);
		} catch (Exception e) {
			if(e instanceof NullPointerException){
				passException(new UnexpectedFacebookException("Session closed due to login failure."));
			}
		}
	}
	private void passCredentials(FacebookCredentials cred) {
		// Example: login finishes while the activity is stopped behind the Facebook UI, so
		// mResumed is false and the credentials wait in mFacebookCredentials until
		// onActivityResumed. A second postponed result overwrites the first.
		if (!mIsFinishing) {
			if (mResumed) {
				mLogger.debug("Activity is ready. Pass the credentials immediately.");
				mProgressDialog.dismiss();
				onCredentialsReady(cred);
				mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
			} else {
				mLogger.debug("Postpone the result until activity is ready.");
				mFacebookCredentials = cred;
			}
		} else {
			mLogger.debug("The activity has been finished. Give up the result.");
		}
	}

	private void passException(UnexpectedFacebookException ex) {
		if (!mIsFinishing) {
			if (mResumed) {
				mLogger.debug("Activity is ready. Pass the exception immediately.");
                mProgressDialog.dismiss();
				onFailure(ex);
				mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
			} else {
				mLogger.debug("Postpone the exception until activity is ready.");
				mException = ex;
			}
		} else {
			mLogger.debug("The activity has been finished. Ignore the exception.");
		}
	}

	abstract public void onCredentialsReady(FacebookCredentials credentials);

	abstract public void onFailure(UnexpectedFacebookException ex);

	/**
	 * Callbacks registered on the Application fire for every activity, so each handler first
	 * checks identity against mActivity.
	 */
	private class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			if (activity == mActivity) {
				mLogger.verbose();
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
			if (activity == mActivity) {
				mLogger.verbose();
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (activity == mActivity) {
				mLogger.verbose();
				mResumed = true;
				// Credentials are checked first, so if both a credential and an exception were
				// stored, only the credentials are delivered.
				if (mFacebookCredentials != null) {
                    mProgressDialog.dismiss();
					onCredentialsReady(mFacebookCredentials);
					mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
				} else if (mException != null) {
                    mProgressDialog.dismiss();
					onFailure(mException);
					mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
				}
			}
		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (activity == mActivity) {
				mLogger.verbose();
				// Checking isFinishing in onPause drops results that arrive while a finishing
				// activity tears down, before onDestroy runs.
				if (activity.isFinishing()) {
					mIsFinishing = true;
					mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
				}
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			if (activity == mActivity) {
				mLogger.verbose();
				// Only a stop marks the activity as not ready, so a paused but still visible
				// activity receives results immediately.
				mResumed = false;
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			if (activity == mActivity) {
				mLogger.verbose();
			}
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (activity == mActivity) {
				mLogger.verbose();
				mIsFinishing = true;
				mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
			}
		}
	}
}
