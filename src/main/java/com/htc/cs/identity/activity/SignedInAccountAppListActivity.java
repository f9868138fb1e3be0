/*
 * Lists the apps that report a signed-in account. onCreate builds the action bar and views, then
 * starts a background workflow that asks every content provider answering the SIGNED_IN_APP intent
 * whether its account is signed in, and collects a label and icon for each provider that says yes.
 * The result handler replaces the list field, reveals the empty view when nothing came back, and
 * only then attaches the adapter, which reads that field for count, items and rows. Both the
 * action bar icon and the home menu item finish the activity.
 */
package com.htc.cs.identity.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.dialog.HtcProgressDialog;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.Workflow;
import com.htc.lib1.theme.NavBarColorUtil;

import java.util.ArrayList;
import java.util.List;

public class SignedInAccountAppListActivity extends Activity {
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	
	private ListView mAppListView;
	private ArrayList<SignedInAppInfo> mSignedInAppList; 
	private View mEmptyView;
	
	/**
	 * Row adapter over mSignedInAppList. It is attached once, in the result handler, after the
	 * list has been assigned. Rows are display-only: isEnabled returns false for every position,
	 * so taps do nothing.
	 */
	ListAdapter mAppListAdapter = new ListAdapter(){

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		// Observers are not kept, so later changes to the list do not refresh the ListView by
		// themselves.
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			
		}

		@Override
		public int getCount() {
			return mSignedInAppList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSignedInAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when one is given. There is only one view type, so any
			// recycled view already has the icon-and-text layout.
			if (null == convertView) {
				convertView = LayoutInflater.from(SignedInAccountAppListActivity.this).inflate(
						R.layout.common_listitem_icon_1linetext, parent, false);
			}
			
			TextView tv = (TextView) convertView.findViewById(R.id.text1);
			SignedInAppInfo appInfo = mSignedInAppList.get( position );
			tv.setText(appInfo.appLabel);
			ImageView img = (ImageView) convertView.findViewById(R.id.icon);
			img.setImageDrawable( appInfo.appIcon );

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return mSignedInAppList.isEmpty();
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NavBarColorUtil.setNavBarBkg(getWindow());
		
		initActionBar();
		
		setContentView(R.layout.common_activity_signed_in_app_list);
		
		mAppListView = (ListView) findViewById(R.id.app_list);
		
		// Starts empty so the field is never null before the workflow result replaces it.
		mSignedInAppList = new ArrayList<SignedInAppInfo>();
		
		mEmptyView = findViewById(R.id.empty);
		
		asyncGetSignedInAppList();
		
	}
	
	private void initActionBar() {
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with a null parent because the view is handed to the action bar as its custom
		// view below.
		View v = inflater.inflate(R.layout.action_bar_simple, null);

		TextView titleText = (TextView) v.findViewById(R.id.action_bar_title);
		titleText.setText(R.string.title_signed_in_app_list_prefs);

		View actionBarIcon = v.findViewById(R.id.action_bar_icon);
		actionBarIcon.setClickable(true);
		actionBarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(v);
		actionBar.show();
	}

	
	private void asyncGetSignedInAppList() {


		new AsyncWorkflowTask.Builder<ArrayList<SignedInAppInfo>>(this, new Workflow<ArrayList<SignedInAppInfo>>(){

			@Override
			public ArrayList<SignedInAppInfo> execute() {
				ArrayList<SignedInAppInfo> appList = new ArrayList<SignedInAppInfo>();
				
				PackageManager pm = getPackageManager();
				List<ResolveInfo> providerList = pm.queryIntentContentProviders( 
						new Intent("com.htc.cs.identity.SIGNED_IN_APP"), PackageManager.MATCH_DEFAULT_ONLY );
				
				for( ResolveInfo resInfo : providerList ) {
					
					Uri providerUri = new Uri.Builder().scheme("content").authority(
							resInfo.providerInfo.authority).build();
					Bundle callResult = null;
					try {
						callResult = getContentResolver().call(providerUri, "isAccountSignedIn", null, null);
					} catch( Exception e ){
						mLogger.error(e.getMessage());
					}

					if( null != callResult ) {
						boolean isSignedIn = callResult.getBoolean( "is_account_signed_in", false );
						if( isSignedIn ) {
							try {
								// Needed only for the icon and label fallbacks. If the package is
								// not found, the error is logged and the app is left out of the
								// list.
								ApplicationInfo appInfo = pm.getApplicationInfo( resInfo.providerInfo.packageName, 0 );
								
								SignedInAppInfo signedInAppInfo = new SignedInAppInfo();
								signedInAppInfo.packageName = resInfo.providerInfo.packageName;
								// The resolve entry's own icon and label come first; the
								// application's icon and label are used only when those are null.
								signedInAppInfo.appIcon = resInfo.loadIcon(pm);
								if (signedInAppInfo.appIcon == null) {
									signedInAppInfo.appIcon = pm.getApplicationIcon(appInfo);
								}
								signedInAppInfo.appLabel = resInfo.loadLabel(pm);
								if (signedInAppInfo.appLabel == null) {
									signedInAppInfo.appLabel = pm.getApplicationLabel(appInfo);
								}
								appList.add( signedInAppInfo );
							} catch (PackageManager.NameNotFoundException e) {
								mLogger.error(e.getMessage());
							}
						}
					}
				}
				
				return appList;
			}
			
		})
		.setProgressDialog(HtcProgressDialog.newInstance(this, getString(R.string.dialog_msg_please_wait)))
		.addResultHandler(new Workflow.ResultHandler<ArrayList<SignedInAppInfo>>(){

			@Override
			public boolean onResult(final Activity activity,
					final ArrayList<SignedInAppInfo> result) {
				// Replaces the list wholesale, so the adapter attached below sees the final data.
				mSignedInAppList = result;
				
				// The empty view is only ever made visible here and is never hidden again.
				if ( mSignedInAppList.size() == 0 ) {
					mEmptyView.setVisibility(View.VISIBLE);
				}
				mAppListView.setAdapter(mAppListAdapter);
				return true;
			}

		})
		
		.build().executeOnThreadPool();
		
	}
	
	/**
	 * Per-app row data. packageName is filled in, but only the label and icon are drawn.
	 */
	private class SignedInAppInfo {
		CharSequence packageName;
		Drawable appIcon;
		CharSequence appLabel;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	};
}
