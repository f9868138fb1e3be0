/*
 * Runs an account-authenticator flow that asks the signed-in user to consent to sharing data with
 * an integrated app, then gets an access token for that app. onCreate checks three things before
 * anything is shown: that the caller may launch this activity, that the caller's package equals
 * the app id in the add-account options, and that an account exists. It then shows an info dialog
 * or goes straight to the consent screen. The consent result comes back through onActivityResult,
 * which on success runs a background workflow to grant the token. The workflow's result handler
 * adds account details and returns the same bundle both as the authenticator result and as the
 * activity result.
 */
package com.htc.cs.identity.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityAuthenticatorHelper;
import com.htc.cs.identity.IdentitySerialExecutor;
import com.htc.cs.identity.PermissionCheckUtils;
import com.htc.cs.identity.R;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.cs.identity.dialog.UpdateTermsInfoDialog;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.exception.UnexpectedAccountException;
import com.htc.cs.identity.exception.UnexpectedExecutionException;
import com.htc.cs.identity.exception.UnexpectedIOException;
import com.htc.cs.identity.workflow.GrantAccessTokenWorkflow;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;

public class RequestDataConsentsActivity extends AccountAuthenticatorActivity {

    /**
     * Matches the consent screen's result in onActivityResult; results under any other request
     * code are ignored there.
     */
    private static final int            REQUEST_CODE_USER_CONSENTS  = 1;

    /**
     * These three values are read from the add-account options in onCreate and passed unchanged to
     * GrantAccessTokenWorkflow. They stay null when onCreate finishes early, but consent is never
     * launched in that case, so the workflow never sees them null from that path.
     */
    private String                      mAppClientId                = null;
    private String                      mAppId                      = null;
    private String                      mAppScope                   = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final Bundle options = intent.getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        // Falls back to the package name in the options when the platform reports no calling
        // package, as happens when the activity was not started for a result.
        final String callerPackage = TextUtils.isEmpty(getCallingPackage()) ? IdentityAuthenticatorHelper.getStringFromBundle(options, "androidPackageName") : getCallingPackage();

