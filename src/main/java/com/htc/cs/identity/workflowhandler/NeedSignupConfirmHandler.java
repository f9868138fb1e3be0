/*
 * Turns a NeedSignupConfirmException into an Intent for a confirmation screen and hands it to a
 * ConfirmListener rather than starting it. With no associated accounts the intent targets
 * ConfirmAccountActivity, otherwise AssociatedAccountActivity. On China SKUs, for weibo, qq or htc
 * accounts on a device without a "com.google" system authenticator, a google entry is dropped from
 * the associated list. If that entry is the only one, the listener receives null instead of an
 * intent.
 */
package com.htc.cs.identity.workflowhandler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.cs.identity.AccConfigHelper;
import com.htc.cs.identity.activity.AssociatedAccountActivity;
import com.htc.cs.identity.activity.ConfirmAccountActivity;
import com.htc.cs.identity.exception.NeedSignupConfirmException;
import com.htc.cs.identity.restobj.ConfirmAccountInfo;
import com.htc.lib1.cs.account.SystemAuthenticatorHelper;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.Workflow;

public class NeedSignupConfirmHandler implements Workflow.ModelExceptionHandler {

    /**
     * Receives the intent to start, or null when no confirmation screen should be shown.
     */
    public interface ConfirmListener {
        void signupConfirmCallback(final Intent intent);
    }

    private ConfirmListener mListener;

    public NeedSignupConfirmHandler(ConfirmListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("'listener' is null");
        }

        mListener = listener;
    }

    @Override
    public boolean onException(final Activity activity, ModelException e) {
        // Returning false lets the workflow try its other model exception handlers.
        if (!(e instanceof NeedSignupConfirmException)) {
            return false; // NOT handled
        }


        ConfirmAccountInfo existAcc = ((NeedSignupConfirmException) e).getConfirmAccount();
        Intent intent;
        // A null list and an empty list both mean there is no linked account to offer, so the
        // plain confirmation screen is used.
        if(existAcc.associatedAccount == null || existAcc.associatedAccount.isEmpty()) {
            intent = new Intent(activity, ConfirmAccountActivity.class);
        } else {
            if (shouldCheckGoogleAuthenticatorAvailable(existAcc.account.provider) &&
                    !SystemAuthenticatorHelper.get(activity).systemAuthenticatorExists("com.google")) {
               // Only the first google entry is acted on. Example: with one google entry and one
               // other entry, the google entry is removed and the intent carries just the other
               // one.
               for(ConfirmAccountInfo.AccountInfo accountInfo:existAcc.associatedAccount) {
                    if (accountInfo.provider.equals("google")) {
                        if (1 == existAcc.associatedAccount.size()) {
                            //only associated google account, no need to jump dialog, just notify the listener without an intent
                            mListener.signupConfirmCallback(null);
                            return true;
                        } else {
                            // The removal inside the for-each is followed at once by break, so the
                            // iterator is never advanced after the list changes.
                            existAcc.associatedAccount.remove(accountInfo);
                            //associated google account, login to AssociatedAccountActivity, and remove google account.
                            break;
                        }
                    }
                }
            }
            intent = new Intent(activity, AssociatedAccountActivity.class);
        }

        Bundle extras = new Bundle();
        // The account info, after any removal above, is passed whole as a serializable extra.
        extras.putSerializable("com.htc.cs.identity.ASSOCIATED_ACCOUNT", existAcc);
        intent.putExtras(extras);
        mListener.signupConfirmCallback(intent);

        return true; // HANDLED
    }

    /**
     * True only on China SKUs and only for the weibo, qq and htc providers; any other provider or
     * SKU skips the Google authenticator check.
     */
    private boolean shouldCheckGoogleAuthenticatorAvailable(String provider) {
        boolean result = false;
        if (AccConfigHelper.getInstance().isChinaSku()) {
            switch (provider) {
                case "weibo":
                case "qq":
                case "htc":
                    result = true;
                    break;
            }
        }
        return result;
    }
}
