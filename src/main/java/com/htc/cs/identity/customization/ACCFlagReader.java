package com.htc.cs.identity.customization;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

/**
 * Reads custom flags through the HTC customization reader.
 */
public class ACCFlagReader {

	private static HtcWrapCustomizationManager mManager = new HtcWrapCustomizationManager();

	/**
	 * A new reader is requested on every call; nothing is cached per apkName. The manager is
	 * shared by all callers.
	 */
	private static HtcWrapCustomizationReader getReader(String apkName) {
		return mManager.getCustomizationReader(apkName, 1, false);
	}

	/**
	 * Read a boolean flag value.
	 * 
	 * @param apkName
	 *            the customization type to read from
	 * @param flagName
	 *            the target flag name
	 * @param defaultValue
	 *            the value returned if the flag is not set
	 * @return boolean value
	 */
	public static boolean readBoolean(String apkName, String flagName, boolean defaultValue) {
		HtcWrapCustomizationReader reader = getReader(apkName);
		return reader.readBoolean(flagName, defaultValue);
	}

}
