/*
 * Keeps a retained, headless fragment that owns a GoogleApiClient for the Plus API, with profile
 * and email scopes and an optional account name. The client connects 500 ms after creation. The
 * first successful connection clears the default account, disconnects, then reconnects with a
 * freshly built client. A later success notifies the host activity through OnSignedInListener,
 * deferring the call until the fragment is resumed. Failures are resolved either through an error
 * dialog or a resolution intent using the stored request code. The host must forward
 * onActivityResult to handleOnActivityResult so a successful resolution triggers a reconnect.
 */
package com.htc.cs.identity.googleplus;

import android.accounts.Account;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.Timer;
import java.util.TimerTask;

public final class PlusClientFragment extends Fragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * A fixed success result stored as the last result once the final connection succeeds.
     */
    private static final ConnectionResult CONNECTION_RESULT_SUCCESS =
            new ConnectionResult(ConnectionResult.SUCCESS, null);

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    /**
     * Set true only when a reconnect is started after a resolution. It is cleared on connect,
     * failure or suspension, and both onResume and onDestroy read it.
     */
    private boolean mIsConnecting;
    /**
     * Set when a connection succeeds while the fragment is not resumed; onResume consumes it.
     */
    private boolean mShouldNotifySignIn;
    private GoogleApiClient mGoogleApiClient;
    private ConnectionResult mLastConnectionResult;
    /**
     * This one code is used for the error dialog, for startResolutionForResult and for matching in
     * handleOnActivityResult.
     */
    private int mRequestCode;
    private Handler mHandler;
    private Timer mTimer;
    /**
     * Starts true so the first successful connection performs the clear-and-reconnect step. A
     * failure before that sets it false, so a later success notifies at once.
     */
    private boolean mNeedClearDefaultAccount = true;

    public interface OnSignedInListener {
        void onSignedIn(GoogleApiClient googleApiClient);
    }

    /**
     * Finds its parent by the fixed tag "plusClientFragment", the same tag getPlusClientFragment
     * uses. Cancelling finishes the activity, while dismissing only logs.
     */
    public static final class ErrorDialogFragment extends GooglePlayServicesErrorDialogFragment {
        public static ErrorDialogFragment create(int errorCode, int requestCode) {
            ErrorDialogFragment instance = new ErrorDialogFragment();
            instance.setArguments(createArguments(errorCode, requestCode));
            return instance;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Activity activity = getActivity();
            if (activity != null) {
                Fragment parent = activity.getFragmentManager().findFragmentByTag("plusClientFragment");
                if (parent instanceof PlusClientFragment) {
                    ((PlusClientFragment)parent).onDialogCanceled(getTag());
                }
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Activity activity = getActivity();
            if (activity != null) {
                Fragment parent = activity.getFragmentManager().findFragmentByTag("plusClientFragment");
                if (parent instanceof PlusClientFragment) {
                    ((PlusClientFragment)parent).onDialogDismissed(getTag());
                }
            }
        }
    }
    
    /**
     * Returns the existing fragment under the tag if there is one, so a later call's requestCode
     * and account are ignored. A fragment of another type under that tag is replaced. Because
     * commit is asynchronous, a newly returned fragment has not run onCreate yet.
     */
    public static PlusClientFragment getPlusClientFragment(Activity activity, int requestCode, Account account) {
        if (!(activity instanceof OnSignedInListener)) {
            throw new IllegalArgumentException("The activity must implement OnSignedInListener to receive callbacks.");
        }
        if (requestCode < 0) {
            throw new IllegalArgumentException("A non-negative request code is required.");
        }

        PlusClientFragment fragment;
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment tempFragment = fragmentManager.findFragmentByTag("plusClientFragment");

        if (tempFragment instanceof PlusClientFragment) {
            fragment = (PlusClientFragment)tempFragment;
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (tempFragment != null) {
                transaction.remove(tempFragment);
            }

            Bundle args = new Bundle();
            args.putInt("requestCode", requestCode);
            if (account != null) {
            	args.putString("accountName", account.name);
            }

            tempFragment = new PlusClientFragment();
            tempFragment.setArguments(args);
            fragment = (PlusClientFragment)tempFragment;

            transaction.add(tempFragment, "plusClientFragment");
            transaction.commit();
        }

        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLogger.verbose();
        
        // Retaining the instance keeps the client and timer across configuration changes, so
        // onCreate runs only once, while onActivityCreated runs again for each new activity.
        setRetainInstance(true);
        mGoogleApiClient = buildGoogleApiClient();
        // This relies on the arguments set by getPlusClientFragment; a fragment created any other
        // way has none.
        mRequestCode = getArguments().getInt("requestCode");
        mHandler = new PlusClientFragmentHandler(this, mGoogleApiClient);
        
        // Connect after a short delay rather than right away.
        mTimer = new Timer();
        // The timer task runs on the timer's own thread, so connect is called off the main thread.
        mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
		        mGoogleApiClient.connect();
			}
        }, 500);
    }
    
    /**
     * This needs an attached activity for its context. The callers in onCreate and in onConnected
     * (behind isAdded) satisfy that.
     */
    private GoogleApiClient buildGoogleApiClient() {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
				getActivity().getApplicationContext(), this, this);
		builder.addApi(Plus.API);
		builder.addScope(new Scope(Scopes.PROFILE)); // Let us get user's G+'s name and profile picture
		builder.addScope(new Scope(Scopes.EMAIL)); // Let us get user's G+'s primary email account name

		String accountName = getArguments().getString("accountName");
		// A null or empty account name leaves the account unset, so the client uses its default.
		if (!TextUtils.isEmpty(accountName)) {
			mLogger.debugS("Caller requests to use specific Google account: ", accountName);
			builder.setAccountName(accountName);
		}

		return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLogger.verbose();
        
        // Covers a pending timed connect, a connect in progress and a live connection.
        mTimer.cancel();
        if (mIsConnecting || mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mLogger.verbose();
        
        if (mIsConnecting) {
            showProgressDialog();
        }
        if (mShouldNotifySignIn) {
            notifySignIn();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mLogger.verbose();
        
        if (isAdded()) {
        	// Clearing happens on the first connection only. The handler is rebuilt alongside the
        	// client because it holds its own reference to the client it was given.
        	if (mNeedClearDefaultAccount) {
	        	mNeedClearDefaultAccount = false;
	        	
	     	   	Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
		        mGoogleApiClient.disconnect();
		        mGoogleApiClient = buildGoogleApiClient();
		        mHandler = new PlusClientFragmentHandler(this, mGoogleApiClient);
		        mGoogleApiClient.connect();
        	} else {
	            mLastConnectionResult = CONNECTION_RESULT_SUCCESS;
	            mIsConnecting = false;
	            // When not resumed, the notification is deferred to onResume through
	            // mShouldNotifySignIn.
	            if (isResumed()) {
	                notifySignIn();
	            } else {
	            	mLogger.debug("Acitivty might not be visible. Delay sign-in notification.");
	                mShouldNotifySignIn = true;
	            }
        	}
        } else {
        	mLogger.warning("The fragment is not accosicated to any activity. Skip the operation.");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspension only clears the flag; no reconnect is started here.
        mIsConnecting = false;
    }

    private void notifySignIn() {
    	mLogger.verbose();
    	
    	// The pending flag is cleared first, so a later onResume does not notify a second time.
    	mShouldNotifySignIn = false;
        hideProgressDialog();
        
        Activity activity = getActivity();
        if (activity instanceof OnSignedInListener) {
            ((OnSignedInListener)activity).onSignedIn(mGoogleApiClient);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        mLogger.verbose(result);
        
        if (isAdded()) {
        	// Disabling the clear step means that after a resolution the next successful
        	// connection goes straight to notification.
        	mNeedClearDefaultAccount = false;
	        mLastConnectionResult = result;
	        mIsConnecting = false;
	        
	        // When not resumed, the result is only stored in mLastConnectionResult.
	        if (isResumed()) {
	            resolveLastResult();
	        }
        } else {
        	mLogger.warning("The fragment is not accosicated to any activity. Skip the operation.");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLogger.verbose();
        
        // After recreation, the retained client may already be connected. Posting message 1 to the
        // main looper delivers onSignedIn to the new activity after onActivityCreated returns.
        if (mGoogleApiClient.isConnected()) {
            mHandler.sendEmptyMessage(1);
        }
    }
    
    private void resolveLastResult() {
    	mLogger.verbose();
        // User-recoverable errors take priority over hasResolution. If neither applies, nothing
        // further happens for this result.
        if (GooglePlayServicesUtil.isUserRecoverableError(mLastConnectionResult.getErrorCode())) {
        	mLogger.debug("Prompt user to resolve errors with requestCode = ", mRequestCode);
            showErrorDialog(ErrorDialogFragment.create(mLastConnectionResult.getErrorCode(), mRequestCode));
            return;
        }
        
        if (mLastConnectionResult.hasResolution()) {
            startResolution();
        }
    }

    private void onDialogCanceled(String tag) {
        mLogger.verbose(tag);
        hideProgressDialog();
        // Cancelling the error dialog ends the whole host activity, not just the dialog.
        getActivity().finish();
    }

    private void onDialogDismissed(String tag) {
        mLogger.verbose(tag);
    }

    private void showProgressDialog() {
    	// No progress UI is shown.
    }

    protected void hideProgressDialog() {
    	// No progress UI is shown.
    }

    private void showErrorDialog(DialogFragment errorDialog) {
        mLogger.verbose();
        
        // Any earlier error dialog under the same tag is dismissed, so at most one is shown.
        DialogFragment oldFragment = (DialogFragment)getFragmentManager()
                .findFragmentByTag("plusClientFragmentErrorDialog");
        if (oldFragment != null) {
            oldFragment.dismiss();
        }
        hideProgressDialog();
        errorDialog.show(getFragmentManager(), "plusClientFragmentErrorDialog");
    }
    
    private void startResolution() {
    	mLogger.verbose();
    	
        try {
        	mLogger.debug("startResolutionForResult with requestCode = ", mRequestCode);
            // The result comes back through the activity's onActivityResult under mRequestCode, so
            // it has to reach handleOnActivityResult.
            mLastConnectionResult.startResolutionForResult(getActivity(), mRequestCode);
        } catch (IntentSender.SendIntentException e) {
        	mLogger.error(e);
            // When the resolution intent cannot be sent, the stored result is dropped and a plain
            // reconnect is tried instead.
            mLastConnectionResult = null;
            showProgressDialog();
            mGoogleApiClient.connect();
            mIsConnecting = true;
        }
    }
    
    /**
     * Returns true for any result carrying the fragment's request code, including a cancel. A
     * cancel and any other result code leave the client disconnected, and only RESULT_OK
     * reconnects.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		mLogger.verboseS("mRequestCode = ", mRequestCode, ", requestCode = ", requestCode,
				", resultCode = ", resultCode, ", data = ", data);
		
        if (requestCode == mRequestCode) {
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    break;
                case Activity.RESULT_OK:
                    mLastConnectionResult = null;
                    mGoogleApiClient.connect();
                    mIsConnecting = true;
                    break;
            }

            handled = true;
        }
        return handled;
    }
    
    /**
     * The handler is bound to the main looper and keeps the fragment and client it was built with.
     * Message 1 re-checks the connection and listener when it is delivered, not when it is sent.
     */
    private static class PlusClientFragmentHandler extends Handler {
        private PlusClientFragment mmFragment;
        private GoogleApiClient mmGoogleApiClient;

        public PlusClientFragmentHandler(PlusClientFragment fragment, GoogleApiClient googleApiClient) {
            super(Looper.getMainLooper());
            mmFragment = fragment;
            mmGoogleApiClient = googleApiClient;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                {
                    Activity activity = mmFragment.getActivity();
                    if (mmGoogleApiClient.isConnected() && (activity instanceof OnSignedInListener)) {
                        ((OnSignedInListener)activity).onSignedIn(mmGoogleApiClient);
                    }
                    break;
                }
            }
        }
    }
    

}
