/*
 * Robolectric tests of how the account authenticator's addAccount path reacts to different callers
 * and options, using the authenticator binder, the Response holder and the app-install helpers
 * inherited from SignInTestCase. They check the landing screen reached from the system Settings
 * app, the sign-in-only screen reached from a login link, the turning away of an ordinary app
 * without permission, and the refusals for missing options or an existing account. Each test
 * checks error codes, intent extras, view visibility and toasts rather than the account that
 * results.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.htc.cs.identity.activity.AddAccountActivity;
import com.htc.cs.identity.fragment.WelcomeFragment;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding an account of type com.htc.cs through AccountManager (J2).
 */
public class AddAccountTest extends SignInTestCase {

    @Test
    public void addAccountOpensLandingPage() throws Exception {
        Activity landing = openLandingPage();

        assertTrue(landing instanceof AddAccountActivity);
        Intent intent = landing.getIntent();
        // The caller's package id is expected twice: as the source-service extra and as
        // integratedAppId inside the add-account options bundle.
        assertEquals("com.android.settings", intent.getStringExtra("com.htc.cs.identity.SOURCE_SERVICE"));
        Bundle options = intent.getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS");
        assertEquals("signInSignUp", options.getString("requestType"));
        assertEquals("com.android.settings", options.getString("integratedAppId"));
        assertNotNull(landing.getFragmentManager()
                .findFragmentByTag("com.htc.cs.identity.TAG_WELCOME_FRAGMENT"));
        assertTrue(landing.getFragmentManager().findFragmentByTag(
                "com.htc.cs.identity.TAG_WELCOME_FRAGMENT") instanceof WelcomeFragment);
        assertEquals(View.VISIBLE, landing.findViewById(R.id.btn_sign_in).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.btn_sign_up).getVisibility());
        // Both sign-in and sign-up are offered on this path, but skip stays hidden.
        assertEquals(View.GONE, landing.findViewById(R.id.txt_skip).getVisibility());
    }

    @Test
    public void signInLinkOpensSignInOnly() throws Exception {
        // The email query parameter of the login link is expected to fill the user-name field.
        Activity landing = startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("htcaccount://add-account/login?email=ann@example.com")));

        assertTrue(landing instanceof AddAccountActivity);
        assertEquals("ann@example.com",
                ((TextView) landing.findViewById(R.id.input_username)).getText().toString());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.btn_sign_in).getVisibility());
        // A login link leaves only sign-in, so both sign-up and Google sign-in are hidden.
        assertEquals(View.GONE, landing.findViewById(R.id.btn_sign_up).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.layout_sign_in_google).getVisibility());
    }

    @Test
    public void callerWithoutPermissionIsTurnedAway() throws Exception {
        // Installed as an ordinary app, unlike the system Settings app in other tests; addAccount
        // still returns an intent, and the refusal happens only once its activity starts.
        installCallerApp("com.example.notes");
        Response response = new Response();
        bindAuthenticator().addAccount(response, "com.htc.cs", null, null,
                callerOptions("com.example.notes"));
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);

        Activity activity = startActivity(intent);
        assertTrue(activity.isFinishing());
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.errorCode);
        // Robolectric records started activities, so a null here shows the refused activity
        // launched nothing further.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingOptionsAndSecondAccountAreRefused() throws Exception {
        IAccountAuthenticator authenticator = bindAuthenticator();

        Response response = new Response();
        // Null options and an empty bundle are both refused as bad arguments.
        authenticator.addAccount(response, "com.htc.cs", null, null, null);
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, response.errorCode);

        response = new Response();
        authenticator.addAccount(response, "com.htc.cs", null, null, new Bundle());
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, response.errorCode);

        // Settings is installed as a system app so the caller passes, and one account already
        // exists, so a second regular one is refused.
        installSystemApp("com.android.settings");
        AccountManager.get(context()).addAccountExplicitly(
                new Account("ann@example.com", "com.htc.cs"), null, null);
        response = new Response();
        authenticator.addAccount(response, "com.htc.cs", null, null,
                callerOptions("com.android.settings"));
        // The refusal reports error code 4 and returns no intent to start.
        assertEquals(4, response.errorCode);
        assertNull(response.result.getParcelable(AccountManager.KEY_INTENT));
        // Runs queued main-thread work so the toast has been shown before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(context().getString(R.string.toast_txt_error_account_already_signed_in),
                ShadowToast.getTextOfLatestToast());

        // A one-time account may be added beside it.
        Bundle oneTime = callerOptions("com.android.settings");
        // With a one-time lifetime the existing account no longer blocks the request, and
        // ":one-time-account" is appended to the caller id in the source-service extra.
        oneTime.putString("accountLifeTime", "oneTime");
        response = new Response();
        authenticator.addAccount(response, "com.htc.cs", null, null, oneTime);
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("com.htc.cs.identity.AUTHENTICATOR_ADD_ACCOUNT", intent.getAction());
        assertEquals("com.android.settings:one-time-account",
                intent.getStringExtra("com.htc.cs.identity.SOURCE_SERVICE"));
    }
}
