/*
 * Supports the activities of the add-account flow with state checks and small stores. It answers
 * whether an account may be added: one-time accounts always may, and otherwise only when no
 * account exists. It also checks connectivity, showing a NetworkUnavailableDialog when offline,
 * and whether a request code is already in flight. In-flight codes are tracked as a bit mask that
 * the activity must restore in onActivityCreate and save in onActivitySaveInstanceState. The
 * helper also caches form input in its own shared preferences, debounces clicks through view tags
 * and reads extras, including an options bundle, from the activity's intent.
 */
package com.htc.cs.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.htc.cs.identity.dialog.NetworkUnavailableDialog;
import com.htc.lib1.cs.ConnectivityHelper;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.Arrays;

public class AddAccountActivityHelper {
    /**
     * AddAccountFlowCallbacks passes this as the minimum delay for InitializeConfigWorkflow's
     * progress dialog. Both values are non-final, so any code can change them for every caller.
     */
    public static long MINIMAL_DELAY_MILLIS_FOR_PRGRESS_DIALOG = 500;
	public static long MINIMAL_DELAY_MILLIS_FOR_ACTIVITY_DRAWING = 300;
	
    protected final static String KEY_WORKING_REQUESTS = AddAccountActivityHelper.class.getSimpleName() + ".workingRequests";
    protected HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    protected Activity mActivity;
    protected HtcAuthenticatorHelper mAccntHelper;
    /**
     * Bit mask of the request codes in progress, so codes must be distinct bits to be tracked
     * apart. Example: adding 2 then 4 gives 6, and removing 2 leaves 4.
     */
    protected int mWorkingRequestFlag;
    protected SharedPrefsHelper mSharedPrefs;
    protected NetworkUnavailableDialog mNetworkUnavailableDialog;
    /**
     * Set through setOOBE and ORed with OOBEHelper's answer, so either source can mark the flow as
     * started from OOBE.
     */
    private boolean isOOBE = false;
    private OOBEHelper mOOBEHelper;


    /**
     * @throws IllegalArgumentException
     */
    public AddAccountActivityHelper(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("'activity' is null.");
        }

