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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * An app asks the user to update the credentials of the signed-in account.
 */
public class UpdateCredentialsTest extends ServerTestCase {

    private Intent updateCredentials(String appId, Response response) {
        Bundle options = new Bundle();
        options.putString("integratedAppId", appId);
        return new Intent(context(), UpdateCredentialsActivity.class)
                .putExtra(AccountManager.KEY_ANDROID_PACKAGE_NAME, ReSignInTest.APP)
                .putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", options)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                        new AccountAuthenticatorResponse(response));
    }

    @Test
    public void showsTheUpdateDialogAndAnswersWithTheAccount() throws Exception {
        ReSignInTest.signIn(server);
        ReSignInTest.installApp(ReSignInTest.APP);
        Response response = new Response();
        Activity activity = startActivity(updateCredentials(ReSignInTest.APP, response));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context().getString(R.string.dialog_msg_update_credentials),
                ((TextView) dialog.findViewById(R.id.txt_request_credentials)).getText().toString());
        TextView name = dialog.findViewById(R.id.input_username);
        assertEquals(ReSignInTest.EMAIL, name.getText().toString());
        assertFalse(name.isFocusable());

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
        Activity activity = startActivity(updateCredentials("com.example.other", response));
        assertTrue(activity.isFinishing());
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.errorCode);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
