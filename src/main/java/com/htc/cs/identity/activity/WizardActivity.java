/*
 * Base for the account-setup wizard steps: it chooses theme, orientation and navigation bar
 * according to whether the helper reports OOBE, wires the footer's Back and Next buttons to
 * overridable methods, and logs the lifecycle. onCreate prepares the helper and theme before the
 * layout exists, then adjusts insets and the footer once it does. Subclasses override
 * onBtnNextClick and onBackPressed, and may call setIsWebActivity to keep the system bars visible.
 */
package com.htc.cs.identity.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.android.setupwizardlib.util.SystemBarHelper;
import com.htc.cs.identity.AddAccountActivityHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.cs.identity.workaround.BaseSetupWizardActivity;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.theme.NavBarColorUtil;

public abstract class WizardActivity extends BaseSetupWizardActivity {

    protected HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    
    /**
     * Assigned at the start of onCreate, so it is null in any code that runs before that.
     */
    protected AddAccountActivityHelper mActivityHelper;

    /**
     * Read in onCreate and on every onPostResume; a subclass must call setIsWebActivity before
     * super.onCreate for the navigation-bar choice in onCreate to see it.
     */
    private boolean isWebActivity = false; // Assume activity is not webview based

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        mLogger.verboseS("Intent = ", getIntent());
        mLogger.verbose("savedInstanceState = ", savedInstanceState);
        
        // The helper and theme are set before super.onCreate because the theme must be applied
        // before the layout is created.
        mActivityHelper = AddAccountActivityHelper.get(this);
        mActivityHelper.onActivityCreate(savedInstanceState);

        if (mActivityHelper.isOOBE()) {
            mLogger.debug(this.getClass().getSimpleName(), ": Applying OOBE theme style: OOBEAppThemeStyle");
            getTheme().applyStyle(R.style.OOBEAppThemeStyle, true);
        } else {
            getTheme().applyStyle(R.style.AppTheme, true);
        }

        //show navigation bar at non-oobe or for web activities
        if (mActivityHelper != null && !mActivityHelper.isOOBE() || isWebActivity) {
            showNavigationBar();
        }

        // Create the layout
        super.onCreate(savedInstanceState);

        // These steps need the views created by super.onCreate.
        setInset();
        setupFooterOnClickListener();
        setupOOBE();
        
        NavBarColorUtil.setNavBarBkg(getWindow());
    }

    /**
     * Always true here, so setInset applies the margin in every orientation unless a subclass
     * overrides this.
     */
    protected boolean isShortHeader() {
        return true;
    }

    /**
     * Pushes the title below the status bar by that bar's height. The layout must contain
     * suw_layout_title with margin layout params.
     */
    protected void setInset() {
        mLogger.verbose();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                || isShortHeader()) {
            // TODO: Use stylable attr to get status bar height.
            mLogger.verbose("Set inset.");
            final View v = findViewById(R.id.suw_layout_title);
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.status_bar_height);
        }
    }

    public AddAccountActivityHelper getActivityHelper() {
        return mActivityHelper;
    }
    
    /**
     * Chooses the regular or the OOBE title resource by the helper's mode.
     */
    public void setTitleText(int residReg, int residOOBE) {
        if(!mActivityHelper.isOOBE()){
            setTitleText(residReg);
        }else{
            setTitleText(residOOBE);
        }
    }

    /**
     * Outside OOBE the footer starts hidden; subclasses such as UserConsentsActivity show it again
     * after super.onCreate.
     */
    private void setupOOBE() {
        if (mActivityHelper != null && mActivityHelper.isOOBE()) {
            // Enforce portrait mode in OOBE
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            showNavigationBar();
            hideFooter(true);
        }
    }
    /**
     * Only on Lollipop and later: clears both hide-navigation flags on the window and its decor
     * view, then paints the bar opaque black.
     */
    private void showNavigationBar() {
        mLogger.verboseS();

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            if(window != null) {
                int clearFlag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                SystemBarHelper.removeVisibilityFlag(window, clearFlag);
                SystemBarHelper.removeVisibilityFlag(window.getDecorView(), clearFlag);
                window.setNavigationBarColor(0xFF000000);
            }
        }
    }

    /**
     * Footer clicks are routed to the overridable onBtnBackClick and onBtnNextClick.
     */
    private void setupFooterOnClickListener() {
        setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnBackClick(view);
            }
        });
        setNextBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBtnNextClick(view);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mLogger.verboseS("window has focus = ", hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLogger.verboseS("requestCode = ", requestCode, ", resultCode = ", resultCode, ", data = ", data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mLogger.verbose(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        mLogger.verbose();
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        mLogger.verbose();
        super.onStart();
    }

    @Override
    protected void onRestart() {
        mLogger.verbose();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        mLogger.verbose();
        super.onResume();
    }

    /**
     * Re-hides the system bars on every resume in OOBE, except for web activities.
     */
    @Override
    protected void onPostResume() {
        mLogger.verbose();
        super.onPostResume();

        if (this.mActivityHelper != null && mActivityHelper.isOOBE()) {
            if (!isWebActivity) {
                SystemBarHelper.hideSystemBars(getWindow());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The helper's state is added before super so it is part of the saved bundle.
        mActivityHelper.onActivitySaveInstanceState(outState);
        mLogger.verboseS(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        mLogger.verbose();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mLogger.verbose("isFinishing = ", isFinishing());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mLogger.verbose();
        super.onDestroy();
    }

    @Override
    public void finish() {
        mLogger.verbose();
        super.finish();  
    }

    public void onBtnBackClick(View view) {
        mLogger.verbose();
        onBackPressed();
    }

    /**
     * Default Back cancels with no result data; subclasses override to return their own data.
     */
    @Override
    public void onBackPressed() {
        mLogger.verbose();
        // By default, just finish activity
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Only logs; subclasses override it to act on Next.
     */
    public void onBtnNextClick(View view) {
        mLogger.verbose();
    }
    
    /**
     * Affects onCreate only if called before it; onPostResume reads it on every resume.
     */
    protected void setIsWebActivity(boolean isWebActivity) {
        this.isWebActivity = isWebActivity;
    }
}
