package com.htc.cs.identity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.htc.cs.identity.DialogSystemUiUtils;

/**
 * Creates the dialog shown while a workflow runs: a spinning progress bar beside a message. It
 * can't be canceled by the user; the task that shows it also dismisses it.
 */
public class HtcProgressDialog {

    /**
     * Creates a progress dialog, not yet shown.
     *
     * @param activity The activity owning the dialog.
     * @param message  The message shown beside the progress bar.
     * @return The dialog.
     */
    public static Dialog newInstance(Activity activity, CharSequence message) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                activity.getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView text = new TextView(activity);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);

        // Hides the system bars on the dialog too when the activity hides them.
        DialogSystemUiUtils.alignSystemUI(activity, dialog);
        return dialog;
    }

    private HtcProgressDialog() {
    }
}
