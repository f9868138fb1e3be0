// Stand-in for Google Play services' GoogleApiClient (Play services is not served by the package
// registries used here). Works offline: connecting always succeeds, as for a device whose
// Google user is signed in.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of Play services APIs. Connection callbacks run on the main thread.
 */
public class GoogleApiClient {

    /** Told when the client connects or loses its connection. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when connecting fails. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    /** Builds clients. */
    public static final class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;
        private final List<Api> mApis = new ArrayList<>();
        private final List<Scope> mScopes = new ArrayList<>();
        private String mAccountName;

        public Builder(Context context, ConnectionCallbacks callbacks,
                OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        /**
         * Connects as the Google account with this e-mail.
         */
        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ConnectionCallbacks mCallbacks;
    private final String mAccountName;
    private boolean mConnecting;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mCallbacks = builder.mCallbacks;
        mAccountName = builder.mAccountName;
    }

    /**
     * Connects; {@code onConnected} follows on the main thread unless {@link #disconnect()}
     * comes first.
     */
    public void connect() {
        synchronized (this) {
            if (mConnected || mConnecting) {
                return;
            }
            mConnecting = true;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!mConnecting) {
                        return;
                    }
                    mConnecting = false;
                    mConnected = true;
                }
                mCallbacks.onConnected(null);
            }
        });
    }

    /**
     * Drops the connection, or a connection under way.
     */
    public synchronized void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized boolean isConnecting() {
        return mConnecting;
    }
}
