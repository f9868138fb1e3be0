/*
 * Base for setup-wizard screens: onCreate builds a GlifLayout, places the subclass's content view
 * in its content area and wires the navigation bar's back, next and more buttons to this activity.
 * Back and next finish with RESULT_BACK or RESULT_OK, but only after an animation lock clears; the
 * lock starts on, is released by a delayed handler message queued in onResume, and is dropped at
 * once in onPause. Subclasses customise the screen through the protected setters and put deferred
 * UI work in onDelayUIUpdate and onResumeDelayUIUpdate, which run when the window gains focus.
 */
package com.htc.cs.identity.workaround;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.android.setupwizardlib.GlifLayout;
import com.android.setupwizardlib.view.NavigationBar;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.R;
import com.htc.lib1.cs.logging.HtcLogger;

public abstract class BaseSetupWizardActivity extends Activity implements View.OnClickListener {

    private static final int MESSAGE_ANIMATION_UNLOCK = 400;
    private static final int DELAY_UNLOCK_TIME = 150;
    // Result code delivered when leaving through back navigation
    private static final int RESULT_BACK = 2;

    private Button mBackButton;
    private Button mNextButton;
    private Button mMoreButton;
    private Drawable mBackButtonDrawable;
    private Drawable mNextButtonDrawable;
    private NavigationBar mNavigationBar;
    private GlifLayout mSetupWizardGlifLayout;
    private View mSubContentView = null;
    /**
     * Keeps the layout id so that a call made before onCreate, while the GlifLayout does not exist
     * yet, is replayed there; 0 means no content.
     */
    private int mSubContentViewResId = 0;
    /**
     * True from the end of onCreate until the first window focus, so onDelayUIUpdate runs once per
     * creation.
     */
    public boolean mCreateInit = false;
    /**
     * Starts true so navigation taps and back presses are ignored until the unlock message arrives
     * or the activity pauses.
     */
    private boolean mIsAnimating = true;

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();

