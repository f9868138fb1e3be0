package com.htc.cs.identity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.cs.identity.authenticator.IdentityAuthenticatorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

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

    /** Captures what the authenticator hands to its response. */
    public static class Response extends IAccountAuthenticatorResponse.Stub {
        public Bundle result;
        public int errorCode;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
        }
    }

    /** Binds the authenticator service as AccountManager does. */
    public static IAccountAuthenticator bindAuthenticator() {
        // The caller through the binder is the system's account manager, which holds this.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.ACCOUNT_MANAGER");
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(
                IdentityAuthenticatorService.class, bind).create().get().onBind(bind));
    }

    /** The options AccountManager adds for a calling package. */
    public static Bundle callerOptions(String callerPackage) {
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, callerPackage);
        options.putInt(AccountManager.KEY_CALLER_UID, android.os.Process.myUid());
        return options;
    }

    /** Starts the activity an intent resolves to in this app, as Android would. */
    public static Activity startActivity(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void addAccountFromSettings() throws Exception {
        Response response = new Response();
        bindAuthenticator().addAccount(response, "com.htc.cs", null, null,
                callerOptions("com.android.settings"));
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(intent);

        Activity activity = startActivity(intent);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = startActivity(next);
        }

        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        View root = activity.getWindow().getDecorView();
        describe(root, screen);
        System.out.println(screen);

        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
