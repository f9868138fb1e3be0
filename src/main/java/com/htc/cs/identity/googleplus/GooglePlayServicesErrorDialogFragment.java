/*
 * Wraps the Google Play services error dialog in a DialogFragment. The error code and request code
 * come from arguments built by createArguments.
 */
package com.htc.cs.identity.googleplus;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesErrorDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        return GooglePlayServicesUtil.getErrorDialog(arguments.getInt("errorCode"),
                getActivity(), arguments.getInt("requestCode"));
    }

    /**
     * The keys written here must match those read in onCreateDialog; a missing key reads back as
     * 0.
     */
    public static Bundle createArguments(int errorCode, int requestCode) {
        Bundle args = new Bundle();
        args.putInt("errorCode", errorCode);
        args.putInt("requestCode", requestCode);
        return args;
    }
   
}
