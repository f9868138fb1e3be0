/*
 * Base activity for setup wizard screens. On creation it hides the system bars, applies the theme,
 * reads the navigation bar height once per process, and builds the wizard layout. It then inflates
 * the screen's sub-content into that layout and routes the navigation bar's Back, Next and More
 * buttons to itself. Back and Next finish the activity with result code 2 or RESULT_OK, but only
 * after an animation guard clears, which happens a short delay after resume. Subclasses pick the
 * template, supply content, adjust the buttons and react to window focus through the protected
 * hooks.
 */
package com.htc.setupwizardlib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ScrollView;

import com.android.setupwizardlib.R;
import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.util.SystemBarHelper;
import com.android.setupwizardlib.view.NavigationBar;
import com.htc.lib1.cc.util.HtcCommonUtil;

public abstract class BaseSetupWizardActivity extends Activity implements OnClickListener {

    private final String TAG = "OOBE_BaseSetupWizardActivity";

    private SetupWizardLayout mSetupWizardLayout;
    private NavigationBar mNavigationBar;
    private Button mBackButton;
    private Button mNextButton;
    private Button mMoreButton;
    private View mSubContentView = null;
    private int mSubContentViewResId= 0;

    public boolean mCreateInit = false;
    private boolean mIsAnimating = true;
    /**
     * Static, so it is shared by every instance and measured only once per process; zero means the
     * height has not been found yet.
     */
    private static int mNavigationBarHeight;

    /**
     * Always zeroes the top inset. If the bottom inset is larger than the navigation bar (say 800
     * px against 144 px), the layout fits system windows and so pads for it. Once the bottom drops
     * back (144 px is not greater than 144), fitting is switched off after the current pass.
     */
    private class HtcSetupWizardLayout extends SetupWizardLayout {
        public HtcSetupWizardLayout(Context context) {
            super(context);
        }

        public HtcSetupWizardLayout(Context context, int bkgResId) {
            super(context, bkgResId);
        }

