/*
 * Holds the process-wide lib DM ConfigManager. initLibDM creates it once, only when
 * IdentityConfigModel reports lib DM enabled. getConfigManager hands it out and throws
 * LibDMNotInitializedException until that creation has succeeded.
 */
package com.htc.cs.identity.dm2;

import android.app.Application;

import com.htc.lib1.dm.exception.DMCacheException;
import com.htc.lib1.dm.exception.DMException;
import com.htc.lib1.dm.exception.DMWrongVersionKeyException;
import com.htc.lib1.dm.solo.ConfigManager;

public class LibDMUtils {

	private static final String SECRET_KEY = "YOUR_LIB_DM_APP_KEY"; // App key.

	private static ConfigManager sConfigManager = null;

	public static void initLibDM(Application app) {

		if (!IdentityConfigModel.enabledLibDM(app)) return;

		if (sConfigManager == null) {
			// Any DM exception leaves sConfigManager null, so a later initLibDM call tries again.
			try {
				sConfigManager = ConfigManager.getInstance(app, SECRET_KEY);
			} catch (DMWrongVersionKeyException e) {
				// ignore.
			} catch (DMCacheException e) {
				// ignore.
			} catch (DMException e) {
				// ignore.
			}
		}
	}

	public static ConfigManager getConfigManager() throws LibDMNotInitializedException {

		if (sConfigManager == null) throw new LibDMNotInitializedException();

		return sConfigManager;
	}

	public static class LibDMNotInitializedException extends Exception {

		private static final long serialVersionUID = 1L;

	}
}
