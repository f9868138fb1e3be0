/*
 * Starts the add-account flow on behalf of an authenticator request. It checks the caller, turns
 * the incoming extras into an internal ADD_ACCOUNT intent and starts the flow through
 * AddAccountFlowCallbacks. When the flow returns, onActivityResult checks the returned account
 * fields and fills both the activity result and the authenticator result, then finishes. The
 * source service chosen in getAddAccountIntent is kept in mSourceService and saved across
 * recreation, because the flow is started only on the first onCreate.
 */
package com.htc.cs.identity.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.AccConfigHelper;
import com.htc.cs.identity.AddAccountActivityHelper;
import com.htc.cs.identity.AddAccountFlowCallbacks;
import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.bi.ServiceNameUtils;

import java.util.Arrays;

public class AddAccountAuthenticatorActivity extends AccountAuthenticatorActivity {

    private AddAccountActivityHelper mActivityHelper;
    /**
     * Set by getAddAccountIntent on a fresh launch, or restored from the saved state on
     * recreation.
     */
    private String mSourceService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefers getCallingPackage, which is set only when the activity was started for result,
        // and otherwise falls back to the androidPackageName extra.
        String callerPkgName;
        if (!TextUtils.isEmpty(getCallingPackage())) {
            callerPkgName = getCallingPackage();
        } else {
            callerPkgName = getIntent().getStringExtra("androidPackageName");
        }

