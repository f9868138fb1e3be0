package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * What the social sign-in tests share: the China SKU switch, the landing page, starting the
 * activities the app starts for a result and handing their results back, and the confirm screen
 * that follows a server's "confirm required".
 */
public abstract class SocialSignInTest extends ServerTestCase {

    @After
    public void resetSku() {
        setChinaSku(false);
    }

    /**
     * Sets the China SKU flag of the customization stand-in and drops what AccConfigHelper read,
     * so the app reads the flag again.
     */
    static void setChinaSku(boolean china) {
        ShadowSystemProperties.override("persist.custom.HTC Identity.china_sku",
                china ? "true" : "false");
        ReflectionHelpers.setStaticField(AccConfigHelper.class, "sInstance", null);
    }

    /** Opens the landing page as Settings does and waits for its sign-in options. */
    static Activity landingPage() throws Exception {
        Activity landing = openLandingPage(new Bundle());
        waitUntil(() -> landing.findViewById(R.id.layout_sign_in_steam) != null);
        return landing;
    }

    /** Opens the landing page for Settings with these options of addAccount. */
    static Activity openLandingPage(Bundle addAccountOptions) throws Exception {
        installSystemApp("com.android.settings");
        Response response = new Response();
        Bundle options = callerOptions("com.android.settings");
        options.putAll(addAccountOptions);
        bindAuthenticator().addAccount(response, "com.htc.cs", null, null, options);
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        Activity authenticatorActivity = startActivity(intent);
        waitUntil(() -> Shadows.shadowOf(authenticatorActivity)
                .peekNextStartedActivityForResult() != null);
        return startForResult(authenticatorActivity);
    }

    /** Clicks a sign-in option of the landing page and starts the activity it leads to. */
    static Activity click(Activity landing, int id) throws Exception {
        landing.findViewById(id).performClick();
        waitUntil(() -> Shadows.shadowOf(landing).peekNextStartedActivityForResult() != null);
        return startForResult(landing);
    }

    /**
     * Starts a social sign-in activity as the landing page and the associated-account screen do
     * (the caller's source service and add-account options), for a result of an activity of
     * this app.
     */
    static Activity startSocial(Class<? extends Activity> cls) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("com.htc.cs.identity.SOURCE_SERVICE", "com.android.settings")
                .putExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS", new Bundle());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Shadows.shadowOf(controller.get()).setCallingPackage(
                RuntimeEnvironment.getApplication().getPackageName());
        return controller.setup().get();
    }

    /** Lets the time of a delayed step pass on the main thread. */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Signs up on the confirm screen {@code activity} started after "confirm required": types
     * the e-mail address when the service gave none, picks the first region, taps Next, taps OK
     * on the sign-up dialog and hands the result back.
     */
    static void confirmSignUp(Activity activity, String email) throws Exception {
        waitUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
        Activity confirm = startForResult(activity);
        if (email != null) {
            ((TextView) shownView(confirm.getWindow().getDecorView(), R.id.input_username))
                    .setText(email);
        }
        confirm.findViewById(R.id.text_consents).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog regions = (AlertDialog) ShadowDialog.getLatestDialog();
        regions.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        shownView(confirm.getWindow().getDecorView(), R.id.suw_navbar_next).performClick();
        waitUntil(() -> dialogButton() != null || ShadowToast.getLatestToast() != null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The sign-up success dialog: OK finishes the screen with the result.
        dialogButton().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(confirm.isFinishing());
        returnResult(confirm, activity);
    }

    /** @return The OK button of the dialog shown last, or null when it has none. */
    static View dialogButton() {
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        View ok = ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE);
        return ok != null && ok.getVisibility() == View.VISIBLE ? ok : null;
    }

    /** The view with the id that the user sees (a fragment's own hidden bar has one too). */
    static View shownView(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownView(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** @return The account of type com.htc.cs. */
    static Account htcAccount() {
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType("com.htc.cs");
        assertEquals(1, accounts.length);
        return accounts[0];
    }

    /** @return The account's user data under {@code key}. */
    static String userData(String key) {
        return AccountManager.get(RuntimeEnvironment.getApplication())
                .getUserData(htcAccount(), key);
    }
}
