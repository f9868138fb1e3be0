package com.android.setupwizardlib.template;

import android.view.View;

import com.android.setupwizardlib.R;
import com.android.setupwizardlib.TemplateLayout;
import com.android.setupwizardlib.view.NavigationBar;

/**
 * A mixin to get and manipulate navigation bar.
 */
public class NavigationBarMixin implements Mixin {

    private TemplateLayout mTemplateLayout;

    /**
     * @param layout The layout this mixin belongs to.
     */
    public NavigationBarMixin(TemplateLayout layout) {
        mTemplateLayout = layout;
    }

    /**
     * @return The navigation bar managed by the mixin, or null if the managed view is not a navigation bar.
     */
    public NavigationBar getNavigationBar() {
        final View view = mTemplateLayout.findManagedViewById(R.id.suw_layout_navigation_bar);
        NavigationBar navigationBar = null;
        // The managed view may be missing or of another type; either case yields null instead of a
        // ClassCastException.
        if (view instanceof NavigationBar) {
            navigationBar = (NavigationBar) view;
        }
        return navigationBar;
    }
}
