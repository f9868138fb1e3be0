// Stand-in for the device maker's common UI utility (platform library, not shipped with the app):
// theme set-up, common theme colours and theme-change observers.
package com.htc.lib1.cc.util;

import android.app.Activity;
import android.content.res.TypedArray;
import android.content.Context;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Theme helpers. Common theme colours are read from the context's theme: colour index {@code i}
 * is the theme attribute {@code COMMON_COLOR_ATTRS[i]} (index 8 is the window background colour).
 */
public class HtcCommonUtil {

    /** Theme attribute of each common colour index. */
    private static final int[] COMMON_COLOR_ATTRS = {
            android.R.attr.colorPrimary,
            android.R.attr.colorPrimaryDark,
            android.R.attr.colorAccent,
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary,
            android.R.attr.colorControlNormal,
            android.R.attr.colorControlActivated,
            android.R.attr.colorButtonNormal,
            android.R.attr.colorBackground,
    };

    /** Observers per theme category. */
    private static final SparseArray<List<ThemeChangeObserver>> sObservers = new SparseArray<>();

    /**
     * Told when the theme of a category changes.
     */
    public interface ThemeChangeObserver {
        /**
         * @param type the category whose theme changed
         */
        void onThemeChange(int type);
    }

    private HtcCommonUtil() {
    }

    /**
     * Fills the context's theme with the device default theme, keeping the attributes the
     * context's own theme already sets.
     *
     * @param context the activity or themed context
     * @param category the theme category; this stand-in has one theme for all categories
     */
    public static void initTheme(ContextThemeWrapper context, int category) {
        context.getTheme().applyStyle(android.R.style.Theme_DeviceDefault, false);
    }

    /**
     * Reads a common theme colour.
     *
     * @param context the themed context
     * @param index the colour index
     * @return the colour
     * @throws IllegalStateException if the context's theme does not define the colour
     */
    public static int getCommonThemeColor(Context context, int index) {
        TypedArray a = context.obtainStyledAttributes(new int[] {COMMON_COLOR_ATTRS[index]});
        try {
            if (!a.hasValue(0)) {
                throw new IllegalStateException("Theme has no common color " + index);
            }
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Registers an observer for theme changes of one category.
     */
    public static synchronized void registerThemeChangeObserver(Activity activity, int type,
            ThemeChangeObserver observer) {
        List<ThemeChangeObserver> list = sObservers.get(type);
        if (list == null) {
            list = new ArrayList<>();
            sObservers.put(type, list);
        }
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /**
     * Removes an observer registered for a category.
     */
    public static synchronized void unregisterThemeChangeObserver(int type,
            ThemeChangeObserver observer) {
        List<ThemeChangeObserver> list = sObservers.get(type);
        if (list != null) {
            list.remove(observer);
        }
    }

    /**
     * Tells every observer of a category that its theme changed.
     */
    public static void notifyChange(Activity activity, int type) {
        List<ThemeChangeObserver> copy;
        synchronized (HtcCommonUtil.class) {
            List<ThemeChangeObserver> list = sObservers.get(type);
            copy = (list == null) ? new ArrayList<ThemeChangeObserver>() : new ArrayList<>(list);
        }
        for (ThemeChangeObserver observer : copy) {
            observer.onThemeChange(type);
        }
    }

    /**
     * Brings the common resources up to date with the activity's configuration. The common
     * colours are read from the activity's own theme on every call, so nothing is cached to
     * refresh.
     */
    public static void updateCommonResConfiguration(Activity activity) {
    }
}
