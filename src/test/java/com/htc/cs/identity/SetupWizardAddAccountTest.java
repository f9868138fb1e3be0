/*
 * Drives the add-account landing page as the setup wizard starts it and checks the wizard layout
 * and the result codes the wizard reads. setProvisioned writes both provisioning flags before a
 * page opens, and openFromWizard sends the ADD_ACCOUNT intent naming the setup wizard as source,
 * optionally with progress extras. On an unprovisioned device the wizard layout appears without
 * extras; on a provisioned one only the progress extras turn it on. Skip, back and the success
 * screen each finish with their own result code.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Adding the account from the device's setup wizard: the wizard's layout with skip and back,
 * and the result codes the wizard reads.
 */
public class SetupWizardAddAccountTest extends ServerTestCase {

    /**
     * Writes the global provisioned flag and the secure user_setup_complete flag together, 1 for
     * true and 0 for false, so both agree whichever one the page reads.
     */
    private static void setProvisioned(boolean provisioned) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, provisioned ? 1 : 0);
        Settings.Secure.putInt(resolver, "user_setup_complete", provisioned ? 1 : 0);
    }

    /** Starts the landing page as the setup wizard does and waits for its sign-in screen. */
    private static Activity openFromWizard(boolean progressExtras) throws Exception {
        // setPackage keeps resolution inside this app, and resolve() in the base class then picks
        // the activity through the package manager.
        Intent intent = new Intent("com.htc.cs.identity.ADD_ACCOUNT")
                .setPackage("com.htc.cs.identity")
                .putExtra("com.htc.cs.identity.SOURCE_SERVICE", "com.android.setupwizard:setup");
        // The values 3 of 5 only need to be present; the second test shows their presence alone
        // switches a provisioned device into wizard mode.
        if (progressExtras) {
            intent.putExtra("ProgressBarNumber", 3).putExtra("ProgressBarMaxNumber", 5);
        }
        Activity landing = startActivity(intent);
        // The sign-in form is not there straight after setup, so this polls until the username
        // field exists before any test types into it.
        waitUntil(() -> landing.findViewById(R.id.input_username) != null);
        return landing;
    }

    /**
     * isShown is false for a view that is in the layout but hidden, itself or through an ancestor,
     * and a missing id gives false instead of a null dereference.
     */
    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void signInDuringSetup() throws Exception {
        // Unprovisioned and without progress extras, yet skip and back are expected, so the
        // unprovisioned state alone puts the page in wizard mode.
        setProvisioned(false);
        server.addEmailAccount("ann@example.com", "Secret123", true);
        server.answerConsents("ann@example.com");
        Activity landing = openFromWizard(false);

        assertTrue(shown(landing, R.id.txt_skip));
        assertTrue(shown(landing, R.id.suw_navbar_back));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landing.getRequestedOrientation());

        ((TextView) landing.findViewById(R.id.input_username)).setText("ann@example.com");
        ((TextView) landing.findViewById(R.id.input_password)).setText("Secret123");
        landing.findViewById(R.id.btn_sign_in).performClick();
        // Sign-in runs on a workflow thread; the page finishes only once it completes.
        waitUntil(landing::isFinishing);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(landing).getResultCode());
        AccountManager accountManager = AccountManager.get(context());
        Account account = accountManager.getAccountsByType("com.htc.cs")[0];
        // Sign-in from the wizard stores autoBackup as the string "true" in the account's user
        // data.
        assertEquals("true", accountManager.getUserData(account, "autoBackup"));
    }

    @Test
    public void skipAndBackReturnTheirCodes() throws Exception {
        // Provisioned, so the first open is the plain layout and only the second, with progress
        // extras, is in wizard mode.
        setProvisioned(true);
        // Outside the setup wizard: no skip, no wizard buttons.
        Activity plain = openFromWizard(false);
        assertTrue(!shown(plain, R.id.txt_skip) && !shown(plain, R.id.suw_navbar_back));

        // The wizard's progress extras put the page in setup-wizard mode.
        Activity landing = openFromWizard(true);
        assertTrue(shown(landing, R.id.txt_skip));
        landing.findViewById(R.id.txt_skip).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(landing::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(landing).getResultCode());
        // Every broadcast sent so far is searched, not just the latest, since others may follow
        // the cancel one.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(i -> "com.htc.cs.identity.ADD_ACCOUNT_CANCELED".equals(i.getAction())));

        Activity back = openFromWizard(true);
        back.findViewById(R.id.suw_navbar_back).performClick();
        // Back finishes at once, with no wait, and returns the literal code 2, distinct from
        // RESULT_OK (-1) and RESULT_CANCELED (0).
        assertTrue(back.isFinishing());
        assertEquals(2, Shadows.shadowOf(back).getResultCode());
    }

    /**
     * The success screen is started directly with the sign-in result nested under the "intent"
     * extra, and next must hand that account name back unchanged.
     */
    @Test
    public void successScreenReturnsTheSignInResult() throws Exception {
        setProvisioned(false);
        Intent signIn = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com");
        Intent intent = new Intent(context(), com.htc.cs.identity.activity.OOBESignInSuccessActivity.class)
                .putExtra("intent", signIn);

        Activity success = startActivity(intent);
        assertTrue(shown(success, R.id.suw_navbar_next));
        success.findViewById(R.id.suw_navbar_next).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(success).getResultCode());
        assertEquals("ann@example.com", Shadows.shadowOf(success).getResultIntent()
                .getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        // A fresh instance is needed because the first one has already finished.
        Activity back = startActivity(intent);
        back.findViewById(R.id.suw_navbar_back).performClick();
        assertEquals(2, Shadows.shadowOf(back).getResultCode());
    }
}
