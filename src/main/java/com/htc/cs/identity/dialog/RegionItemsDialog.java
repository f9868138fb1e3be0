/*
 * Lets the user pick one region from a single-choice list and reports the chosen IdentityRegion,
 * or null on Cancel. newInstance turns the regions into a names array and an initial index in the
 * arguments. A tap maps the name back to a region through RegionsHelper. One listener serves both
 * list taps and Cancel, and the sign of the index tells them apart.
 */
package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.List;

public class RegionItemsDialog extends HtcStyleDialogFragment {

	public interface OnRegionSelectedListener {
		void onRegionSelected(IdentityRegion region);
	}

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	private String[] mRegionNames;
	private int mIndex;
	private OnRegionSelectedListener mOnRegionSelectedListener;

	/**
	 * Receives item taps with their position (0 or more) and the Cancel button with
	 * DialogInterface.BUTTON_NEGATIVE, which is negative.
	 */
	private DialogInterface.OnClickListener mDialogListener = regionListener();

	public RegionItemsDialog() {
		super();
	}

    public static RegionItemsDialog newInstance(final List<IdentityRegion> regions, final IdentityRegion selectedRegion, final OnRegionSelectedListener onRegionSelectedListener) {
    	if (regions == null || regions.size() == 0) {
    		throw new IllegalArgumentException("'regions' is null or empty.");
    	}

		// Stays -1 when selectedRegion is null or not in the list, and a single-choice list given
		// -1 checks no row. If several regions equal it, the last one wins.
		int selectedIndex = -1;
		String[] regionNames = new String[regions.size()];
		for (int i = 0; i < regionNames.length; ++i) {
			IdentityRegion region = regions.get(i);
			// Only names are kept; the listener later finds the region by name alone.
			regionNames[i] = region.getName();
			if (region.equals(selectedRegion)) {
				selectedIndex = i;
			}
		}

		RegionItemsDialog me = new RegionItemsDialog();
		Bundle args = new Bundle();
		args.putStringArray("regionNames", regionNames);
		args.putInt("index", selectedIndex);
		me.setArguments(args);
		me.setCancelable(false);
		me.setOnRegionSelectedListener(onRegionSelectedListener);
		return me;
    }

    public void setOnRegionSelectedListener(OnRegionSelectedListener onRegionSelectedListener) {
    	// FYI: do not throw exception if onRegionSelectedListener null.
    	mOnRegionSelectedListener = onRegionSelectedListener;
    }

    @Override
    public Dialog createDialogInternal(Bundle savedInstanceState) {
    	Bundle b = getArguments();
		mRegionNames = b.getStringArray("regionNames");
		mIndex = b.getInt("index");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        	.setTitle(R.string.dialog_title_choose_region)
        	.setSingleChoiceItems(mRegionNames, mIndex, mDialogListener)
        	.setNegativeButton(R.string.va_cancel, mDialogListener);

        return builder.create();
    }

    private DialogInterface.OnClickListener regionListener() {
    	return new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialog, int item) {
    		    mLogger.verbose();

    			IdentityRegion selected = null;

    			// For example, tapping the third row gives 2, which looks up mRegionNames[2].
    			// Cancel is negative and leaves selected null.
    			if (0 <= item) {
                    selected = RegionsHelper.get(getActivity()).findRegionByName(mRegionNames[item]);

    				if (selected == null) {
    					// A name RegionsHelper cannot resolve throws, so null reaches the listener
    					// only from Cancel.
    					throw new IllegalStateException("'selection' is null.");
    				}
    			}
    			
    			mLogger.debug("Selected region: ", selected);

    			if (mOnRegionSelectedListener != null) {
    			    mOnRegionSelectedListener.onRegionSelected(selected);
    			}

    			// A tap both selects and closes, since the dialog has no OK button.
    			dismiss();
    		}
    	};
    }
}
