/*
 * Provides a lazily created, process-wide configuration model. On first use it loads the identity
 * configuration from the ConfigManager's "configJson" value and fills missing fields with
 * defaults. Any failure while loading falls back to a fully default configuration. The loaded
 * value is cached in mConfig, and reset() drops the singleton so the next get() builds a new one.
 */
package com.htc.cs.identity.dm2;

import android.content.Context;

import com.htc.cs.dm.config.ConfigManager;
import com.htc.lib1.cs.JsonUtils;

import java.util.concurrent.TimeUnit;

class IdentityConfigModelDM2Impl extends AbstractIdentityConfigModelImpl {
	private static IdentityConfigModelDM2Impl sInstance;

	/**
	 * The application context is kept rather than the caller's context, so the singleton does not
	 * hold on to an activity.
	 */
	public synchronized static IdentityConfigModelDM2Impl get(Context context) {
		if (context==null)
			throw new IllegalArgumentException("'context' is null.");
		if (sInstance==null)
			sInstance = new IdentityConfigModelDM2Impl(context.getApplicationContext());
		return sInstance;
	}
	
	public synchronized static void reset() {
		sInstance = null;
	}
	
	private IdentityConfigModelDM2Impl(Context context) {
		super(context);
	}

	@Override
	public IdentityConfig getConfig(long timeout, TimeUnit unit) {
		// Once set, the cached config is returned without waiting again. A fallback to defaults is
		// cached as well, so no retry happens on this instance.
		if (mConfig.get()==null) {
			try {
			    final ConfigManager configMgr = ConfigManager.get(mContext);
				// This blocks for up to the given timeout while waiting for the config manager's
				// result.
				final String configJson = configMgr.getConfig().getResult(timeout, unit).getString("configJson");
				IdentityConfig c = (IdentityConfig) JsonUtils.fromJson(configJson, IdentityConfig.class);
				mConfig.set(IdentityConfig.createWithDefaultFrom(mContext, c));
			} catch (Exception e) {
				mConfig.set(IdentityConfig.createDefault(mContext));
			}
		}
		return mConfig.get();
	}

}
