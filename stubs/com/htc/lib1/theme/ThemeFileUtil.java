// Stand-in for the device maker's theme-file library (platform library, not shipped with the app):
// tracks which device theme an app has applied and hands out the app's local theme folder.
package com.htc.lib1.theme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

/**
 * The device's current theme of category {@code c} is the system setting {@code "theme_id_c"}
 * (empty when unset). An app records the theme it applied with {@link #saveAppliedThemeInfo} and
 * asks {@link #isAppliedThemeChanged} whether the device theme has moved on since. Theme files
 * live in the app's folder {@code files/themes}.
 */
public class ThemeFileUtil {

    private static final String PREFS = "applied_theme_info";

    /** Theme file kinds an app can ask for. */
    public enum ThemeFile {
        /** The common baseline theme file. */
        CBaseline
    }

    /** Told when the theme files an app asked for are ready. */
    public interface FileCallback {
        /**
         * Runs on the main thread.
         *
         * @param context the context that asked
         * @param result where the files are
         */
        void onCompleted(Context context, ThemeFileTaskInfo result);
    }

    /** Result of a theme-file request. */
    public static class ThemeFileTaskInfo {
        private final String mAppLocalThemePath;

        ThemeFileTaskInfo(String appLocalThemePath) {
            mAppLocalThemePath = appLocalThemePath;
        }

        /**
         * @return the app's local folder holding the theme files
         */
        public String getAppLocalThemePath() {
            return mAppLocalThemePath;
        }
    }

    private ThemeFileUtil() {
    }

    private static String getDeviceThemeId(Context context, int category) {
        String id = Settings.System.getString(context.getContentResolver(), "theme_id_" + category);
        return (id == null) ? "" : id;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return whether the device theme of the category differs from the one the app last saved
     */
    public static boolean isAppliedThemeChanged(Activity activity, int category) {
        String saved = getPrefs(activity).getString("theme_id_" + category, "");
        return !saved.equals(getDeviceThemeId(activity, category));
    }

    /**
     * Records the device's current theme of the category as the one the app applied.
     */
    public static void saveAppliedThemeInfo(Activity activity, int category) {
        getPrefs(activity).edit()
                .putString("theme_id_" + category, getDeviceThemeId(activity, category))
                .apply();
    }

    /**
     * @return the app's local theme folder
     */
    public static String getAppsThemePath(Activity activity) {
        return new File(activity.getFilesDir(), "themes").getAbsolutePath();
    }

    /**
     * Makes the app's local theme folder ready and reports it on the main thread.
     *
     * @param activity the asking activity
     * @param callback told when the folder is ready
     * @param files the theme files wanted
     */
    public static void getThemeFilesAsync(final Activity activity, final FileCallback callback,
            ThemeFile... files) {
        final String path = getAppsThemePath(activity);
        new File(path).mkdirs();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(activity, new ThemeFileTaskInfo(path));
            }
        });
    }
}