        @Override
        public WindowInsets onApplyWindowInsets(final WindowInsets insets) {
            WindowInsets newInsets = insets;
            final int bottom = insets.getSystemWindowInsetBottom();
            if (bottom > mNavigationBarHeight) {
                setFitsSystemWindows(true);
                newInsets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(),
                        0, insets.getSystemWindowInsetRight(), bottom);
            } else if (getFitsSystemWindows()) {
                newInsets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0,
                        insets.getSystemWindowInsetRight(), bottom);
                // Clear fitsSystemWindows after the current layout pass.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setFitsSystemWindows(false);
                    }
                });
            }
            return super.onApplyWindowInsets(newInsets);
        }
    }

    /**
     * Message 400 clears the animation guard, and every other message is ignored. A Handler built
     * without a Looper runs on the thread that constructs the activity.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 400: {
                    mIsAnimating = false;
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, false);
    }

    /**
     * The originHeight flag matters only when getSuwLayoutId returns 0. It then selects the short
     * template instead of the default one.
     */
    protected void onCreate(Bundle savedInstanceState, boolean originHeight) {
        super.onCreate(savedInstanceState);
        SystemBarHelper.hideSystemBars(getWindow());
        HtcCommonUtil.initTheme(this, 0);

        // Determine the navigation bar height
        if (mNavigationBarHeight == 0) {
            Resources r = getResources();
            // The lookup returns 0 when the framework has no such dimen. The height then stays 0
            // and is looked up again on the next creation.
            int resourceId = r.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                mNavigationBarHeight = r.getDimensionPixelSize(resourceId);
                Log.d(TAG, "navigation bar height = " + mNavigationBarHeight);
            }
        }

        int templateLayout = getSuwLayoutId();
        if (templateLayout != 0) {
            mSetupWizardLayout = new HtcSetupWizardLayout(this, templateLayout);
        } else if (!originHeight) {
            mSetupWizardLayout = new HtcSetupWizardLayout(this);
        } else {
            mSetupWizardLayout = new HtcSetupWizardLayout(this, R.layout.suw_template_short);
        }
        mSetupWizardLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A resource id stored by an earlier call, made before the layout existed, is inflated
        // here now that the layout has been built.
        setSubContentView(mSubContentViewResId);
        setContentView(mSetupWizardLayout);
        // Runs after setContentView so the navigation bar and its buttons exist before listeners
        // are attached.
        initViews();
        mCreateInit = true;
    }

    protected int getSuwLayoutId(){
        return 0;
    }

    /**
     * When a navigation bar is present, Back, Next and More are all fetched and dereferenced, so
     * the template must provide all three.
     */
    private void initViews() {
        mNavigationBar = mSetupWizardLayout.getNavigationBar();
        if (mNavigationBar != null) {
            mBackButton = mNavigationBar.getBackButton();
            mBackButton.setOnClickListener(this);
            mNextButton = mNavigationBar.getNextButton();
            mNextButton.setOnClickListener(this);
            mMoreButton = mNavigationBar.getMoreButton();
            mMoreButton.setOnClickListener(this);
        }

    }

    /**
     * Each call removes the previously inflated view before adding the new one. An id of 0, or a
     * call made before onCreate, only stores the id and leaves the current view in place.
     */
    protected void setSubContentView(int subContentViewResId) {
        mSubContentViewResId = subContentViewResId;
        if (mSetupWizardLayout == null || mSubContentViewResId == 0)
            return;

        ViewGroup vg = (ViewGroup) mSetupWizardLayout.findViewById(R.id.suw_layout_content);
        if (mSubContentView != null)
            vg.removeView(mSubContentView);

        // Inflating with a null parent usually leaves the root without layout params. That is why
        // both branches below end with a view that fills the content area.
        mSubContentView = LayoutInflater.from(this).inflate(mSubContentViewResId, null);
        ViewGroup.LayoutParams params = mSubContentView.getLayoutParams();
        if (params == null)
        {
            params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        else
        {
            params.height = LayoutParams.MATCH_PARENT;
            params.width = LayoutParams.MATCH_PARENT;
        }
        mSubContentView.setLayoutParams(params);
        vg.addView(mSubContentView);
        Log.d(TAG,"setSubContentView done");

        // Lets a scrolling root hand focus to its children first.
        if (mSubContentView instanceof ScrollView) {
            ((ScrollView)mSubContentView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
    }

    protected void setTitleText(int titleRes) {
        if (mSetupWizardLayout != null)
            mSetupWizardLayout.setHeaderText(titleRes);
    }

    protected void setNextBtnText(int nextTextId) {
        if (mNextButton != null)
            mNextButton.setText(nextTextId);
    }

    protected void hideBackBtn(boolean hide) {
        if (mBackButton != null)
            mBackButton.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    protected void hideNextBtn(boolean hide) {
        if (mNextButton != null)
            mNextButton.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    protected void setNextBtnEnabled(boolean enabled) {
        if (mNextButton != null) {
            mNextButton.setEnabled(enabled);
        }
    }

    /**
     * A null listener is ignored, so the activity remains the button's listener.
     */
    protected void setBackBtnOnClickListener(OnClickListener listener) {
        if (mBackButton != null) {
            if (listener != null) {
                mBackButton.setOnClickListener(listener);
            }
        }
    }

    protected void setNextBtnOnClickListener(OnClickListener listener) {
        if (mNextButton != null) {
            if (listener != null) {
                mNextButton.setOnClickListener(listener);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        onClick(id);
    }

    /**
     * Back finishes with result code 2 and Next with RESULT_OK. Other ids, including More, do
     * nothing here, so subclasses handle them by overriding. Clicks while the guard is set are
     * dropped.
     */
    protected void onClick(final int id) {
        if (id == R.id.suw_navbar_back) {
            if (!isAnimating()) {
                setResult(2);
                finish();
            }
        } else if (id == R.id.suw_navbar_next) {
            if (!isAnimating()) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAnimating()) {
            // Removing pending messages first stops repeated resumes from stacking timers. The
            // guard clears after the medium animation time plus 150 ms.
            mHandler.removeMessages(400);
            mHandler.sendEmptyMessageDelayed(400, getResources().getInteger(
                    android.R.integer.config_mediumAnimTime) + 150);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing clears the guard at once. Because onResume schedules only while the guard is
        // set, later resumes schedule nothing.
        mIsAnimating = false;
    }

    protected boolean isAnimating() {
        return mIsAnimating;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // mCreateInit is set at the end of onCreate. So onDelayUIUpdate runs only on the first
            // focus gain after creation, while onResumeDelayUIUpdate runs on every focus gain.
            if (mCreateInit) {
                onDelayUIUpdate();
                mCreateInit = false;
            }
            onResumeDelayUIUpdate();
        }
    }

    /**
     * Empty hook for UI work that should wait until the window is first focused.
     */
    public void onDelayUIUpdate() {
    }

    /**
     * Empty hook called every time the window gains focus.
     */
    public void onResumeDelayUIUpdate() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Blocks the calling thread for 500 ms after destruction, and an interruption simply
            // ends the wait early.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

    }

    @Override
    public void onBackPressed() {
        // While the guard is set the back key is swallowed. Otherwise the result is set to 2
        // before the default back handling finishes the activity.
        if (!isAnimating()) {
            setResult(2);
            super.onBackPressed();
        }
    }

    protected NavigationBar getNavigationBar() {
        return mNavigationBar;
    }

    /**
     * Hides or shows the whole navigation bar, not single buttons.
     */
    protected void hideFooter(boolean hide) {
        if (mNavigationBar != null)
            mNavigationBar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }
}
