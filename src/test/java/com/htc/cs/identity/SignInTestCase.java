package com.htc.cs.identity;

import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import com.htc.cs.identity.nativeaccount.NativeAccountSubType;
import com.htc.cs.identity.workflow.SignInWorkflow;
import com.htc.lib1.cs.Whirlpool;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The way into the sign-in screens that the sign-in tests share: addAccount through the
 * authenticator's binder, the activity its intent names, and the activities each one starts for
 * a result, with the results handed back as Android does.
 */
public abstract class SignInTestCase extends ServerTestCase {

    /** The intent each activity was started for a result with, as its caller sent it. */

    /** The authenticator's answer to addAccount. */
    protected Response response;
    /** AddAccountAuthenticatorActivity, started from the intent addAccount returns. */
    protected Activity authenticatorActivity;

    /**
     * Calls addAccount as Settings, holding the given permissions, does and follows the intents
     * to the landing page.
     *
     * @return AddAccountActivity, showing the welcome screen.
     */
    protected Activity openLandingPage(String... grantedPermissions) throws Exception {
        installSystemApp("com.android.settings");
        PackageInfo settings = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.android.settings", 0);
        settings.signatures = new Signature[] {new Signature("settings".getBytes(StandardCharsets.UTF_8))};
        settings.requestedPermissions = grantedPermissions;
        settings.requestedPermissionsFlags = new int[grantedPermissions.length];
        Arrays.fill(settings.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(settings);
        response = new Response();
        bindAuthenticator().addAccount(response, "com.htc.cs", null, null,
                callerOptions("com.android.settings"));
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(intent);
        authenticatorActivity = startActivity(intent);
        waitUntil(() -> Shadows.shadowOf(authenticatorActivity).peekNextStartedActivity() != null);
        return startForResult(authenticatorActivity);
    }

    /**
     * Signs in as the landing page does, without its screens.
     *
     * @return The account added.
     */
    protected Account signIn(String email, String password) throws Exception {
        new SignInWorkflow(context(), false, NativeAccountSubType.SUB_TYPE_EMAIL, email,
                Whirlpool.getWhirlpoolHash(password), null, null, null, false,
                "com.android.settings", false).execute();
        return AccountManager.get(context()).getAccountsByType("com.htc.cs")[0];
    }

    /** Installs an app, signed with its own certificate, that asks this app for tokens. */
    protected static void installCallerApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[] {
                new Signature(packageName.getBytes(StandardCharsets.UTF_8))};
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** @return The last broadcast the app has sent with this action, or null. */
    protected static Intent broadcast(String action) {
        Intent found = null;
        for (Intent broadcast : Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents()) {
            if (action.equals(broadcast.getAction())) {
                found = broadcast;
            }
        }
        return found;
    }

    /**
     * Taps a button the user has tapped before; the screens take a second tap within 500 ms for
     * the same tap.
     */
    protected static void tapAgain(View button) throws InterruptedException {
        Thread.sleep(600);
        button.performClick();
    }

    /** Types into a field, as the user does. */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
