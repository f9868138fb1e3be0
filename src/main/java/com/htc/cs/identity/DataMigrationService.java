/*
 * Bound service whose IMigrationService binder answers onMigrate by logging the given relative
 * path and returning 0 for every call; each bind receives the same stub instance held by the
 * service.
 */
package com.htc.cs.identity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.htcmigration.IMigrationService;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * This class implements a service for data migration.
 */
public class DataMigrationService extends Service {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    private IMigrationService.Stub mBinder = new IMigrationService.Stub() {

        @Override
        public int onMigrate(String fsRelativePath) throws RemoteException {
            mLogger.debug(fsRelativePath);
            return 0;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

}
