/*
 * Ties an Activity's lifecycle to the HTC font-scale and theme libraries. The host calls
 * onActivityCreate, onActivityResume, onActivityConfigurationChanged and onActivityDestroy from
 * the matching Activity callbacks. Create applies the font scale, loads or refreshes the theme and
 * registers one observer for theme sources 0 and 1. That observer sets a shared flag, which the
 * next resume reads together with a font-scale check to decide whether to recreate the activity.
 * Destroy unregisters the observer.
 */
package com.htc.cs.identity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.theme.ThemeFileUtil;
import com.htc.lib2.configuration.HtcWrapConfiguration;

@TargetApi(16)
public class HtcConfigurationHelper {
    private HtcLogger mLogger = new CommLoggerFactory(this).create();
    private Activity mActivity;
    private boolean mTranslucent;
    /**
     * Set by the observer and read, then cleared, in onActivityResume.
     */
    private boolean mIsThemeChanged = false;
    /**
     * Font scale recorded during create, compared at resume to detect a change.
     */
    private float mHtcFontScale;

    HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {
        @Override
        public void onThemeChange(int which) {
            // theme sources 0 and 1 are the ones this helper registers for
            if(which == 0
                    || which == 1) {
                mIsThemeChanged = true;
                onThemeChanged();
            }
        }
    };

    public HtcConfigurationHelper(Activity activity, boolean translucent) {
        if(activity == null) {
            throw new IllegalArgumentException("'activity' is null.");
        }
        // The TargetApi(16) annotation only silences lint; this check still rejects anything below
        // API 17 at runtime.
        if(Build.VERSION.SDK_INT < 17) {
            throw new IllegalStateException("'" + HtcConfigurationHelper.class.getSimpleName() + "' requires API level 17");
        }

        mActivity = activity;
        mTranslucent = translucent;
    }

    public void onActivityCreate(Bundle savedInstanceState) {
        // set htc font scale
        try{
            HtcWrapConfiguration.applyHtcFontscale(mActivity);
        } catch (Exception e){
            mLogger.debug(e);
        }

        // Read after applyHtcFontscale so the stored value is the one that call left in the
        // configuration.
        mHtcFontScale = mActivity.getResources().getConfiguration().fontScale;
        mLogger.debug("fontScale=", mHtcFontScale);

        // set htc theme
        boolean themeChanged = ThemeFileUtil.isAppliedThemeChanged(mActivity, 0)
                || ThemeFileUtil.isAppliedThemeChanged(mActivity, 1);

        // If either source changed since the last saved info, the theme files are fetched again
        // asynchronously; otherwise the current path is applied at once.
        if(themeChanged) {
            onThemeChanged();
        }
        else {
            String appliedThemePath = ThemeFileUtil.getAppsThemePath(mActivity);
            onApplyTheme(appliedThemePath);
        }
        HtcCommonUtil.registerThemeChangeObserver(mActivity, 0, mThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(mActivity, 1, mThemeChangeObserver);

        // Applied after the theme setup with force set to true, so the translucent style's values
        // override those already in the theme.
        if(mTranslucent) {
            mActivity.getTheme().applyStyle(R.style.AppTranslucentThemeStyle, true);
        }
    }

    public void onActivityResume() {
        try {
            boolean fontScaleChanged = HtcWrapConfiguration.checkHtcFontscaleChanged(
                    mActivity, mHtcFontScale);

            boolean needsRecreate = fontScaleChanged || mIsThemeChanged;
            if (needsRecreate) {
                mLogger.debug("Re-create activity for theme / font changes.");
                // the flag is cleared below before the runnable runs
                final boolean themeChanged = mIsThemeChanged;
                // Recreation is deferred to the next animation frame rather than run inside
                // onResume.
                mActivity.getWindow().getDecorView().postOnAnimation(new Runnable() {
                    @Override
                    public void run() {
                        if (themeChanged) {
                            HtcCommonUtil.notifyChange(mActivity, 4);
                        }
                        mActivity.recreate();
                    }
                });
                if (mIsThemeChanged) {
                    mIsThemeChanged = false;
                }
            }
        } catch (Exception e){
            mLogger.debug(e);
        }
    }

    public void onActivityConfigurationChanged(Configuration newConfig) {
        try {
            HtcWrapConfiguration.applyHtcFontscale(mActivity);
            HtcCommonUtil.updateCommonResConfiguration(mActivity);
        } catch (Exception e) {
            mLogger.debug(e);
        }
    }

    public void onActivityDestroy() {
        // Pairs with the two registrations in onActivityCreate; without it the observer, which
        // holds this helper and its activity, stays registered.
        HtcCommonUtil.unregisterThemeChangeObserver(0, mThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mThemeChangeObserver);
    }

    private void onThemeChanged() {
        ThemeFileUtil.getThemeFilesAsync(mActivity, new ThemeFileUtil.FileCallback() {
            @Override
            public void onCompleted(Context context, ThemeFileUtil.ThemeFileTaskInfo result) {
                String themePath = result.getAppLocalThemePath();
                onApplyTheme(themePath);
            }
        }, ThemeFileUtil.ThemeFile.CBaseline);
    }

    /**
     * Saves applied-theme info for sources 0 and 1, then initialises the theme for source 0;
     * reached both directly from create and from the async callback in onThemeChanged.
     */
    private void onApplyTheme(String themePath) {

        ThemeFileUtil.saveAppliedThemeInfo(mActivity, 0);
        ThemeFileUtil.saveAppliedThemeInfo(mActivity, 1);
        HtcCommonUtil.initTheme(mActivity, 0);
    }
}
