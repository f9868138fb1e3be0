/*
 * Shows a long toast for a string resource ID after logging the resource's entry name. The ID must
 * exist, because getResourceEntryName throws Resources.NotFoundException before the toast is made.
 */
package com.htc.cs.identity;

import android.content.Context;
import android.widget.Toast;

import com.htc.lib1.cs.logging.HtcLogger;

public class ToastUtils {

    private static HtcLogger sLogger = new IdentityLoggerFactory(ToastUtils.class).create();

    public static void showText(Context context, int resId) {
        String entryName = context.getResources().getResourceEntryName(resId);
        sLogger.debug("Showing toast: ", entryName);
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
        toast.show();
    }
}
