/*
 * Tests the confirmation screen an app opens to go on as the signed-in account. startConfirm
 * installs the calling app, names it as calling package before setup and, given saved state,
 * rebuilds the screen from it. One test checks the shown name, e-mail and loaded avatar, then that
 * continue returns the account's sign-in timestamp as its tag. The other picks another account,
 * recreates the screen while the question is open, and checks that OK still removes the account
 * and starts ADD_ACCOUNT for a result.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.htc.cs.identity.activity.SignInAsAccountConfirmActivity;
import com.htc.cs.identity.userdata.UserDataHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * "Continue as" the signed-in account, for an app that asks which account to use.
 */
public class SignInAsAccountConfirmTest extends ServerTestCase {

    /**
     * Started for a result by the app, which Android then names as the calling package, also
     * when the screen is made again from a saved {@code state}.
     */
    private ActivityController<SignInAsAccountConfirmActivity> startConfirm(Bundle state) throws Exception {
        ReSignInTest.installApp(ReSignInTest.APP);
        ActivityController<SignInAsAccountConfirmActivity> controller = Robolectric.buildActivity(
                SignInAsAccountConfirmActivity.class,
                new Intent(context(), SignInAsAccountConfirmActivity.class));
        // Set before setup because setup runs onCreate, where the screen can already read its
        // caller.
        Shadows.shadowOf(controller.get()).setCallingPackage(ReSignInTest.APP);
        // A null state gives a first start; a bundle is passed through setup to onCreate and
        // onRestoreInstanceState, as after a rotation.
        if (state == null) {
            controller.setup();
        } else {
            controller.setup(state);
        }
        // Runs work the screen posted during setup before the test inspects it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void continueAsTheAccountReturnsItsTag() throws Exception {
        Account account = ReSignInTest.signIn(server);
        Activity activity = startConfirm(null).get();
        assertEquals(account.name, ((TextView) activity.findViewById(R.id.account_name)).getText().toString());
        assertEquals(ReSignInTest.EMAIL,
                ((TextView) activity.findViewById(R.id.account_email)).getText().toString());
        ImageView avatar = activity.findViewById(R.id.user_icon);
        // The avatar is set after setup, so this waits until the image view holds a
        // BitmapDrawable.
        waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable);

        activity.findViewById(R.id.continue_btn).performClick();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The tag returned to the app is the account's stored sign-in timestamp, read back through
        // UserDataHelper.
        assertEquals(UserDataHelper.get(context(), account).getSignInTimestamp(),
                shadow.getResultIntent().getStringExtra("accountTag"));
    }

    @Test
    public void anotherAccountRemovesThisOneAndAddsAnother() throws Exception {
        ReSignInTest.signIn(server);
        ActivityController<SignInAsAccountConfirmActivity> controller = startConfirm(null);

        TextView another = controller.get().findViewById(R.id.signin_another_account_txt);
        Spanned text = (Spanned) another.getText();
        // The "another account" link is a ClickableSpan inside the text, not a button, so its
        // first span's onClick is called directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(another);
        ShadowLooper.idleMainLooper();
        // Turned while the question is shown: its OK still answers to the screen.
        Bundle state = new Bundle();
        // Pause, save, stop and destroy follow the lifecycle order of a configuration change, so
        // the open dialog is saved into state.
        controller.pause().saveInstanceState(state).stop().destroy();
        Activity activity = startConfirm(state).get();
        // The latest dialog is the one restored into the new screen, so its OK must reach the new
        // activity rather than the destroyed one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowActivity shadow = Shadows.shadowOf(activity);
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        // By the time ADD_ACCOUNT is started, the old account is already gone.
        assertEquals(0, AccountManager.get(context()).getAccountsByType("com.htc.cs").length);
        Intent add = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.htc.cs.identity.ADD_ACCOUNT", add.getAction());
        assertEquals("signInSignUp", add.getBundleExtra("com.htc.cs.identity.ADD_ACCOUNT_OPTIONS")
                .getString("requestType"));
        // The ADD_ACCOUNT intent must resolve to an activity of this app and start.
        assertNotNull(startActivity(add));
    }
}
