package com.htc.cs.util.service;

import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface with two one-way callbacks, onResult and onError, that a remote service uses to
 * answer a bound task. Stub is the receiving side: it tags itself with DESCRIPTOR and unpacks
 * incoming transactions in onTransact into calls on the abstract methods. Proxy is the sending
 * side: it writes the interface token, the arguments and a presence flag for each Bundle into a
 * Parcel and transacts with FLAG_ONEWAY, so the caller gets no reply and does not wait.
 * asInterface uses the local object when the binder lives in this process and otherwise wraps it
 * in a Proxy, so both sides must agree on DESCRIPTOR, the transaction codes and the argument
 * order.
 */
public interface IServiceResponse extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IServiceResponse {
        /**
         * Proxy writes this as the interface token, and onTransact's enforceInterface checks
         * incoming data against it.
         */
        private static final String DESCRIPTOR = "com.htc.cs.util.service.IServiceResponse";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Cast an IBinder object into an IServiceResponse interface, generating a proxy if needed. */
        public static IServiceResponse asInterface(android.os.IBinder obj) {
            // queryLocalInterface returns the Stub itself when attachInterface registered it in
            // this process, so in-process calls skip parceling.
            return (obj == null) ? null :
                ((obj.queryLocalInterface(DESCRIPTOR) instanceof IServiceResponse) ?
                    (IServiceResponse) (obj.queryLocalInterface(DESCRIPTOR)) :
                    new Proxy(obj));
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION answers descriptor queries, and unknown codes fall through to
            // Binder.onTransact.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Bundle resultData;
                    // The leading int is the null flag Proxy writes: nonzero means a Bundle
                    // follows, and zero delivers null to onResult.
                    if (0 != data.readInt()) {
                        resultData = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        resultData = null;
                    }
                    onResult(resultData);
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must match Proxy.onError: opCode, then the null flag, then the
                    // optional Bundle.
                    final int opCode = data.readInt();
                    final android.os.Bundle errorData;
                    if (0 != data.readInt()) {
                        errorData = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        errorData = null;
                    }
                    onError(opCode, errorData);
                    return true;
                }
                default: {
                    break;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServiceResponse {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(android.os.Bundle resultData)
                    throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != resultData) {
                        _data.writeInt(1);
                        resultData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // reply is null because the call is one-way; transact returns without waiting
                    // for the receiver to run onResult.
                    mRemote.transact(TRANSACTION_onResult, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onError(final int opCode, final android.os.Bundle errorData)
                    throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(opCode);
                    if (null != errorData) {
                        _data.writeInt(1);
                        errorData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onError, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and renumbering breaks compatibility with
         * peers built against these values.
         */
        static final int TRANSACTION_onResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public void onResult(android.os.Bundle resultData) throws RemoteException;

    public void onError(int opCode, android.os.Bundle errorData) throws RemoteException;
}
