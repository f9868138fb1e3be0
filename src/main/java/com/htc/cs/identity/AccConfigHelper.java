package com.htc.cs.identity;

import com.htc.cs.identity.customization.ACCFlagReader;

/**
 * Device build settings that the customization flags decide, read once per process.
 */
public class AccConfigHelper {

    /**
     * Customization type holding the app's flags, as used by the other flag reads.
     */
    private static final String CUSTOMIZATION_TYPE = "HTC Identity";

    private static AccConfigHelper sInstance;

    private final boolean mChinaSku;

    private AccConfigHelper() {
        mChinaSku = ACCFlagReader.readBoolean(CUSTOMIZATION_TYPE, "china_sku", false);
    }

    /**
     * The flags are read on the first call; later calls return the same instance.
     */
    public static synchronized AccConfigHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AccConfigHelper();
        }
        return sInstance;
    }

    /**
     * True on the China build: China social sign-ins, no Google services or analytics, no region
     * list. False when the flag is not set.
     */
    public boolean isChinaSku() {
        return mChinaSku;
    }
}
