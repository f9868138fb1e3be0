/*
 * Completes a re-sign-in by building an AccountManager result bundle from the stored account and
 * the new auth token, then returning it to the authenticator activity and finishing that activity.
 * onResult reads the account name, the account id and the social account name through
 * HtcAuthenticatorHelper. If the social account name was never stored, it is filled in from the
 * account name. A missing account or missing user data becomes an IllegalStateException. Before
 * finishing, the handler cancels the change-email-or-password notification.
 */
package com.htc.cs.identity.workflowhandler;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.activity.AccountAuthenticatorActivity;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.notification.IdentityNotification;
import com.htc.cs.identity.notification.NotificationHelper;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.Workflow;

public class ReSignInSuccessHandler implements Workflow.ResultHandler<String> {
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Receives both the authenticator result and the Activity result. The activity argument of
     * onResult is used only to build the notification helper.
     */
    private AccountAuthenticatorActivity mAuthActivity;

    public ReSignInSuccessHandler(AccountAuthenticatorActivity authActivity) {
        if (authActivity == null) {
            throw new IllegalArgumentException("'authActivity' is null.");
        }
        mAuthActivity = authActivity;
    }

    @Override
    public boolean onResult(Activity activity, String authToken) {
        mLogger.verboseS(authToken);

        HtcAuthenticatorHelper accntHelper = new HtcAuthenticatorHelper(mAuthActivity);
        Bundle result = new Bundle();

        try {
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.htc.cs");
            result.putString(AccountManager.KEY_ACCOUNT_NAME, accntHelper.getName());
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            result.putString("accountId",
                    accntHelper.getUserDataHelper().getAccountId().toString());

            // Only this lookup's MissingUserDataException is absorbed: the account name is used
            // and written back, so later reads find a stored value. The same exception from
            // getAccountId reaches the outer catch.
            String socialAccountName = null;
            try {
                socialAccountName = accntHelper.getUserDataHelper().getSocialAccountName();
            } catch (MissingUserDataException e) {
                socialAccountName = accntHelper.getName();
                accntHelper.getUserDataHelper().setSocialAccountName(socialAccountName);
            }
            result.putString("socialAccountName",
                    socialAccountName);
        } catch (HtcAccountNotExistsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (MissingUserDataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }

        NotificationHelper notificationHelper = new NotificationHelper(activity);
        notificationHelper.cancel(IdentityNotification.HAS_CHANGE_EMAIL_PASSWORD);

        // Flags success alongside the account entries in the same bundle.
        result.putBoolean("booleanResult", true);

        mLogger.debugS("Result: ", result);
        // The same bundle goes to the authenticator response and, as Intent extras, to setResult,
        // so callers on either path see identical keys. setResult must precede finish for the
        // result to be delivered.
        mAuthActivity.setAccountAuthenticatorResult(result);
        Intent data = new Intent();
        data.putExtras(result);
        mAuthActivity.setResult(Activity.RESULT_OK, data);
        mAuthActivity.finish();

        return true;
    }
}
