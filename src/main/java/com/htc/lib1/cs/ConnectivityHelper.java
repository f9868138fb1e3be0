package com.htc.lib1.cs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectivityHelper {

    private final Context mContext;

    private ConnectivityHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * @param context Any context.
     * @return A helper for the given context.
     */
    public static ConnectivityHelper get(Context context) {
        return new ConnectivityHelper(context);
    }

    /**
     * @return {@code true} if the active network is connected.
     */
    public boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
