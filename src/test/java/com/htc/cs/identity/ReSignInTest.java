/*
 * Checks re-sign-in for password accounts whose stored tokens the server has revoked. signIn
 * registers an email account on the local server and runs SignInWorkflow with the Whirlpool hash
 * of the password. refusedAuthToken installs APP, revokes the tokens and expects getAuthToken to
 * return an intent for ReSignInActivity, which the tests start and answer through its password
 * dialog. The tests cover success, a wrong password followed by cancel and the notification path,
 * phone accounts, switching to another account, and confirm-credentials requests. APP, EMAIL,
 * PASSWORD, installApp and signIn are package-visible so that ReSignInSocialTest can reuse them.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.htc.cs.identity.activity.ReSignInActivity;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.notification.IdentityNotification;
import com.htc.cs.identity.workflow.SignInWorkflow;
import com.htc.lib1.cs.Whirlpool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.AccountServer;

/**
 * Re-sign-in when the server refuses the stored credentials (password accounts).
 */
public class ReSignInTest extends ServerTestCase {

    /**
     * Package name of the app that asks for tokens; grants on issued tokens are checked against
     * it.
     */
    static final String APP = "com.example.mail";
    static final String EMAIL = "amy@example.com";
    static final String PASSWORD = "Secret123";

    /** Installs a signed app holding GET_ACCOUNTS, which lets it start the app's screens. */
    static void installApp(String packageName) {
        // Builds a package with one fixed signature and GET_ACCOUNTS already granted, then
        // registers it with the shadow package manager so caller checks can find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) };
        info.requestedPermissions = new String[] { Manifest.permission.GET_ACCOUNTS };
        info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Signs in as the landing page does, so the account holds tokens the server issued. */
    static Account signIn(AccountServer server) throws Exception {
        // The account and its consents exist on the server before the workflow runs.
        server.addEmailAccount(EMAIL, PASSWORD, true);
        server.answerConsents(EMAIL);
        Context context = RuntimeEnvironment.getApplication();
        // The workflow is given the Whirlpool hash of the password, not the plain text.
        new SignInWorkflow(context, false, NativeAccountSubType.SUB_TYPE_EMAIL, EMAIL,
                Whirlpool.getWhirlpoolHash(PASSWORD), null, null, null, false,
                context.getPackageName(), false).execute();
        // Takes the first "com.htc.cs" account, which exists once the workflow has added it.
        return AccountManager.get(context).getAccountsByType("com.htc.cs")[0];
    }

    private Account signIn() throws Exception {
        return signIn(server);
    }

    /** getAuthToken for the app once the server has revoked the account's tokens. */
    private Intent refusedAuthToken(Response response, Account account) throws Exception {
        installApp(APP);
        // Revokes by email, so the stored tokens are refused on the next request.
        server.revokeTokens(EMAIL);
        bindAuthenticator().getAuthToken(response, account, "default", callerOptions(APP));
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(intent);
        assertEquals(ReSignInActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Types into the latest dialog and confirms; the dialog is returned so a caller can tell it
     * apart from a dialog shown later.
     */
    private static AlertDialog enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void reSignInGivesTheAppItsToken() throws Exception {
        Account account = signIn();
        AccountManager am = AccountManager.get(context());
        // The "default" token is read before re-sign-in so it can be compared with the one stored
        // afterwards.
        String oldAuthKey = am.peekAuthToken(account, "default");
        Response response = new Response();
        Activity activity = startActivity(refusedAuthToken(response, account));

        enterPassword(PASSWORD);
        waitUntil(activity::isFinishing);

        String token = response.result.getString(AccountManager.KEY_AUTHTOKEN);
        assertTrue(server.appTokenGrant(token).contains(APP));
        assertEquals(EMAIL, response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        String newAuthKey = am.peekAuthToken(account, "default");
        assertNotNull(newAuthKey);
        // The stored token must be replaced by a new one, not kept or cleared.
        assertNotEquals(oldAuthKey, newAuthKey);
    }

    @Test
    public void wrongPasswordKeepsTheDialogAndCancelRaisesTheNotification() throws Exception {
        Account account = signIn();
        Response response = new Response();
        Activity activity = startActivity(refusedAuthToken(response, account));

        AlertDialog first = enterPassword("Wrong-password");
        // A wrong password brings up a new dialog instance with a password field, so the test
        // waits until the latest dialog is no longer the first one.
        waitUntil(() -> ShadowDialog.getLatestDialog() != first
                && ShadowDialog.getLatestDialog().findViewById(R.id.input_password) != null);
        assertEquals(context().getString(R.string.toast_txt_error_email_or_password_incorrect),
                ShadowToast.getTextOfLatestToast());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // The retry dialog keeps the account's email in the username field.
        assertEquals(EMAIL, ((TextView) again.findViewById(R.id.input_username)).getText().toString());
        assertFalse(activity.isFinishing());

        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the cancel click before the test checks whether the activity is
        // finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // Cancelling reports ERROR_CODE_CANCELED to the waiting app and leaves the
        // change-email-or-password notification behind.
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.errorCode);
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        Notification notification = Shadows.shadowOf(nm)
                .getNotification(IdentityNotification.HAS_CHANGE_EMAIL_PASSWORD.getId());
        assertNotNull(notification);

        // Tapping the notification asks for the password again, and signing in clears it.
        Intent tapped = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        // The intent saved inside the notification's PendingIntent is started directly, which
        // reproduces a tap on the notification.
        Activity fromNotification = startActivity(tapped);
        enterPassword(PASSWORD);
        waitUntil(fromNotification::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(fromNotification).getResultCode());
        // A successful sign-in from the notification removes the notification and stores a new
        // refresh token.
        assertNull(Shadows.shadowOf(nm).getNotification(IdentityNotification.HAS_CHANGE_EMAIL_PASSWORD.getId()));
        assertNotNull(AccountManager.get(context()).peekAuthToken(account, "refreshToken"));
    }

    @Test
    public void phoneAccountReSignsInWithItsNumber() throws Exception {
        String phone = "+15551234567";
        // A phone account is signed in with SUB_TYPE_PHONE, and its tokens are revoked by the
        // number.
        server.addPhoneAccount(phone, PASSWORD, true, null);
        new SignInWorkflow(context(), false, NativeAccountSubType.SUB_TYPE_PHONE, phone,
                Whirlpool.getWhirlpoolHash(PASSWORD), null, null, null, false,
                context().getPackageName(), false).execute();
        Account account = AccountManager.get(context()).getAccountsByType("com.htc.cs")[0];
        installApp(APP);
        server.revokeTokens(phone);
        Response response = new Response();
        bindAuthenticator().getAuthToken(response, account, "default", callerOptions(APP));
        Activity activity = startActivity(response.result.getParcelable(AccountManager.KEY_INTENT));

        TextView number = ShadowDialog.getLatestDialog().findViewById(R.id.input_username);
        // The dialog shows the number and disables the field, so a phone account cannot switch
        // identity here.
        assertEquals(phone, number.getText().toString());
        assertFalse(number.isEnabled());
        enterPassword(PASSWORD);
        waitUntil(activity::isFinishing);

        String token = response.result.getString(AccountManager.KEY_AUTHTOKEN);
        assertTrue(server.appTokenGrant(token).contains(APP));
        // The phone number comes back under "socialAccountName" in the result.
        assertEquals(phone, response.result.getString("socialAccountName"));
    }

    @Test
    public void anotherAccountReplacesTheStoredOne() throws Exception {
        Account account = signIn();
        // The id the server returns for the new account is later compared with the accountId in
        // the result.
        String otherId = server.addEmailAccount("bob@example.com", "Other-pass1", true);
        Response response = new Response();
        Activity activity = startActivity(refusedAuthToken(response, account));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input_username)).setText("bob@example.com");
        // The username is changed before the password is entered, so the sign-in happens as the
        // other user.
        enterPassword("Other-pass1");
        waitUntil(activity::isFinishing);

        Account[] accounts = AccountManager.get(context()).getAccountsByType("com.htc.cs");
        // Exactly one account may remain, and it must be the other user's.
        assertEquals(1, accounts.length);
        assertEquals("bob@example.com", accounts[0].name);
        assertEquals(otherId, response.result.getString("accountId"));
        List<Intent> broadcasts = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<String> actions = new ArrayList<>();
        // Only broadcasts flagged ACCOUNT_CHANGED are collected; the expected order shows the old
        // account is removed before the new one is added.
        for (Intent broadcast : broadcasts) {
            if (broadcast.getBooleanExtra("com.htc.cs.identity.ACCOUNT_CHANGED", false)) {
                actions.add(broadcast.getAction());
            }
        }
        assertEquals(Arrays.asList("com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED",
                "com.htc.cs.identity.ADD_ACCOUNT_COMPLETED"), actions);
    }

    @Test
    public void confirmCredentialsModeAndTheCallerCheck() throws Exception {
        signIn();
        installApp(APP);
        Bundle options = new Bundle();
        // androidPackageName and integratedAppId match, so the request is made on the app's own
        // behalf.
        options.putString("androidPackageName", APP);
        options.putString("integratedAppId", APP);
        // Confirm-credentials mode is chosen through the REQUEST_TYPE extra, and it shows its own
        // message in the dialog.
        Intent confirm = new Intent("com.htc.cs.identity.RESIGNIN")
                .putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", options)
                .putExtra("com.htc.cs.identity.REQUEST_TYPE", "requestConfirmCredentials");
        Activity activity = startActivity(confirm);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txt_request_credentials);
        assertEquals(context().getString(R.string.dialog_msg_confirm_credentials), message.getText().toString());
        assertFalse(activity.isFinishing());

        // Another app may not ask on behalf of this one.
        Bundle impersonated = new Bundle(options);
        // When integratedAppId names a different app than androidPackageName, the activity must
        // finish without showing a dialog.
        impersonated.putString("integratedAppId", "com.example.other");
        Dialog shown = ShadowDialog.getLatestDialog();
        Activity refused = startActivity(new Intent("com.htc.cs.identity.RESIGNIN")
                .putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", impersonated));
        assertTrue(refused.isFinishing());
        // The latest dialog is still the one from before, which proves the refused request opened
        // none.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}
