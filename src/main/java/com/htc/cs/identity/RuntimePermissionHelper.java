/*
 * Handles runtime permissions for GET_ACCOUNTS and RECEIVE_SMS on behalf of one activity. Below
 * API level M, every check reports granted and every request does nothing. The activity starts a
 * request and must then forward its onRequestPermissionsResult arguments to the matching result
 * method, which checks the request code and notifies a listener. For GET_ACCOUNTS, the last answer
 * is stored in shared preferences. requestGetAccountPermissionRationale reads it to choose between
 * asking directly and showing a rationale dialog first.
 */
package com.htc.cs.identity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.htc.cs.identity.dialog.PermissionRationaleDialog;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;

public class RuntimePermissionHelper {

    /**
     * The two codes must differ so that each result method ignores the other permission's results.
     */
    private static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 1;
    private static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 2;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Backed by the "permission_has_been_denied_prefs" file, so the denied flag outlives this
     * helper and the activity.
     */
    private SharedPrefsHelper prefsHelper;

    private Activity mActivity;

    public static interface PermissionResultListener {
        public void onGranted();
        public void onDenied();
    }

    public RuntimePermissionHelper(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("'activity' is null");
        }
        mActivity = activity;
        prefsHelper = new SharedPrefsHelper(mActivity, "permission_has_been_denied_prefs");
    }

    private void setGetAccountPermissionHasBeenDenied(boolean denied) {
        prefsHelper.putBoolean("permissionGetAccounts", denied);
    }

    /**
     * Defaults to false, so a first request goes straight to the system dialog.
     */
    private boolean hasGetAccountBeenDenied() {
        return prefsHelper.getBoolean("permissionGetAccounts", false);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isGetAccountPermissionGranted() {
        // Starts true because before M permissions are granted at install time.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = mActivity.checkSelfPermission("android.permission.GET_ACCOUNTS") ==
                    PackageManager.PERMISSION_GRANTED;
            mLogger.debug(granted);
        }
        return granted;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isReceiveSMSPermissionGranted() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = mActivity.checkSelfPermission("android.permission.RECEIVE_SMS") ==
                    PackageManager.PERMISSION_GRANTED;
            mLogger.debug(granted);
        }
        return granted;
    }

    /**
     * If the last answer was not a denial, the system dialog is requested directly; otherwise
     * PermissionRationaleDialog is shown instead.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestGetAccountPermissionRationale() {
        mLogger.verbose();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean shouldShowRequestPermissionRationale = mActivity.shouldShowRequestPermissionRationale("android.permission.GET_ACCOUNTS");
            mLogger.debug(shouldShowRequestPermissionRationale);
            boolean hasBeenDenied = hasGetAccountBeenDenied();
            // True when the user denied before and Android no longer offers a rationale, which is
            // how it reports a "don't ask again" choice.
            boolean always = hasBeenDenied && !shouldShowRequestPermissionRationale;

            if (hasBeenDenied) {
                PermissionRationaleDialog permissionRationaleDialog = PermissionRationaleDialog.newInstance(R.string.dialog_msg_permission_rationale_get_accounts, always);
                DialogFragmentUtils.showDialog(mActivity, permissionRationaleDialog);
            } else {
                requestGetAccountPermission();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestGetAccountPermission() {
        mLogger.verbose();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActivity.requestPermissions(
                    new String[]{ "android.permission.GET_ACCOUNTS" },
                    MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestReceiveSMSPermission() {
        mLogger.verbose();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActivity.requestPermissions(
                    new String[]{ "android.permission.RECEIVE_SMS" },
                    MY_PERMISSIONS_REQUEST_RECEIVE_SMS);
        }
    }

    /**
     * Ignores other request codes, a first permission other than GET_ACCOUNTS, and empty arrays,
     * which Android delivers when a request is interrupted. Only the first entry is read. The
     * denied flag is written before the listener runs, so a listener that immediately calls
     * requestGetAccountPermissionRationale sees the new value.
     */
    public void onRequestGetAccountPermissionsResult(int requestCode, String permissions[],
            int[] grantResults, PermissionResultListener resultListener) {
        mLogger.verbose();
        if (requestCode == MY_PERMISSIONS_REQUEST_GET_ACCOUNTS) {
            if (permissions.length > 0 && grantResults.length > 0 && "android.permission.GET_ACCOUNTS".equals(permissions[0])) {
                setGetAccountPermissionHasBeenDenied(grantResults[0] == PackageManager.PERMISSION_DENIED);
                if (resultListener != null) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        resultListener.onGranted();
                    } else {
                        resultListener.onDenied();
                    }
                }
            }
        }
    }

    /**
     * Same filtering as the GET_ACCOUNTS variant, but no denial is recorded, so this permission
     * has no rationale flow.
     */
    public void onRequestReceiveSMSPermissionsResult(int requestCode, String permissions[],
            int[] grantResults, PermissionResultListener resultListener) {
        mLogger.verbose();
        if (requestCode == MY_PERMISSIONS_REQUEST_RECEIVE_SMS) {
            if (permissions.length > 0 && grantResults.length > 0 && "android.permission.RECEIVE_SMS".equals(permissions[0])) {
                if (resultListener != null) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        resultListener.onGranted();
                    } else {
                        resultListener.onDenied();
                    }
                }
            }
        }
    }
}
