package com.htc.cs.dm.config.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.cs.util.service.IServiceResponse;

/**
 * Binder interface of the remote configuration service. The service reports the outcome of a
 * request through the given {@link IServiceResponse}.
 */
public interface IConfigManager extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IConfigManager {
        /** Interface token; both ends must use exactly this string. */
        private static final String DESCRIPTOR = "com.htc.cs.dm.config.service.IConfigManager";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Cast an IBinder object into an IConfigManager interface, generating a proxy if needed. */
        public static IConfigManager asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IConfigManager) {
                return (IConfigManager) local;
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
                case TRANSACTION_getConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must match Proxy.getConfig: response binder, appID, presence
                    // flag, then the options bundle.
                    IServiceResponse response =
                            IServiceResponse.Stub.asInterface(data.readStrongBinder());
                    String appID = data.readString();
                    Bundle options;
                    if (0 != data.readInt()) {
                        options = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        options = null;
                    }
                    getConfig(response, appID, options);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    break;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IConfigManager {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void getConfig(IServiceResponse response, String appID, Bundle options)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(response != null ? response.asBinder() : null);
                    _data.writeString(appID);
                    if (null != options) {
                        _data.writeInt(1);
                        options.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_getConfig, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_getConfig = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Requests the configurations of an application. The outcome arrives at {@code response}.
     *
     * @param response Receives the result or the error.
     * @param appID Package name of the requesting application.
     * @param options Options of the request, may be {@code null}.
     */
    public void getConfig(IServiceResponse response, String appID, Bundle options)
            throws RemoteException;
}