        mActivity = activity;
        mAccntHelper = new HtcAuthenticatorHelper(mActivity);
        mSharedPrefs = new SharedPrefsHelper(activity, "user_input_cache_prefs");
        mOOBEHelper = new OOBEHelper(mActivity);

    }

    /**
     * Creates a fresh helper on every call, so working-request state is not shared between
     * callers.
     */
    public static AddAccountActivityHelper get(Activity activity) {
        return new AddAccountActivityHelper(activity);
    }

    public void onActivityCreate(Bundle savedState) {
        // With no saved state the mask starts empty. Otherwise it restores what
        // onActivitySaveInstanceState stored, so in-flight requests survive activity recreation.
        mWorkingRequestFlag = savedState == null ? 0 : savedState.getInt(KEY_WORKING_REQUESTS);
    }

    public void onActivitySaveInstanceState(Bundle outState) {
        if (outState == null) {
            throw new IllegalArgumentException("'outState' is null.");
        }

        outState.putInt(KEY_WORKING_REQUESTS, mWorkingRequestFlag);
    }

    /**
     * @return true if the sign in wizard is started from OOBE; false otherwise.
     */
    public boolean isOOBE() {
        return mOOBEHelper.isOOBE() || isOOBE;
    }
    
    public void setOOBE(boolean isOOBE) {
    	this.isOOBE = isOOBE;
    }

    public OOBEHelper getOOBEHelper() {
        return mOOBEHelper;
    }

    public boolean canAddAccount() {
        boolean canAdd = isOneTimeAccount() || !mAccntHelper.accountExists();
        mLogger.verbose(canAdd);
        return canAdd;
    }

    public boolean canAddAccountOrShowWarningToast() {
        boolean canAdd = canAddAccount();

        if (!canAdd) {
            ToastUtils.showText(mActivity, R.string.toast_txt_error_account_already_signed_in);
        }

        return canAdd;
    }

    public boolean hasConnectivityOrShowWarningDialog(NetworkUnavailableDialog.OnClickListener onClickListener) {
        return hasConnectivityOrShowWarningDialog(onClickListener, null);
    }

    public boolean hasConnectivityOrShowWarningDialog(NetworkUnavailableDialog.OnClickListener onClickListener,
            NetworkUnavailableDialog.OnNetworkAvailableListener onNetworkAvailableListener) {
        boolean result = true;

        // The dialog is kept in mNetworkUnavailableDialog and shown through DialogFragmentUtils.
        // Either listener may be null, as the shorter overloads pass null.
        if (!ConnectivityHelper.get(mActivity).isConnected()) {
            mLogger.debug("No connectivity presents.");
            mNetworkUnavailableDialog = NetworkUnavailableDialog.newInstance();
            mNetworkUnavailableDialog.setOnClickListener(onClickListener);
            mNetworkUnavailableDialog.setOnNetworkAvailableListener(onNetworkAvailableListener);
            DialogFragmentUtils.showDialog(mActivity, mNetworkUnavailableDialog, true);

            result = false;
        }

        return result;
    }

    public boolean hasConnectivityOrShowWarningDialog() {
        return hasConnectivityOrShowWarningDialog(null);
    }

    public void addWorkingRequest(int requestCode) {
        mLogger.verbose(requestCode);
        mWorkingRequestFlag = setFlag(mWorkingRequestFlag, requestCode);
    }

    public void removeWorkingRequest(int requestCode) {
        mLogger.verbose(requestCode);
        mWorkingRequestFlag = clearFlag(mWorkingRequestFlag, requestCode);
    }

    public boolean hasWorkingRequest(int requestCode) {
        boolean result = checkFlag(mWorkingRequestFlag, requestCode);
        mLogger.verbose(requestCode, ": ", result);
        return result;
    }

    public boolean canSignInAndAddAccountOrShowWarning(int requestCode,
            NetworkUnavailableDialog.OnClickListener onClickListener) {
        // Connectivity is checked first and && short-circuits. So the existing-account toast
        // appears only when the device is online and no request with this code is running; a
        // duplicate request gets no warning.
        return hasConnectivityOrShowWarningDialog(onClickListener) &&
                !hasWorkingRequest(requestCode) && canAddAccountOrShowWarningToast();
    }

    public boolean canSignInAndAddAccountOrShowWarning(int requestCode) {
        return hasConnectivityOrShowWarningDialog() &&
                !hasWorkingRequest(requestCode) && canAddAccountOrShowWarningToast();
    }

    public boolean isOneTimeAccount() {
        // Only the exact value "oneTime" for the "accountLifeTime" option counts. A missing
        // options bundle or key means the account is not one-time.
        return "oneTime".equals(getStringAddAccountOption("accountLifeTime"));
    }

    public boolean isDuplicatedClick(View view) {
        boolean result;
        // The tag holds the time of the last accepted click; a tag of any other non-null type
        // throws ClassCastException here.
        Long lastTime = (Long) view.getTag();
        long currTime = System.currentTimeMillis();

        // Clicks within 500 ms of the previous one are treated as duplicates.
        if (lastTime != null && currTime - lastTime <= 500L) {
            result = true;
        } else {
            result = false;
            // Only accepted clicks update the tag, so the window counts from the last accepted
            // click. Clicks at 0, 400 and 600 ms give false, true, false.
            view.setTag(currTime);
        }

        mLogger.verbose(result);
        return result;
    }

    public void storeStringCache(String key, String value) {
        // Input is cached only while mAccntHelper.accountExists() is false. The key is prefixed
        // with the activity's class name, so "email" becomes "<class name>/email" and activities
        // don't share entries.
        if (!mAccntHelper.accountExists()) {
            key = new StringBuilder(mActivity.getClass().getName()).append("/").append(key).toString();
            mLogger.verboseS("Store:\n", key, ": ", value);
            mSharedPrefs.putString(key, value);
        }
    }

    public void storeStringCache(String key, TextView view) {
        if (view != null) {
            storeStringCache(key, view.getText().toString());
        }
    }

    public String loadStringCache(String key, String defaultValue) {
        // Uses the same class-name prefix as storeStringCache, so a value loads only in the
        // activity class that stored it. defaultValue is returned when the entry is absent.
        key = new StringBuilder(mActivity.getClass().getName()).append("/").append(key).toString();
        String value = mSharedPrefs.getString(key, defaultValue);
        mLogger.verboseS("Load:\n", key, ": ", value);
        return value;
    }

    /**
     * Int entries use the raw key without the activity prefix, so all activities share them; a
     * null value removes the entry.
     */
    public void storeIntCache(String key, Integer value) {
        if (value != null) {
            mSharedPrefs.putInt(key, value);
        } else {
            mSharedPrefs.remove(key);
        }
    }

    public Integer loadIntCache(String key) {
        Integer result = null;

        // Returns null when the key is absent or holds a non-int value, the latter caught as
        // ClassCastException.
        if (mSharedPrefs.contains(key)) {
            try {
                result = mSharedPrefs.getInt(key, 0);
            } catch (ClassCastException ignore) {
            }
        }

        return result;
    }

    public void storeBooleanArrayCache(String key, boolean[] values) {
        if (values != null && values.length > 0) {
            // Encodes each element as 'T' or 'F', so {true, false, true} becomes "TFT". The string
            // is written through storeStringCache, so it is saved only while no account exists. A
            // null or empty array removes the prefixed entry instead.
            StringBuilder sb = new StringBuilder(values.length);

            for (boolean value : values) {
                sb.append((value) ? 'T' : 'F');
            }

            storeStringCache(key, sb.toString());
        } else {
            mSharedPrefs.remove(new StringBuilder(mActivity.getClass().getName()).append("/").append(key).toString());
        }
    }

    public boolean[] loadBooleanArrayCache(String key) {
        String cachedStr = loadStringCache(key, null);
        boolean[] result = null;
        
        // An absent or empty string yields null. Any character other than 'T' or 'F' aborts the
        // decode with null, so callers never see a partly decoded array.
        if (cachedStr != null && !cachedStr.isEmpty()) {
            result = new boolean[cachedStr.length()];

            for (int i = 0; i < result.length; i++) {
                char c = cachedStr.charAt(i);

                switch (c) {
                    case 'T':
                        result[i] = true;
                        break;
                    case 'F':
                        result[i] = false;
                        break;
                    default:
                        return null;
                }
            }
        }

        return result;
    }

    public void clearCache() {
        mLogger.verbose();
        // Clears the whole preferences file: the string entries of every activity and all int
        // entries.
        mSharedPrefs.clear();
    }

    public int setFlag(int flagSaver, int checks) {
        flagSaver |= checks;
        return flagSaver;
    }

    public int clearFlag(int flagSaver, int checks) {
        flagSaver &= ~checks;
        return flagSaver;
    }

    public boolean checkFlag(int flagSaver, int checks) {
        // True only when every bit of checks is set, and checks of 0 always gives false. With
        // flagSaver 6, checks 2 gives true, while checks 3 gives false because bit 1 is clear.
        return checks != 0 && (flagSaver & checks) == checks;
    }

    public String getStringIntentExtra(String key, Intent intent) {
        // Each intent reader tolerates a null intent and returns null or the default. The
        // overloads without an intent read the activity's current intent.
        String result = (intent != null) ? intent.getStringExtra(key) : null;
        mLogger.verboseS(key, ": ", result);
        return result;
    }

    public String[] getStringArrayIntentExtra(String key, Intent intent) {
        String[] result = (intent != null) ? intent.getStringArrayExtra(key) : null;
        mLogger.verboseS(key, ": ", Arrays.toString(result));
        return result;
    }

    public String[] getStringArrayIntentExtra(String key) {
        return getStringArrayIntentExtra(key, mActivity.getIntent());
    }

    public boolean getBooleanIntentExtra(String key, boolean defaultValue, Intent intent) {
        boolean result = (intent != null) ? intent.getBooleanExtra(key, defaultValue) : defaultValue;
        mLogger.verboseS(key, ": ", result);
        return result;
    }

    public boolean getBooleanIntentExtra(String key, boolean defaultValue) {
        return getBooleanIntentExtra(key, defaultValue, mActivity.getIntent());
    }

    public Bundle getBundleIntentExtra(String key, Intent intent) {
        Bundle result = null;

        if (intent != null) {
            result = intent.getBundleExtra(key);
        }

        mLogger.verboseS(key, ": ", result);
        return result;
    }

    public Bundle getBundleIntentExtra(String key) {
        return getBundleIntentExtra(key, mActivity.getIntent());
    }

    public String getStringAddAccountOption(String key) {
        String result = null;
        // Options come from a Bundle extra of the activity's intent; if that extra is missing,
        // each option getter returns null or its default.
        Bundle options = getBundleIntentExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");

        if (options != null) {
            result = options.getString(key);
        }

        mLogger.verboseS(key, ": ", result);
        return result;
    }

    public int getIntAddAccountOption(String key, int defaultValue) {
        int result = defaultValue;
        Bundle options = getBundleIntentExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");

        if (options != null) {
            result = options.getInt(key, defaultValue);
        }

        mLogger.verboseS(key, ": ", result);
        return result;
    }

    public boolean getBooleanAddAccountOption(String key, boolean defaultValue) {
        boolean result = defaultValue;
        Bundle options = getBundleIntentExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");

        if (options != null) {
            result = options.getBoolean(key, defaultValue);
        }

        mLogger.verboseS(key, ": ", result);
        return result;
    }

    public String parseLoginOptions(int loginOptions) {
        // Reports bits 1, 2, 4, 8, 16 and 64 as booleans under their labels; bit 32 is not
        // reported. Example: 9 sets the first and fourth entries true and the rest false.
        return new StringBuilder()
                .append("{signInHtc=").append(checkFlag(loginOptions, 1))
                .append(", signInSina=").append(checkFlag(loginOptions, 2))
                .append(", signInFacebook=").append(checkFlag(loginOptions, 4))
                .append(", signInGoogle=").append(checkFlag(loginOptions, 8))
                .append(", signInQQ=").append(checkFlag(loginOptions, 16))
                .append(", signInSteam=").append(checkFlag(loginOptions, 64))
                .append("}").toString();
    }

}
