/*
 * Drives the start, completion and cancellation of an add-account flow for an activity, using
 * AddAccountActivityHelper for the account and cache checks. Starting launches the given intent
 * for a result. When the identity config is unavailable, initialization was requested and the
 * device is online, it first runs InitializeConfigWorkflow behind a progress dialog. Completion
 * clears the input cache; for accounts that are not one-time, it also enables the account and boot
 * receivers, broadcasts completion and records in preferences that an account existed. Each entry
 * point rejects an empty sourceService with IllegalArgumentException.
 */
package com.htc.cs.identity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.receiver.AccountChangedReceiver;
import com.htc.cs.identity.receiver.SystemBootCompletedReceiver;
import com.htc.cs.identity.workflow.InitializeConfigWorkflow;
import com.htc.lib1.cs.ConnectivityHelper;
import com.htc.lib1.cs.app.AppComponentSettingUtils;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;

public class AddAccountFlowCallbacks {
    private Activity mActivity;
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private AddAccountActivityHelper mActivityHelper;

    public AddAccountFlowCallbacks(Activity activity, AddAccountActivityHelper activityHelper) {
        mActivity = activity;
        mActivityHelper = activityHelper;
    }

    public boolean onAddAccountFlowStart(final Intent intent, final int requestCode, String sourceService,
                                         boolean needInitConfig) {
        mLogger.verboseS(intent);
        
        if (intent == null) {
            throw new IllegalArgumentException("'intent' is null.");
        }

        if (TextUtils.isEmpty(sourceService)) {
            throw new IllegalArgumentException("'sourceService' is null");
        }

        boolean canStart = true;

        // This is the only branch that returns false; every other branch returns true, even though
        // the activity may not have started yet. When the config is missing but the device is
        // offline, or needInitConfig is false, the intent launches at once without initialization.
        if (!mActivityHelper.canAddAccount()) {
            ToastUtils.showText(mActivity, R.string.toast_txt_error_account_already_signed_in);
            canStart = false;
        } else if (!IdentityConfigModel.get(mActivity).isAvailable() && needInitConfig &&
                ConnectivityHelper.get(mActivity).isConnected()) {
            new AsyncWorkflowTask.Builder<Void>(mActivity,
                    new InitializeConfigWorkflow(mActivity, AddAccountActivityHelper.MINIMAL_DELAY_MILLIS_FOR_PRGRESS_DIALOG))
                    .setProgressDialog(HtcProgressDialog.newInstance(mActivity,
                            mActivity.getString(R.string.dialog_msg_please_wait))
                    )
                    .addResultHandler(new Workflow.ResultHandler<Void>() {
                        @Override
                        public boolean onResult(Activity activity, Void result) {
                            // Runs when the workflow delivers its result, so the launch waits
                            // until config initialization finishes.
                            mActivity.startActivityForResult(intent, requestCode);
                            return true;
                        }
                    })
                    .build()
                    .executeOnThreadPool();
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }

        return canStart;
    }
    
    public void onAddAccountFlowComplete(String sourceService) {
        if (TextUtils.isEmpty(sourceService)) {
            throw new IllegalArgumentException("'sourceService' is null");
        }
        
        mLogger.verbose();
        mActivityHelper.clearCache();

        if (!mActivityHelper.isOneTimeAccount()) {
            AppComponentSettingUtils.enable(mActivity, AccountChangedReceiver.class);
            AppComponentSettingUtils.enable(mActivity, SystemBootCompletedReceiver.class);
            BroadcastUtils.addAccountCompleted(mActivity, sourceService);
            mLogger.info("HTC Account is added to the system.");
            new SharedPrefsHelper(mActivity, "account_prefs",
                    "com.htc.cs.identity.receivers.handlers.AccountAddRemoveHandler").putBoolean(
                        "accountExisted", true);
        }
    }
    
    public void onAddAccountFlowCancel(String sourceService) {
        if (TextUtils.isEmpty(sourceService)) {
            throw new IllegalArgumentException("'sourceService' is null");
        }
        
        mLogger.verbose();

        // Cancelling a one-time account sends no broadcast, just as completion skips its side
        // effects for one-time accounts.
        if (!mActivityHelper.isOneTimeAccount()) {
            BroadcastUtils.addAccountCanceled(mActivity, sourceService);
        }
    }
}
