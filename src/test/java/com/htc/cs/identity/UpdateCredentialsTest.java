/*
 * Drives UpdateCredentialsActivity under Robolectric the way an app would through the account
 * manager, then checks what the activity reports back through the authenticator response. The
 * helper builds the launch intent from three things: the app's package, an options bundle naming
 * the integrated app id, and a Response wrapped in an AccountAuthenticatorResponse. Each test then
 * reads the dialog Robolectric recorded, along with the result or error code that reached the
 * Response. Both tests sign in and install ReSignInTest.APP before starting the activity.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.htc.cs.identity.activity.UpdateCredentialsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * An app asks the user to update the credentials of the signed-in account.
 */
public class UpdateCredentialsTest extends ServerTestCase {

    /** Started by the app; only one started for a result has its package named by Android. */
    private Activity updateCredentials(String appId, Response response, boolean forResult) {
        // The options carry the id the app claims. The second test passes an id that differs from
        // the package named in the intent, to see the request refused.
        Bundle options = new Bundle();
        options.putString("integratedAppId", appId);
        ActivityController<UpdateCredentialsActivity> controller = Robolectric.buildActivity(
                UpdateCredentialsActivity.class, new Intent(context(), UpdateCredentialsActivity.class)
                .putExtra(AccountManager.KEY_ANDROID_PACKAGE_NAME, ReSignInTest.APP)
                .putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", options)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                        new AccountAuthenticatorResponse(response)));
        // Only when forResult is set does the shadow report a calling package, as Android does for
        // an activity started for a result. Without it, the activity sees no caller even though
        // the extras name ReSignInTest.APP.
        if (forResult) {
            Shadows.shadowOf(controller.get()).setCallingPackage(ReSignInTest.APP);
        }
        // setup runs the activity through create, start and resume. Idling the main looper then
        // lets posted work, such as showing the dialog or finishing, run before the caller
        // inspects the activity.
        Activity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void showsTheUpdateDialogAndAnswersWithTheAccount() throws Exception {
        ReSignInTest.signIn(server);
        ReSignInTest.installApp(ReSignInTest.APP);
        Response response = new Response();
        Activity activity = updateCredentials(ReSignInTest.APP, response, true);

        // The latest dialog Robolectric recorded is the one this activity just showed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context().getString(R.string.dialog_msg_update_credentials),
                ((TextView) dialog.findViewById(R.id.txt_request_credentials)).getText().toString());
        TextView name = dialog.findViewById(R.id.input_username);
        assertEquals(ReSignInTest.EMAIL, name.getText().toString());
        // The user name comes from the signed-in account and cannot take focus, so the user cannot
        // change it in this dialog.
        assertFalse(name.isFocusable());

        // Confirming finishes the activity and answers with the account's type and name. The
        // looper is idled so the click's posted work completes before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals("com.htc.cs", response.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(ReSignInTest.EMAIL, response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void anotherAppMayNotAskOnItsBehalf() throws Exception {
        ReSignInTest.signIn(server);
        ReSignInTest.installApp(ReSignInTest.APP);
        Response response = new Response();
        // The package is ReSignInTest.APP but the options name another app id, so the request is
        // cancelled before any dialog appears.
        Activity activity = updateCredentials("com.example.other", response, true);
        assertTrue(activity.isFinishing());
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.errorCode);
        assertNull(ShadowDialog.getLatestDialog());

        // Not started for a result, the app's own name in the extras is not taken.
        Response unnamed = new Response();
        assertTrue(updateCredentials(ReSignInTest.APP, unnamed, false).isFinishing());
        assertEquals(AccountManager.ERROR_CODE_CANCELED, unnamed.errorCode);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
