/*
 * Checks that the signed-in account app list shows only the installed apps whose provider answers
 * that the account is signed in, and shows its empty view when there are none.
 * installAppWithProvider registers a package with a provider on the shadow package manager and
 * creates an instance of SignedInAppProvider for it. That provider answers from the static
 * SIGNED_IN list, using the package name it recorded in attachInfo. Each test clears that list
 * before installing, opens the activity, waits for its adapter, then reads each row's label and
 * the empty view's visibility.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * J25: Settings lists the apps that tell, through their signed-in-app providers, that they are
 * signed in with the account.
 */
public class SignedInAppListTest extends ServerTestCase {

    /** The signed-in-app provider of another app. */
    public static class SignedInAppProvider extends ContentProvider {
        /**
         * Shared by every provider instance, one per installed app, and keyed by package name; the
         * tests clear it before installing so that only their own packages count.
         */
        static final List<String> SIGNED_IN = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // For any method other than isAccountSignedIn the bundle comes back empty.
            Bundle result = new Bundle();
            if ("isAccountSignedIn".equals(method)) {
                // With Reader and Camera added as signed in and Player not, Reader's and Camera's
                // providers answer true and Player's answers false.
                result.putBoolean("is_account_signed_in", SIGNED_IN.contains(mPackage));
            }
            return result;
        }

        /**
         * Set in attachInfo, so it stays null until the instance is attached to a ProviderInfo.
         */
        private String mPackage;

        @Override
        public void attachInfo(android.content.Context context, ProviderInfo info) {
            // Stored before super.attachInfo, which goes on to call onCreate, so the package is
            // known from the start of the provider's life.
            mPackage = info.packageName;
            super.attachInfo(context, info);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only call gives answers; the data methods return null or 0 rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Installs an app whose signed-in-app provider answers whether it is signed in. */
    private void installAppWithProvider(String packageName, String label, boolean signedIn) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the text the test later reads from each list row.
        info.applicationInfo.nonLocalizedLabel = label;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = packageName;
        provider.name = SignedInAppProvider.class.getName();
        // The package name keeps each app's authority distinct, so three installs register three
        // providers.
        provider.authority = packageName + ".signedin";
        provider.exported = true;
        provider.applicationInfo = info.applicationInfo;
        ShadowPackageManager pm = Shadows.shadowOf(context().getPackageManager());
        pm.installPackage(info);
        pm.addOrUpdateProvider(provider);
        // With this filter, a lookup of providers for this action in the default category finds
        // this provider.
        IntentFilter filter = new IntentFilter("com.htc.cs.identity.SIGNED_IN_APP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForProvider(new ComponentName(packageName, provider.name), filter);
        // Creates and attaches an instance for this ProviderInfo, which makes attachInfo record
        // packageName.
        Robolectric.buildContentProvider(SignedInAppProvider.class).create(provider);
        // The list is read on every call, so adding the package after the provider is created
        // still takes effect.
        if (signedIn) {
            SignedInAppProvider.SIGNED_IN.add(packageName);
        }
    }

    @Test
    public void listsTheAppsThatAreSignedIn() throws Exception {
        ConsentsTest.provisionDevice(context());
        // Clears packages left in the static list from another test.
        SignedInAppProvider.SIGNED_IN.clear();
        installAppWithProvider("com.example.reader", "Reader", true);
        installAppWithProvider("com.example.player", "Player", false);
        installAppWithProvider("com.example.camera", "Camera", true);

        Activity list = startActivity(new Intent().setClassName(context(),
                "com.htc.cs.identity.activity.SignedInAccountAppListActivity"));
        ListView apps = list.findViewById(R.id.app_list);
        // The adapter is set after the activity starts, so the test waits for it before counting
        // rows.
        waitUntil(() -> apps.getAdapter() != null);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View item = apps.getAdapter().getView(i, null, apps);
            labels.add(((TextView) item.findViewById(R.id.text1)).getText().toString());
        }
        // Sorted so the assertion does not depend on row order; the two signed-in apps give
        // Camera, Reader.
        Collections.sort(labels);
        assertEquals(Arrays.asList("Camera", "Reader"), labels);
        assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void withoutSignedInAppsSaysSo() throws Exception {
        ConsentsTest.provisionDevice(context());
        SignedInAppProvider.SIGNED_IN.clear();
        installAppWithProvider("com.example.player", "Player", false);

        Activity list = startActivity(new Intent().setClassName(context(),
                "com.htc.cs.identity.activity.SignedInAccountAppListActivity"));
        ListView apps = list.findViewById(R.id.app_list);
        waitUntil(() -> apps.getAdapter() != null);
        // Player's provider answers false, so no row is listed.
        assertEquals(0, apps.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
    }
}
