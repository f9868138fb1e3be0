/*
 * Tests the data-consents request flow. An app's request page shows an info dialog, then starts
 * the consents page for a result. That page loads the profile's consents and saves the user's
 * choices to the server profile, and its result lets the request page fetch the app's token. The
 * static helpers sign in through SignInWorkflow directly, mark the device provisioned, search the
 * view tree for the visible copy of an id, and install a package with one signature and
 * GET_ACCOUNTS granted. Results pass between the two activities by hand through receiveResult,
 * since Robolectric does not deliver them between started activities.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.htc.cs.identity.activity.UserConsentsActivity;
import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.workflow.SignInWorkflow;
import com.htc.lib1.cs.Whirlpool;

import org.json.JSONObject;

import java.util.ArrayDeque;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * J20: the user's consents are read from and saved to the profile; an app that asks for data
 * consents gets its token once the user has agreed.
 */
public class ConsentsTest extends ServerTestCase {

    /**
     * The requesting app's package, also installed as the caller.
     */
    private static final String APP = "com.example.reader";

    /** Signs in with e-mail and password as the landing page does, adding the account. */
    static Bundle signIn(Context context, String email, String password) throws Exception {
        // The password goes in as its Whirlpool hash, not as plain text; execute returns the
        // workflow's result bundle once it has run.
        return new SignInWorkflow(context, false, NativeAccountSubType.SUB_TYPE_EMAIL, email,
                Whirlpool.getWhirlpoolHash(password), null, null, null, false,
                "com.htc.cs.identity", false).execute();
    }

    /** A device set up by its user, so pages show outside the setup wizard. */
    static void provisionDevice(Context context) {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putInt(context.getContentResolver(), "user_setup_complete", 1);
    }

    /** The view with the id that the user sees (pages nest setup-wizard templates). */
    static View shownView(Activity activity, int id) {
        // Breadth-first from the decor view, so the shallowest shown match wins and hidden copies
        // of the same id are skipped.
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view.getId() == id && view.isShown()) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        // The failure names the id's resource, so a missing view is easy to spot in the test
        // output.
        throw new AssertionError("No shown view " + activity.getResources().getResourceName(id));
    }

    /** Installs an app with a signing certificate that holds GET_ACCOUNTS. */
    static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A fixed signature, so the app's certificate is the same on every install.
        info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) };
        info.requestedPermissions = new String[] { "android.permission.GET_ACCOUNTS" };
        // This flag marks GET_ACCOUNTS as granted, not just requested.
        info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void appAsksForConsentsAndGetsItsToken() throws Exception {
        provisionDevice(context());
        // The account's country is CA, which is why the region later reads "Canada".
        String accountId = server.addEmailAccount("ann@example.com", "Secret123", true, "CA");
        signIn(context(), "ann@example.com", "Secret123");
        installApp(APP);

        // The caller and the integrated app id match, so the request goes ahead and the info
        // dialog appears.
        Activity request = startActivity(requestIntent(APP, APP));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run so the consents page is started for a result.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult forResult =
                Shadows.shadowOf(request).getNextStartedActivityForResult();

        UserConsentsActivity consents = (UserConsentsActivity) startActivity(forResult.intent);
        // Never answered: data collection stays checked; the region is the account's country.
        TextView region = consents.findViewById(R.id.text_consents);
        // The region text is filled only after the profile loads from the server, so the test
        // waits for it.
        waitUntil(() -> "Canada".equals(region.getText().toString()));
        assertTrue(((CheckBox) consents.findViewById(R.id.collect_data_consents_checkbox)).isChecked());
        ((CheckBox) consents.findViewById(R.id.other_products_data_consents_checkbox)).performClick();
        // The next button is looked up among visible views because the page holds hidden copies of
        // the navigation bar.
        shownView(consents, R.id.suw_navbar_next).performClick();
        waitUntil(consents::isFinishing);

        JSONObject profile = new JSONObject(server.profileOf(accountId));
        // Data collection stayed checked and the other-products box was clicked on; the third
        // newsletter flag was never touched and stays false.
        assertTrue(profile.getBoolean("allowCollectUserData"));
        assertTrue(profile.getBoolean("sendEmailAboutOtherProducts"));
        assertFalse(profile.getBoolean("sendEmailAboutViveProducts"));

        ShadowActivity shadowConsents = Shadows.shadowOf(consents);
        // Hands the consents page's result back to the request page by hand.
        Shadows.shadowOf(request).receiveResult(forResult.intent, shadowConsents.getResultCode(),
                shadowConsents.getResultIntent());
        waitUntil(request::isFinishing);
        Intent result = Shadows.shadowOf(request).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(request).getResultCode());
        assertEquals("ann@example.com", result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        // The grant is looked up on the server by the returned token.
        JSONObject grant = new JSONObject(server.appTokenGrant(result.getStringExtra("authtoken")));
        assertEquals(APP, grant.getString("app_id"));
        // The client id is the one passed in the request options, not one derived from the
        // package.
        assertEquals("client-reader", grant.getString("client_id"));
        assertEquals(accountId, grant.getString("account_id"));
    }

    @Test
    public void impersonationIsRefusedAndCancelingAnswersCanceled() throws Exception {
        provisionDevice(context());
        server.addEmailAccount("ann@example.com", "Secret123", true);
        signIn(context(), "ann@example.com", "Secret123");
        installApp(APP);

        // An app asking in another app's name gets nothing.
        Activity other = startActivity(requestIntent(APP, "com.example.other"));
        // When the caller and the claimed app id differ, the page finishes without showing any
        // dialog.
        assertTrue(other.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // Without the info dialog the consents page opens at once; backing out of it answers
        // the authenticator's caller with "canceled".
        Response response = new Response();
        // bypass_info_dialog skips the dialog so the consents page starts at once; the wrapped
        // response lets the request page answer the authenticator's caller.
        Activity request = startActivity(requestIntent(APP, APP)
                .putExtra("bypass_info_dialog", true)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                        new AccountAuthenticatorResponse(response)));
        ShadowActivity.IntentForResult forResult =
                Shadows.shadowOf(request).getNextStartedActivityForResult();
        assertEquals(UserConsentsActivity.class.getName(),
                forResult.intent.getComponent().getClassName());
        Activity consents = startActivity(forResult.intent);
        // Backing out leaves the result code as canceled, and that code is passed on with no data.
        consents.onBackPressed();
        Shadows.shadowOf(request).receiveResult(forResult.intent,
                Shadows.shadowOf(consents).getResultCode(), null);
        assertTrue(request.isFinishing());
        // The request page turns the canceled result into ERROR_CODE_CANCELED on the authenticator
        // response.
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.errorCode);
    }

    /**
     * Builds a request from a caller package and the app id it claims to act for; as the
     * impersonation test shows, the request is refused when the two differ.
     */
    private Intent requestIntent(String caller, String integratedAppId) {
        Bundle options = new Bundle();
        options.putString("androidPackageName", caller);
        options.putString("integratedAppClientId", "client-reader");
        options.putString("integratedAppId", integratedAppId);
        options.putString("integratedAppScope", "email");
        return new Intent()
                .setClassName(context(), "com.htc.cs.identity.activity.RequestDataConsentsActivity")
                .putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", options);
    }
}