        if (!PermissionCheckUtils.allowToLaunchIntent(this, callerPackage)) {
            mLogger.warning("Permission denied. Finish Activity right now.");
            finish();
        } else {
            mAppClientId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppClientId");
            mAppId = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppId");
            mAppScope = IdentityAuthenticatorHelper.getStringFromBundle(options, "integratedAppScope");

            // The caller must be the same app whose id appears in the options. On a mismatch the
            // activity finishes without setting a result.
            if (!callerPackage.equals(mAppId)) {
                mLogger.error("This request might be an impersonation. Finish Activity right now.");
                finish();
            } else {
                final HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(this);
                // The later token grant needs the account's default auth token, so without an
                // account there is nothing to exchange and the activity ends here.
                if (!accountHelper.accountExists()) {
                    mLogger.error("No account exists.");
                    finish();
                    return;
                }

                // The extra defaults to false, so the info dialog is shown unless the caller asks
                // to skip it.
                if (getIntent().getBooleanExtra("bypass_info_dialog", false)) {
                    //bypass the dialog
                    launchUserConsentsActivity();
                } else {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The button index is not checked, so any click on the dialog
                            // dismisses it and starts the consent screen.
                            dialog.dismiss();
                            //start activity
                            launchUserConsentsActivity();
                        }
                    };
                    final DialogFragment dialog = UpdateTermsInfoDialog.newInstance(listener);
                    DialogFragmentUtils.showDialog(this, dialog);
                }
            }
        }
    }

    private void launchUserConsentsActivity() {
        final Intent intent = new Intent(this, UserConsentsActivity.class);
        startActivityForResult(intent, REQUEST_CODE_USER_CONSENTS);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CODE_USER_CONSENTS:
                if (resultCode == RESULT_OK) {
                    asyncGetAccessTokenForClientAndFinish();
                } else {
                    setAccountAuthenticatorException(AccountManager.ERROR_CODE_CANCELED, "User canceled data consents.");
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs GrantAccessTokenWorkflow off the main thread behind a progress dialog. On success it
     * finishes with RESULT_OK and the token bundle. On any workflow error it only logs and
     * finishes, leaving whatever result was set earlier.
     */
    private void asyncGetAccessTokenForClientAndFinish() {
        final Workflow<Bundle> workflow = new Workflow<Bundle>() {
            @Override
            public Bundle execute() throws ModelException, UnexpectedException {
                try {
                    final HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(RequestDataConsentsActivity.this);
                    // The account's default auth token is the credential that
                    // GrantAccessTokenWorkflow uses, together with the app's client id, app id and
                    // scope.
                    final String authKey = accountHelper.getDefaultAuthToken();
                    final Bundle result = new GrantAccessTokenWorkflow(RequestDataConsentsActivity.this, mAppClientId, mAppId, mAppScope, authKey).execute();
                    return result;
                } catch (final IOException e) {
                    throw new UnexpectedIOException(e.getMessage());
                } catch (final OperationCanceledException e) {
                    throw new UnexpectedExecutionException(e.getMessage());
                } catch (final AuthenticatorException | HtcAccountNotExistsException e) {
                    throw new UnexpectedAccountException(e.getMessage());
                }
            }
        };

        final Workflow.ResultHandler<Bundle> resultHandler = new Workflow.ResultHandler<Bundle>() {
            @Override
            public boolean onResult(final Activity activity, final Bundle result) {
                try {
                    final HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(activity);
                    final Account account = accountHelper.getAccount();

                    // The workflow's bundle is extended in place, so the caller receives the token
                    // data together with the account name, type, id and social account name.
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);

                    result.putString("accountId", accountHelper.getUserDataHelper().getAccountId().toString());
                    String socialAccountName = null;
                    try {
                        socialAccountName = accountHelper.getUserDataHelper().getSocialAccountName();
                    } catch (final MissingUserDataException e) {
                        // When no social account name is stored, the account name is used instead
                        // and written back, so later reads find a stored value.
                        socialAccountName = accountHelper.getName();
                        accountHelper.getUserDataHelper().setSocialAccountName(socialAccountName);
                    }
                    result.putString("socialAccountName", socialAccountName);
                } catch (HtcAccountNotExistsException | MissingUserDataException e) {
                    // Failures here happen on the result path, where no checked exception can be
                    // thrown, so they are rethrown as a runtime exception.
                    throw new IllegalStateException(e.getMessage(), e);
                }


                // Setting the authenticator result as well means the caller going through
                // AccountManager and the caller using startActivityForResult both get the same
                // bundle.
                setAccountAuthenticatorResult(result);

                final Intent data = new Intent();
                data.putExtras(result);

                setResult(RESULT_OK, data);
                finish();
                return true;
            }
        };

        final Workflow.UnexpectedExceptionHandler unexpectedExceptionHandler = new Workflow.UnexpectedExceptionHandler() {
            @Override
            public boolean onException(final Activity activity, final UnexpectedException e) {
                // Both exception handlers return true to mark the error as handled and finish
                // without calling setResult here.
                mLogger.warning(e);
                finish();
                return true;
            }
        };

        final Workflow.ModelExceptionHandler modelExceptionHandler = new Workflow.ModelExceptionHandler() {
            @Override
            public boolean onException(final Activity activity, final ModelException e) {
                mLogger.warning(e.getMessage());
                finish();
                return true;
            }
        };

        // The progress dialog shows while the workflow runs on the sign-in workflow executor. The
        // three handlers registered here receive the outcome afterwards.
        new AsyncWorkflowTask.Builder<>(this, workflow)
                .setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
                .addResultHandler(resultHandler)
                .addUnexpectedExpHandler(unexpectedExceptionHandler)
                .addModelExpHandler(modelExceptionHandler)
                .build()
                .executeOnExecutor(IdentitySerialExecutor.SIGN_IN_WORKFLOW_EXECUTOR);
    }
}
