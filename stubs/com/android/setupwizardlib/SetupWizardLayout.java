// Stand-in for the AOSP setup-wizard library's SetupWizardLayout (library not served by the
// package registries used here): the older setup-wizard page template.
package com.android.setupwizardlib;

import android.content.Context;

/**
 * Setup-wizard page: title, icon, content area and navigation bar.
 */
public class SetupWizardLayout extends TemplateLayout {

    public SetupWizardLayout(Context context) {
        this(context, 0);
    }

    /**
     * @param template the template layout, or 0 for the default template
     */
    public SetupWizardLayout(Context context, int template) {
        super(context, template);
    }
}
