/*
 * Shows a non-cancelable dialog holding a newsletter checkbox, preset from the "subscribe"
 * argument. Tapping the text beside the checkbox toggles it. On OK, a SET_NEWS_SUBSCRIPTION
 * request is sent to a service in the host app's own package, but only when the choice differs
 * from the preset. That request carries the new choice and the source service stored in the
 * arguments. Stopping the dialog finishes its host activity, which ties the lifetimes of the two
 * together.
 */
package com.htc.cs.identity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cs.app.SelfLogDialog;
import com.htc.lib1.cs.logging.HtcLogger;

public class NewsletterDialog extends SelfLogDialog {

	private HtcLogger mLogger = new IdentityLoggerFactory(NewsletterDialog.this).create();
	private boolean mSubscribe;

	/**
	 * The source package is packed into the same arguments bundle as "subscribe". The OK handler
	 * later reads it back from getArguments().
	 */
	public static NewsletterDialog newInstance(boolean subscribe, String sourcePackage) {
		final NewsletterDialog dialog = new NewsletterDialog();
		Bundle args = new Bundle();
		args.putBoolean("subscribe", subscribe);
		dialog.setArguments(ServiceNameUtils.passSourceService2Bundle(args, sourcePackage));

		// Because the dialog is non-cancelable, back and outside touches do nothing, and the OK
		// button is its only button.
		dialog.setCancelable(false);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mLogger.verbose();
		// Missing arguments are treated as "not subscribed", so the checkbox then starts
		// unchecked.
		this.mSubscribe = (getArguments() != null && getArguments().getBoolean("subscribe", false));

		LayoutInflater lf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without a parent because the alert dialog supplies the container
		// through setView.
		final View layout = lf.inflate(R.layout.specific_dialog_newsletter, null);

		final HtcCheckBox subscribe = (HtcCheckBox)layout.findViewById(R.id.checkbox_newsletter);
		subscribe.setChecked(mSubscribe);

		final TextView newstext = (TextView) layout.findViewById(R.id.txt_newsletter);
		newstext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggling from the text makes the label part of the checkbox's tap target.
				subscribe.setChecked(!subscribe.isChecked());
			}

		});

		HtcAlertDialog.Builder newsDialog = new HtcAlertDialog.Builder(getActivity());
		newsDialog.setTitle(R.string.dialog_title_newsletter);

		newsDialog.setPositiveButton(R.string.va_ok, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mLogger.verbose("Activity = ", getActivity(), ", Checked = ", subscribe.isChecked());

				// Nothing is sent when the state is unchanged. For example, with a preset of true
				// and the box still checked, OK just closes the dialog.
				if (subscribe.isChecked() != mSubscribe) {
					try {
						Intent intent = new Intent("com.htc.cs.identity.SET_NEWS_SUBSCRIPTION");
						// Setting the package makes the service intent explicit to this app.
						intent.setPackage(getActivity().getPackageName());
						intent.putExtra("com.htc.cs.identity.SUBSCRIBE", subscribe.isChecked());
						ServiceNameUtils.passSourceService2Intent(intent, getArguments());
						getActivity().startService(intent);
					} catch (Exception e) {
						mLogger.error(e);
					}
				}
			}

		});

		newsDialog.setView(layout);
		return newsDialog.create();
	}

	@Override
	public void onDetach() {
		mLogger.verbose();
		super.onDetach();
	}

	@Override
	public void onStop() {
		mLogger.verbose();
		// Finishing here means that whether the dialog is dismissed or the app goes to the
		// background, the host activity ends too.
		getActivity().finish();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		mLogger.verbose();
		super.onDestroyView();
	}

}