        // A caller that fails the permission check ends the activity at once, without setting any
        // result.
        if (!PermissionCheckUtils.allowToLaunchIntent(this, callerPkgName)) {
            mLogger.warning("Permission denied. Finish Activity right now.");
            finish();
        } else {
            // Without an authenticator response there is nowhere to deliver the account, so this
            // branch and its else branch both finish.
            if (getAuthenticatorResponse() != null) {
                mActivityHelper = AddAccountActivityHelper.get(this);
                AddAccountFlowCallbacks callbacks = new AddAccountFlowCallbacks(this,
                        mActivityHelper);

                // Only a fresh launch starts the flow. After recreation the flow is already under
                // way, so only the saved source service is read back.
                if (savedInstanceState == null) {

                    Bundle options = getIntent().getExtras();

                    // Remove unnecessary extras.
                    options.remove("androidPackageName");
                    // Dropping these keeps the caller's identity and the response object out of
                    // the extras that getAddAccountIntent copies onto the internal intent.
                    options.remove("callerPid");
                    options.remove("callerUid");
                    options.remove("accountAuthenticatorResponse");

                    Intent intent = getAddAccountIntent(options);
                    // A null intent means no source service was found. Otherwise the flow starts
                    // with request code 0, mSourceService, and the prefetch flag that
                    // getAddAccountIntent just set.
                    if (intent != null) {
                        // Well formatted request intent has to include a service name.
                        // Start normal add account flow.
                        callbacks.onAddAccountFlowStart(
                                intent,
                                0,
                                mSourceService,
                                intent.getBooleanExtra(
                                        "com.htc.cs.identity.PREFETCH_CONFIG", false));
                    } else {
                        mLogger.error("It appears no service name has been passed in.");
                        finish();
                    }

                } else {
                    mSourceService = savedInstanceState
                            .getString("sourceService");
                    mLogger.debug("sourceService: ", mSourceService);
                }

            } else {
                mLogger.error("It appears no authenticator response object has been passed in.");
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mLogger.debug("sourceService: ", mSourceService);
        // Saved so that the recreation branch in onCreate can restore it, since
        // getAddAccountIntent is not run again.
        outState.putString("sourceService", mSourceService);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds an ADD_ACCOUNT intent bound to this app's package, first clearing the helper cache
     * when CLEAR_CACHE is true. It returns null when options yields no source service. Its side
     * effect of setting mSourceService is what onCreate and onSaveInstanceState rely on.
     */
    private Intent getAddAccountIntent(Bundle options) {
        mLogger.verboseS("options = ", options);

        Intent intent = new Intent("com.htc.cs.identity.ADD_ACCOUNT");
        intent.setPackage(getPackageName());

        if (options.getBoolean("com.htc.cs.identity.CLEAR_CACHE")) {
            mActivityHelper.clearCache();
        }

        // Check source service.
        mSourceService = ServiceNameUtils.getSourceService(options);
        if (TextUtils.isEmpty(mSourceService)) {
            // Reject unknown source.
            mLogger.error("Not able to get caller package name.");
            intent = null;
        } else {
            // Prefetch is false in OOBE or on a China SKU, and true otherwise. For example, an add
            // outside OOBE on any other SKU gets true.
            intent.putExtras(options);
            // Do not prefetch configurations for OOBE or China SKU.
            intent.putExtra(
                    "com.htc.cs.identity.PREFETCH_CONFIG",
                    mActivityHelper.isOOBE() || AccConfigHelper.getInstance().isChinaSku() ? false
                            : true);
        }

        return intent;
    }

    /**
     * On RESULT_OK the account name, subtype and id are required, and a missing one throws
     * IllegalStateException. Any other result code is forwarded without data. Both paths finish
     * the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                throw new IllegalStateException("'data' is null.");
            }

            // Pass authenticator response back.
            String accountType = "com.htc.cs";
            String accountName = mActivityHelper.getStringIntentExtra(
                    AccountManager.KEY_ACCOUNT_NAME, data);
            String authToken = mActivityHelper.getStringIntentExtra(
                    AccountManager.KEY_AUTHTOKEN, data);
            String subType = mActivityHelper.getStringIntentExtra(
                    "accountSubType", data);
            String accountId = mActivityHelper.getStringIntentExtra(
                    "accountId", data);

            String socialAccountName = mActivityHelper.getStringIntentExtra(
                    "socialAccountName", data);

            if (TextUtils.isEmpty(accountName)) {
                throw new IllegalStateException("'name' is null or empty.");
            }

            if (TextUtils.isEmpty(subType)) {
                throw new IllegalStateException("'subtype' is null or empty.");
            }

            if (TextUtils.isEmpty(accountId)) {
                throw new IllegalStateException("'accountId' is null or empty.");
            }

            // Intent extras.
            Bundle resultIntentExtras = new Bundle();
            resultIntentExtras.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            resultIntentExtras.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            resultIntentExtras.putString("accountSubType", subType);
            // extra starts as a copy of the three public fields. The token, account id and social
            // name can then go to the authenticator result without reaching the result intent.
            Bundle extra = new Bundle();
            extra.putAll(resultIntentExtras);

            // Check if caller app has GET_ACCOUNTS permission.
            String[] grantedPermissions = mActivityHelper
                    .getStringArrayIntentExtra("com.htc.cs.identity.GRANTED_PERMISSIONS");
            // The token is passed back only if the granted-permissions extra exists, contains
            // GET_ACCOUNTS, and a non-empty token was returned. A null array or an empty token
            // takes the else branch.
            if (grantedPermissions != null
                    && Arrays.asList(grantedPermissions).contains(
                            Manifest.permission.GET_ACCOUNTS)
                    && !TextUtils.isEmpty(authToken)) {
                mLogger.debug("Caller has GET_ACCOUNTS permission. Pass the authtoken back.");
                extra.putString("authkey", authToken);
                extra.putString("accountId", accountId);
                if (!TextUtils.isEmpty(socialAccountName)) {
                    extra.putString("socialAccountName",
                            socialAccountName);
                }
            } else {
                mLogger.warning("Caller doesn't hold GET_ACCOUNTS permission or access token is not available. Skip passing authtoken.");
            }

            // Set result intent.
            Intent resultIntent = new Intent();
            resultIntent.putExtras(resultIntentExtras);
            // The result intent carries only the account type, name and subtype.
            setResult(Activity.RESULT_OK, resultIntent);

            // Set account authenticator result.
            setAccountAuthenticatorResult(extra);
        } else {
            setResult(resultCode);
        }

        finish();
    }
}
