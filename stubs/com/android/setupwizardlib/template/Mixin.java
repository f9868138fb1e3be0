// Stand-in for the AOSP setup-wizard library's Mixin marker interface (library not served by the
// package registries used here).
package com.android.setupwizardlib.template;

/**
 * Marks a helper that adds one feature (such as the navigation bar) to a template layout.
 */
public interface Mixin {
}
