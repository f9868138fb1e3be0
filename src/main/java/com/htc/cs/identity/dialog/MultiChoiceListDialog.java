/*
 * Shows a checkbox list that the user cannot cancel and reports the final check states to a
 * callback when OK is pressed. newInstance stores the item names, the initial states and the title
 * resource in the arguments. createDialogInternal reads them back when the base fragment builds
 * the dialog, and onClick keeps mSelected in step with each toggle.
 */
package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.R;

public class MultiChoiceListDialog extends HtcStyleDialogFragment implements DialogInterface.OnMultiChoiceClickListener {

	public interface OnChoiceResultListener {

		void onChoiceResult(boolean[] selected);
	}

	private OnChoiceResultListener mListener;
	/**
	 * Set in createDialogInternal, changed per item by onClick, and passed as it stands to the
	 * listener on OK.
	 */
	private boolean[] mSelected;

	public static MultiChoiceListDialog newInstance(int titleId, String[] arrayString, boolean[] selectedArray, OnChoiceResultListener listener) {
		MultiChoiceListDialog dialog = new MultiChoiceListDialog();

		Bundle args = new Bundle();
		args.putStringArray("itemNames", arrayString);
		args.putBooleanArray("selected", selectedArray);
		args.putInt("title_id", titleId);
		// The listener is held only in a field, unlike the other values, which go into the
		// arguments bundle.
		dialog.setOnChoiceResultListener(listener);

		dialog.setArguments(args);
		// Back and outside touches do not close the dialog, so OK is the only way out.
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public Dialog createDialogInternal(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String[] items = args.getStringArray("itemNames");
		mSelected = args.getBooleanArray("selected");
		int titleId = args.getInt("title_id");

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(titleId)
		        .setMultiChoiceItems(items, mSelected, this)
		        .setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mListener != null) {
							// For example, items A and B with {false, true}: tapping A makes this
							// {true, true}.
							mListener.onChoiceResult(mSelected);
						}
						dialog.dismiss();
					}
		        })
		        .create();
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the item's position, so it always indexes within the items array.
		mSelected[which] = isChecked;
	}

	public void setOnChoiceResultListener(OnChoiceResultListener listener) {
		mListener = listener;
	}
}