    /**
     * Only MESSAGE_ANIMATION_UNLOCK is handled; it clears the animation lock.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ANIMATION_UNLOCK:
                    mIsAnimating = false;
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass returning a non-zero id from getSuwLayoutId chooses the GlifLayout template;
        // 0 uses the default one.
        int layoutId = getSuwLayoutId();
        if (layoutId != 0) {
            mSetupWizardGlifLayout = new GlifLayout(this, layoutId);
        } else {
            mSetupWizardGlifLayout = new GlifLayout(this);
        }
        mSetupWizardGlifLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Must run after the GlifLayout exists and before setContentView so the stored id can be
        // inflated into it.
        this.setSubContentView(mSubContentViewResId);
        this.setContentView(mSetupWizardGlifLayout);
        initViews();
        mCreateInit = true;
    }

    protected int getSuwLayoutId() {
        return 0;
    }

    private void initViews() {
        mNavigationBar = mSetupWizardGlifLayout.getNavigationBar();
        // With no navigation bar every button field stays null, and each button helper below then
        // skips its work.
        if (mNavigationBar != null) {
            mBackButton = mNavigationBar.getBackButton();
            mBackButton.setOnClickListener(this);
            mNextButton = mNavigationBar.getNextButton();
            mNextButton.setOnClickListener(this);
            mMoreButton = mNavigationBar.getMoreButton();
            mMoreButton.setOnClickListener(this);
        }
    }

    protected void setSubContentView(int resId) {
        mSubContentViewResId = resId;
        // Before the layout exists only the id is stored; a later call replaces the previous
        // content view rather than adding a second one.
        if (mSetupWizardGlifLayout != null && mSubContentViewResId != 0) {
            ViewGroup subContainer = (ViewGroup) mSetupWizardGlifLayout
                    .findViewById(R.id.suw_layout_content);
            if (mSubContentView != null) {
                subContainer.removeView(mSubContentView);
            }
            // Inflated without a parent, so any layout params it carries are forced to fill the
            // content container in both directions.
            mSubContentView = LayoutInflater.from(this).inflate(mSubContentViewResId, null);
            ViewGroup.LayoutParams params = mSubContentView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            mSubContentView.setLayoutParams(params);
            subContainer.addView(mSubContentView);

            mLogger.debug("setSubContentView done");
            // A ScrollView content takes focus itself only when none of its children want it.
            if (mSubContentView instanceof ScrollView) {
                ((ScrollView) mSubContentView)
                        .setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }
    }

    protected void setTitleText(int resId) {
        if (mSetupWizardGlifLayout != null) {
            mSetupWizardGlifLayout.setHeaderText(resId);
        }
    }

    protected void setBackBtnText(int resId) {
        if (mBackButton != null) {
            mBackButton.setText(resId);
            mBackButton.setContentDescription(null);
        }
    }

    protected void setNextBtnText(int resId) {
        if (mNextButton != null) {
            mNextButton.setText(resId);
        }
    }

    protected void hideBackBtn(boolean hide) {
        if (mBackButton != null) {
            mBackButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    protected void hideNextBtn(boolean hide) {
        if (mNextButton != null) {
            mNextButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    public void setNextBtnEnabled(boolean bool) {
        if (mNextButton != null) {
            mNextButton.setEnabled(bool);
        }
    }

    protected void removeBackButtonArrow() {
        if (mBackButton != null) {
            if (mBackButtonDrawable == null) {
                // Index 0 is the left compound drawable, where the back arrow sits; it is cached
                // only the first time so repeated calls keep the original.
                mBackButtonDrawable = mBackButton.getCompoundDrawables()[0];
            }
            mBackButton.setCompoundDrawables(null, null, null, null);
        }
    }

    protected void removeNextButtonArrow() {
        if (mNextButton != null) {
            if (mNextButtonDrawable == null) {
                // Index 2 is the right compound drawable, where the next arrow sits.
                mNextButtonDrawable = mNextButton.getCompoundDrawables()[2];
            }
            mNextButton.setCompoundDrawables(null, null, null, null);
        }
    }

    protected void setBackBtnOnClickListener(View.OnClickListener listener) {
        // A null listener is ignored, so the activity's own handler stays in place.
        if (mBackButton != null && listener != null) {
            mBackButton.setOnClickListener(listener);
        }
    }

    protected void setNextBtnOnClickListener(View.OnClickListener listener) {
        if (mNextButton != null && listener != null) {
            mNextButton.setOnClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id so subclasses can override onClick(int) and call super for the
        // default back and next behaviour; the more button and any other id do nothing here.
        onClick(v.getId());
    }

    protected void onClick(int id) {
        if (id == R.id.suw_navbar_back) {
            if (!isAnimating()) {
                setResult(RESULT_BACK);
                finish();
            }
        } else if (id == R.id.suw_navbar_next) {
            if (!isAnimating()) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only while the initial lock still holds is the unlock scheduled, for the platform's
        // medium animation time plus 150 ms; any pending unlock is removed first so just one is
        // queued.
        if (isAnimating()) {
            mHandler.removeMessages(MESSAGE_ANIMATION_UNLOCK);
            mHandler.sendEmptyMessageDelayed(MESSAGE_ANIMATION_UNLOCK, getResources()
                    .getInteger(android.R.integer.config_mediumAnimTime)
                    + DELAY_UNLOCK_TIME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing drops the lock at once, so later resumes skip the delayed unlock.
        mIsAnimating = false;
    }

    protected boolean isAnimating() {
        return mIsAnimating;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // onDelayUIUpdate runs only on the first focus after onCreate, while
            // onResumeDelayUIUpdate runs on every gain of focus.
            if (mCreateInit) {
                onDelayUIUpdate();
                mCreateInit = false;
            }
            onResumeDelayUIUpdate();
        }
    }

    public void onDelayUIUpdate() {
    }

    public void onResumeDelayUIUpdate() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // block briefly before the activity goes away
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void onBackPressed() {
        // While locked a back press is swallowed entirely; otherwise RESULT_BACK is set before the
        // default back handling finishes the activity.
        if (!isAnimating()) {
            setResult(RESULT_BACK);
            super.onBackPressed();
        }
    }

    protected void hideFooter(boolean hide) {
        if (mNavigationBar != null) {
            mNavigationBar.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    protected void hideTitle(boolean hide) {
        if (mSetupWizardGlifLayout != null) {
            // The title view is looked up by id on each call and skipped if the template has none.
            View titleView = mSetupWizardGlifLayout.findViewById(R.id.suw_layout_title);
            if (titleView != null) {
                titleView.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        }
    }
}
