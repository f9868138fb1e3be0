/*
 * Adjusts dialogs to their owning activity and to a margin layout: it hides system bars when the
 * activity lays out under the navigation bar, insets the window background by a share of the
 * screen size, and styles the alert-dialog button bar by which buttons are visible. Each method is
 * static and works on a dialog whose window and views already exist, and applyConfigChange only
 * reapplies the margin after a configuration change.
 */
package com.htc.cs.identity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.InsetDrawable;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;

import com.android.setupwizardlib.util.SystemBarHelper;

/**
 * Utilities for align systemUI visibility to dialog owner activity.
 */
public class DialogSystemUiUtils {

	/**
	 * Configuration changed, reapply the HTC margin to the dialog.
	 */
	public static void applyConfigChange(Dialog dialog) {
		applyHtcMargin(dialog);
	}

	/**
	 * Align systemUI visibility to owner activity(attachedActivity).
	 *
	 * @param attachedActivity
	 *            the dialog's owner
	 * @param dialog
	 *            the dialog which owned by attachedActivity
	 */
	public static void alignSystemUI(Activity attachedActivity, Dialog dialog) {
		// Align activity/dialog's systemUI by activity
		int visibility = attachedActivity.getWindow().getAttributes().systemUiVisibility;

		// Only the layout-hide-navigation bit of the activity's flags is tested; no other flag is
		// carried over to the dialog.
		if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {
			SystemBarHelper.hideSystemBars(dialog);
		}
	}

	/**
	 * Dialog HTC margin utility.
	 */
	public static void applyHtcMargin(Dialog dialog) {
		int marginWidth = 0;
		int marginHeight = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int sWidth = metrics.widthPixels;
		int sHeight = metrics.heightPixels;
		// A square screen takes the landscape branch. Example: 1080x1920 portrait gives
		// marginHeight (int)(1920*0.0525) = 100 and marginWidth 0; rotated to 1920x1080,
		// marginWidth is 100 and marginHeight 0.
		if (sWidth < sHeight) {
			// view in portrait mode.
			marginHeight = (int) (sHeight * 0.0525);
		} else {
			// view in landscape mode.
			marginWidth = (int)(sWidth * 0.0525);
		}
		// The inset on the transparent background leaves an empty band on the margin sides around
		// the dialog's content.
		InsetDrawable insetDrawable = new InsetDrawable(dialog.getContext().getResources().getDrawable(android.R.color.transparent), marginWidth,
				marginHeight, marginWidth, marginHeight);
		dialog.getWindow().setBackgroundDrawable(insetDrawable);
	}

	public static void applyHtcAlertDialogButtons(AlertDialog dialog) {
		// Every looked-up view is used without a null check, so the dialog must already be showing
		// a layout containing all these ids.
		View bottomPanel = dialog.findViewById(R.id.bottomPanel);
		View buttonPanel = dialog.findViewById(R.id.buttonPanel);
		View button2 = dialog.findViewById(android.R.id.button2);
		View button3 = dialog.findViewById(android.R.id.button3);
		View button1 = dialog.findViewById(android.R.id.button1);
		View padding1 = dialog.findViewById(R.id.padding1);
		View padding3 = dialog.findViewById(R.id.padding3);

		// padding1 separates button2 from the next visible button and padding3 separates button3
		// from button1; e.g. with only button2 and button1 visible, just padding1 is shown. The
		// paddings are only ever made visible here, never hidden.
		if (button2.getVisibility() == View.VISIBLE) {
			bottomPanel.setBackgroundResource(R.drawable.common_dialogbox_bottom_medium);
			buttonPanel.setVisibility(View.VISIBLE);
			if (button3.getVisibility() == View.VISIBLE) {
				padding1.setVisibility(View.VISIBLE);
				if (button1.getVisibility() == View.VISIBLE) {
					padding3.setVisibility(View.VISIBLE);
				}
			} else {
				if (button1.getVisibility() == View.VISIBLE) {
					padding1.setVisibility(View.VISIBLE);
				}
			}
		} else if (button3.getVisibility() == View.VISIBLE) {
			bottomPanel.setBackgroundResource(R.drawable.common_dialogbox_bottom_medium);
			buttonPanel.setVisibility(View.VISIBLE);
			if (button1.getVisibility() == View.VISIBLE) {
				padding3.setVisibility(View.VISIBLE);
			}
		} else {
			// With no visible button the bar is hidden and the bright bottom background replaces
			// the medium one.
			if (button1.getVisibility() == View.VISIBLE) {
				bottomPanel.setBackgroundResource(R.drawable.common_dialogbox_bottom_medium);
				buttonPanel.setVisibility(View.VISIBLE);
			} else {
				bottomPanel.setBackgroundResource(R.drawable.common_dialogbox_bottom_bright);
				buttonPanel.setVisibility(View.GONE);
			}
		}
	}
}
