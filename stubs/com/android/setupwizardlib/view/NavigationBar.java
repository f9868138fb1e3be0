// Stand-in for the AOSP setup-wizard library's NavigationBar (library not served by the package
// registries used here): the setup-wizard page's bar with back, next and more buttons.
package com.android.setupwizardlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.setupwizardlib.R;

/**
 * Bar holding the buttons {@code suw_navbar_back}, {@code suw_navbar_next} and
 * {@code suw_navbar_more}. A bar without a more button gets a hidden one.
 */
public class NavigationBar extends LinearLayout {

    public NavigationBar(Context context) {
        super(context);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the back button
     */
    public Button getBackButton() {
        return (Button) findViewById(R.id.suw_navbar_back);
    }

    /**
     * @return the next button
     */
    public Button getNextButton() {
        return (Button) findViewById(R.id.suw_navbar_next);
    }

    /**
     * @return the more button
     */
    public Button getMoreButton() {
        Button more = (Button) findViewById(R.id.suw_navbar_more);
        if (more == null) {
            more = new Button(getContext());
            more.setId(R.id.suw_navbar_more);
            more.setVisibility(View.GONE);
            addView(more);
        }
        return more;
    }
}
