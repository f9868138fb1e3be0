/*
 * Follows the add-account path end to end through ServerTestCase helpers: the authenticator
 * returns an intent, its activity is started, and the activity that it in turn launches is taken
 * as the start screen. The visible text of that screen is printed depth-first, and the screen is
 * rendered to a 480 by 800 bitmap and saved as a PNG.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: what Android does when a user adds this account in Settings. The
 * authenticator service is bound, {@code addAccount} is called through its binder, and the
 * activity of the returned intent is started; the screen it leads to is printed and saved as
 * {@code target/start-screen.png}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ServerTestCase {

    @Test
    public void addAccountFromSettings() throws Exception {
        // A set-up device: its setup wizard has finished.
        Settings.Global.putInt(context().getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putInt(context().getContentResolver(), "user_setup_complete", 1);
        installSystemApp("com.android.settings");
        Response response = new Response();
        bindAuthenticator().addAccount(response, "com.htc.cs", null, null,
                callerOptions("com.android.settings"));
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(intent);

        Activity authenticatorActivity = startActivity(intent);
        // Robolectric only records activities an activity starts, so the test waits until one is
        // recorded, then starts it by hand.
        waitUntil(() -> Shadows.shadowOf(authenticatorActivity).peekNextStartedActivity() != null);
        Activity activity = startActivity(
                Shadows.shadowOf(authenticatorActivity).getNextStartedActivity());

        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        View root = activity.getWindow().getDecorView();
        describe(root, screen);
        System.out.println(screen);

        // Views must be measured and laid out before drawing; without this they have zero size and
        // the bitmap stays blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only checks that a non-empty file was written, not what it shows.
        assertTrue(png.length() > 0);
    }

    private static void describe(View view, StringBuilder out) {
        // A view that is invisible or gone is skipped together with all its children, even
        // children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields count too, since they are TextViews; views with empty text are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
