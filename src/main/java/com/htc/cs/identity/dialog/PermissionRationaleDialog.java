/*
 * Explains why a permission is needed, in one of two forms chosen by alwaysDeny. When the
 * permission is always denied, the message names both the permission and the dialog title, and the
 * buttons either open this app's details screen in Settings or close the dialog. Otherwise a
 * shorter message has a single OK. Close and OK tell the host activity through
 * DialogDismissListener when the activity implements it; Settings does not. The dialog is always
 * non-cancelable.
 */
package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.R;

/**
 * The dialog that notify user that we need some permissions.
 *
 */
public class PermissionRationaleDialog extends HtcStyleDialogFragment {

    /**
     * @param permissionResId E.g. R.string.dialog_msg_permission_rationale_get_accounts
     * @param alwaysDeny true if the permission is set to "always denying"
     */
    public static PermissionRationaleDialog newInstance(int permissionResId, boolean alwaysDeny) {
        PermissionRationaleDialog me = new PermissionRationaleDialog();
        me.setCancelable(false);

        Bundle args = new Bundle();
        args.putBoolean("alwaysDeny", alwaysDeny);
        // A string resource describing the permission; it is formatted into the message, not shown
        // alone.
        args.putInt("permissionDescriptionResId", permissionResId);
        me.setArguments(args);
        return me;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
        
        boolean alwaysDeny = getArguments().getBoolean("alwaysDeny", false);
        // The default applies only when the key is absent from the arguments.
        int permissionResId = getArguments().getInt("permissionDescriptionResId", R.string.dialog_msg_permission_rationale_get_accounts);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_permission_rationale);
        
        String msg = null;
        if (alwaysDeny) {
            // we need to display message and button for user to change settings
            msg = String.format(getString(R.string.dialog_msg_permission_rationale_always_deny), getString(permissionResId), getString(R.string.dialog_title_permission_rationale));
            
            dialogBuilder
            .setPositiveButton(R.string.nn_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Settings opens before the dismiss, and the host activity is not told on this
                    // path.
                    startAppInfoActivity(getActivity());
                    dialog.dismiss();
                }
            });
            
            dialogBuilder
            .setNegativeButton(R.string.va_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Hosts that do not implement DialogDismissListener get no callback; the
                    // dialog just closes.
                    if (getActivity() instanceof DialogDismissListener) {
                        ((DialogDismissListener)getActivity()).onDialogDismissed();
                    }
                }
            });
          
        } else {
            // This form takes only the permission description.
            msg = String.format(getString(R.string.dialog_msg_permission_rationale_once), getString(permissionResId));
            
            dialogBuilder.setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (getActivity() instanceof DialogDismissListener) {
                        ((DialogDismissListener)getActivity()).onDialogDismissed();
                    }
                }
            });
            
        }
        
        dialogBuilder.setMessage(msg);
        
        Dialog dialog = dialogBuilder.create();
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Builds a package: URI from the context's own package name. A missing settings activity is
     * logged instead of thrown, so the caller's dismiss still runs.
     */
    private void startAppInfoActivity(Context ctx) {
        mLogger.verbose();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + ctx.getPackageName());
            intent.setData(uri);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mLogger.error("Activity not found.");
        }
    }
    
    /**
     * Implemented by the host activity to hear when Close or OK closed the dialog.
     */
    public interface DialogDismissListener {
        void onDialogDismissed();
    }
}
