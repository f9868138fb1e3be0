package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.htc.cs.identity.R;
import com.htc.lib1.cs.ConnectivityHelper;

/**
 * Tells the user that the network is unavailable. The positive button opens the network
 * settings and keeps the dialog open; the negative button closes it. While the dialog is shown
 * it watches the connectivity, and once the network is back it closes itself and tells the
 * {@link OnNetworkAvailableListener}.
 */
public class NetworkUnavailableDialog extends HtcStyleDialogFragment {

    /**
     * Called when a button of the dialog is clicked.
     */
    public interface OnClickListener {

        /**
         * @param dialog The dialog.
         * @param which  {@link DialogInterface#BUTTON_POSITIVE} (network settings) or
         *               {@link DialogInterface#BUTTON_NEGATIVE} (cancel).
         */
        void onClick(NetworkUnavailableDialog dialog, int which);
    }

    /**
     * Called when the network becomes available while the dialog is shown.
     */
    public interface OnNetworkAvailableListener {

        void onAvailable();
    }

    private OnClickListener mOnClickListener;
    private OnNetworkAvailableListener mOnNetworkAvailableListener;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityHelper.get(context).isConnected()) {
                mLogger.debug("Network is available.");
                dismissAllowingStateLoss();
                if (mOnNetworkAvailableListener != null) {
                    mOnNetworkAvailableListener.onAvailable();
                }
            }
        }
    };

    /**
     * Creates the dialog. It can't be canceled with the back key; the user leaves it with the
     * negative button or by getting the network back.
     */
    public static NetworkUnavailableDialog newInstance() {
        NetworkUnavailableDialog dialog = new NetworkUnavailableDialog();
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Sets the listener for the buttons; {@code null} for none.
     */
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Sets the listener told when the network is back; {@code null} for none.
     */
    public void setOnNetworkAvailableListener(OnNetworkAvailableListener listener) {
        mOnNetworkAvailableListener = listener;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.toast_txt_error_network_unavailable)
                .setPositiveButton(R.string.nn_settings, null)
                .setNegativeButton(R.string.va_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        notifyClick(which);
                    }
                })
                .create();

        addOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Set after showing so that the settings button doesn't close the dialog, which
                // keeps watching the connectivity while the user is in the settings.
                ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startNetworkSettings();
                                notifyClick(DialogInterface.BUTTON_POSITIVE);
                            }
                        });
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The connectivity broadcast is sticky, so a network that came back while the dialog was
        // stopped is reported right away.
        getActivity().registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(mConnectivityReceiver);
        super.onStop();
    }

    private void notifyClick(int which) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this, which);
        }
    }

    private void startNetworkSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } catch (ActivityNotFoundException e) {
            mLogger.error(e);
        }
    }
}
