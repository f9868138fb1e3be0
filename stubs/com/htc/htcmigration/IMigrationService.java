// Stand-in for the device maker's data-migration binder interface (normally generated from the
// migration framework's AIDL file, not shipped with the app).
package com.htc.htcmigration;

import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the device's migration framework asks an app to migrate its
 * data.
 */
public interface IMigrationService extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IMigrationService {
        private static final String DESCRIPTOR = "com.htc.htcmigration.IMigrationService";

        static final int TRANSACTION_onMigrate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Cast an IBinder object into an IMigrationService interface, generating a proxy if needed. */
        public static IMigrationService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMigrationService) {
                return (IMigrationService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onMigrate: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    int result = onMigrate(path);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default: {
                    break;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMigrationService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int onMigrate(String fsRelativePath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(fsRelativePath);
                    mRemote.transact(TRANSACTION_onMigrate, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Migrates the app's data found under a path.
     *
     * @param fsRelativePath the data's path, relative to the migration root
     * @return 0 on success, another value on failure
     */
    public int onMigrate(String fsRelativePath) throws RemoteException;
}
