package com.htc.cs.identity;

import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.htc.cs.identity.authenticator.IdentityAuthenticatorService;
import com.htc.cs.identity.property.ReloadPropertiesService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import localserver.AccountServer;

/**
 * Runs a test against the account-server stand-in: the device is debuggable, the app's debug
 * settings point at the server and the app's cached settings are reloaded as
 * {@link ReloadPropertiesService} does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ServerTestCase.AccountVisibilityShadow.class)
public abstract class ServerTestCase {

    /**
     * Robolectric's account manager has no account visibility, which the app sets for each
     * account it adds; this keeps what the app sets.
     */
    @Implements(AccountManager.class)
    public static class AccountVisibilityShadow extends ShadowAccountManager {
        private final Map<String, Integer> mVisibility = new HashMap<>();

        @Implementation
        protected boolean setAccountVisibility(Account account, String packageName, int visibility) {
            mVisibility.put(account.name + "/" + packageName, visibility);
            return true;
        }

        @Implementation
        protected int getAccountVisibility(Account account, String packageName) {
            Integer visibility = mVisibility.get(account.name + "/" + packageName);
            return visibility == null ? AccountManager.VISIBILITY_UNDEFINED : visibility;
        }
    }

    /** What each activity started for a result was started with. */
    private static final Map<Activity, Intent> REQUESTS = new IdentityHashMap<>();

    protected AccountServer server;

    @Before
    public void startServer() throws Exception {
        // A debuggable device, set before the application starts: the app reads its debug
        // settings only then.
        ShadowSystemProperties.override("ro.debuggable", "1");
        server = AccountServer.start();
        ShadowSystemProperties.override("debug.myhtc.prov.on", "false");
        for (String key : new String[] { "uri", "profileuri", "captchauri", "vasuri", "cnuri" }) {
            ShadowSystemProperties.override("debug.myhtc." + key + ".fallback", server.baseUrl());
        }
        Robolectric.buildIntentService(ReloadPropertiesService.class,
                new Intent("com.htc.cs.identity.RELOAD_PROPERTIES")).create().handleIntent();
    }

    @After
    public void stopServer() {
        server.stop();
        REQUESTS.clear();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, while workflows run on their own threads.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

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

    /** Installs a system app, such as Settings, that calls the authenticator. */
    public static void installSystemApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The activity class of this app that an intent resolves to, set as its component. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Starts the activity an intent resolves to in this app, as Android would. */
    public static Activity startActivity(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(resolve(intent), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Starts the activity {@code caller} last started for a result, with {@code caller} as its
     * calling activity.
     */
    public static Activity startForResult(Activity caller) throws Exception {
        ShadowActivity.IntentForResult started =
                Shadows.shadowOf(caller).getNextStartedActivityForResult();
        assertNotNull(started);
        Intent intent = new Intent(started.intent);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(resolve(intent), intent);
        Shadows.shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        Shadows.shadowOf(controller.get()).setCallingPackage(caller.getPackageName());
        Activity activity = controller.setup().get();
        REQUESTS.put(activity, started.intent);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Hands the result {@code callee} finished with back to {@code caller}. */
    public static void returnResult(Activity callee, Activity caller) {
        ShadowActivity shadow = Shadows.shadowOf(callee);
        Shadows.shadowOf(caller).receiveResult(REQUESTS.get(callee), shadow.getResultCode(),
                shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
