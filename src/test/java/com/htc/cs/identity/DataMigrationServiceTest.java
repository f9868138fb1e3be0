/*
 * Checks that the manifest routes the migration bind action to DataMigrationService. It then binds
 * the service through Robolectric, wraps the returned binder with the AIDL stub, and expects
 * onMigrate on "identity/data" to return 0.
 */
package com.htc.cs.identity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.htc.htcmigration.IMigrationService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The device's migration framework binds the data-migration service and asks it to migrate.
 */
public class DataMigrationServiceTest extends ServerTestCase {

    @Test
    public void bindsAndAnswersMigrate() throws Exception {
        // setPackage limits resolution to this app's own services.
        Intent bind = new Intent("com.htc.htcmigration.IMigrationService")
                .setPackage(context().getPackageName());
        ResolveInfo info = context().getPackageManager().resolveService(bind, 0);
        assertEquals(DataMigrationService.class.getName(), info.serviceInfo.name);

        // asInterface turns the IBinder from onBind into a callable IMigrationService.
        IMigrationService service = IMigrationService.Stub.asInterface(Robolectric
                .buildService(DataMigrationService.class, bind).create().get().onBind(bind));

        assertEquals(0, service.onMigrate("identity/data"));
    }
}
