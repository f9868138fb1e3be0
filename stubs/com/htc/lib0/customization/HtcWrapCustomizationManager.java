// Stand-in for the device maker's customization manager (platform library, not shipped with the app):
// hands out readers over the device's customization values.
package com.htc.lib0.customization;

/**
 * Hands out {@link HtcWrapCustomizationReader}s, one per customization name.
 */
public class HtcWrapCustomizationManager {

    /**
     * Returns a reader over the customization values of {@code name}.
     *
     * @param name the customization (usually an app name) to read
     * @param type the kind of customization; this stand-in keeps one kind only
     * @param useSystemCustomization ignored: every value comes from the device's system properties
     * @return a new reader
     */
    public HtcWrapCustomizationReader getCustomizationReader(String name, int type,
            boolean useSystemCustomization) {
        return new HtcWrapCustomizationReader(name);
    }
}
