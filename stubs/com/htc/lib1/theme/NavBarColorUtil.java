// Stand-in for the device maker's navigation-bar colour helper (platform library, not shipped with
// the app).
package com.htc.lib1.theme;

import android.content.res.TypedArray;
import android.view.Window;

/**
 * Gives the navigation bar the background colour of the window's theme.
 */
public class NavBarColorUtil {

    private NavBarColorUtil() {
    }

    /**
     * Sets the window's navigation bar colour to its theme's background colour (black when the
     * theme has none).
     *
     * @param window the window whose navigation bar is coloured
     */
    public static void setNavBarBkg(Window window) {
        TypedArray a = window.getContext().obtainStyledAttributes(
                new int[] {android.R.attr.colorBackground});
        try {
            window.setNavigationBarColor(a.getColor(0, 0xFF000000));
        } finally {
            a.recycle();
        }
    }
}
