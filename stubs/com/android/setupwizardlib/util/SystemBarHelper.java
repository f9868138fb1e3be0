// Stand-in for the AOSP setup-wizard library's SystemBarHelper (library not served by the package
// registries used here): hides the system bars and clears system-UI flags.
package com.android.setupwizardlib.util;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * System-bar helpers for setup-wizard screens.
 */
public class SystemBarHelper {

    /** Flags that hide the navigation and status bars, keeping them hidden after a swipe. */
    private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private SystemBarHelper() {
    }

    /**
     * Hides the window's navigation bar, on the window's attributes and on its decor view.
     */
    public static void hideSystemBars(Window window) {
        addVisibilityFlag(window, HIDE_FLAGS);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | HIDE_FLAGS);
    }

    /**
     * Hides the dialog window's navigation bar.
     */
    public static void hideSystemBars(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            hideSystemBars(window);
        }
    }

    private static void addVisibilityFlag(Window window, int flag) {
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.systemUiVisibility |= flag;
        window.setAttributes(attrs);
    }

    /**
     * Clears system-UI visibility flags from the window's attributes.
     */
    public static void removeVisibilityFlag(Window window, int flag) {
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.systemUiVisibility &= ~flag;
        window.setAttributes(attrs);
    }

    /**
     * Clears system-UI visibility flags from a view.
     */
    public static void removeVisibilityFlag(View view, int flag) {
        view.setSystemUiVisibility(view.getSystemUiVisibility() & ~flag);
    }
}
