/*
 * Base activity that, right after the superclass onCreate, applies the translucent theme style
 * over the current theme and, on API 21 and newer, makes the status bar transparent.
 */
package com.htc.cs.identity.activity;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import com.htc.cs.identity.R;
import com.htc.lib1.cs.app.SelfLogActivity;

public abstract class TransparentStatusBarActivity extends SelfLogActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getTheme().applyStyle(R.style.AppTranslucentTheme, true);
		trySetStatusBarTransparent();
	}
	
	@TargetApi(21)
	private void trySetStatusBarTransparent(){
		if(Build.VERSION.SDK_INT >= 21){
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
	}
}
