// Stand-in for the AOSP setup-wizard library's TemplateLayout (library not served by the package
// registries used here): a FrameLayout that inflates a setup-wizard template and puts added
// content into the template's content area.
package com.android.setupwizardlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.setupwizardlib.view.NavigationBar;

/**
 * Inflates a template holding a title ({@code suw_layout_title}), an icon, a content area
 * ({@code suw_layout_content}) and a navigation bar ({@code suw_layout_navigation_bar}). Views
 * added to this layout after the template go into the content area.
 */
public class TemplateLayout extends android.widget.FrameLayout {

    private ViewGroup mContainer;

    /**
     * @param context the context
     * @param template the template layout, or 0 for {@code suw_template_short}
     */
    public TemplateLayout(Context context, int template) {
        super(context);
        LayoutInflater.from(context).inflate(
                template != 0 ? template : R.layout.suw_template_short, this, true);
        installNavigationBar();
        mContainer = (ViewGroup) findViewById(R.id.suw_layout_content);
    }

    /**
     * Makes the template's navigation bar a {@link NavigationBar}: a plain bar is replaced by one
     * that takes over its buttons, id, place and look.
     */
    private void installNavigationBar() {
        View bar = findViewById(R.id.suw_layout_navigation_bar);
        if (!(bar instanceof ViewGroup) || bar instanceof NavigationBar) {
            return;
        }
        ViewGroup old = (ViewGroup) bar;
        NavigationBar navigationBar = new NavigationBar(getContext());
        navigationBar.setId(old.getId());
        if (old instanceof LinearLayout) {
            navigationBar.setOrientation(((LinearLayout) old).getOrientation());
            navigationBar.setGravity(((LinearLayout) old).getGravity());
        }
        navigationBar.setBackground(old.getBackground());
        navigationBar.setPadding(old.getPaddingLeft(), old.getPaddingTop(),
                old.getPaddingRight(), old.getPaddingBottom());
        navigationBar.setVisibility(old.getVisibility());
        while (old.getChildCount() > 0) {
            View child = old.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            old.removeViewAt(0);
            navigationBar.addView(child, params);
        }
        ViewGroup parent = (ViewGroup) old.getParent();
        int index = parent.indexOfChild(old);
        ViewGroup.LayoutParams params = old.getLayoutParams();
        parent.removeViewAt(index);
        parent.addView(navigationBar, index, params);
    }

    /**
     * @return the template's view with the given id, or null
     */
    public View findManagedViewById(int id) {
        return findViewById(id);
    }

    /**
     * Sets the template's title.
     */
    public void setHeaderText(int title) {
        TextView titleView = (TextView) findManagedViewById(R.id.suw_layout_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * @return the template's navigation bar, or null if the template has none
     */
    public NavigationBar getNavigationBar() {
        View view = findManagedViewById(R.id.suw_layout_navigation_bar);
        return (view instanceof NavigationBar) ? (NavigationBar) view : null;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mContainer == null) {
            super.addView(child, index, params);
        } else {
            mContainer.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        if (mContainer != null && view != null && view.getParent() == mContainer) {
            mContainer.removeView(view);
        } else {
            super.removeView(view);
        }
    }
}
