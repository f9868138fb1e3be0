// Stand-in for the device maker's styled alert dialog (platform library, not shipped with the app):
// built on the framework AlertDialog.
package com.htc.lib1.cc.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Alert dialog in the device's style; here the framework alert dialog.
 */
public class HtcAlertDialog extends AlertDialog {

    protected HtcAlertDialog(Context context) {
        super(context);
    }

    /**
     * Builds the dialog; all setters are the framework builder's.
     */
    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
