/*
 * Supplies identity configuration from lib DM's ConfigManager through one shared instance built on
 * the application context, and reset drops that instance so the next get builds a new one.
 * getConfig only loads while the cache is empty. It runs GetConfigCallable on the workflow thread
 * pool, waits up to the caller's timeout, and caches the result filled out with defaults. Any
 * failure, including a timeout or lib DM not being initialized, caches the default config instead.
 */
package com.htc.cs.identity.dm2;

import android.content.Context;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.property.IdentityProperties;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.dm.solo.ConfigManager;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

class IdentityConfigModelLibDMImpl extends AbstractIdentityConfigModelImpl {

	private static IdentityConfigModelLibDMImpl sInstance = null;

	protected HtcLogger mLogger = new IdentityLoggerFactory(this).create();

	/**
	 * Reads four base URIs and two version numbers from the ConfigManager. The IdentityProperties
	 * fallback URIs and 0 are passed as the defaults for those values.
	 */
	class GetConfigCallable implements Callable<IdentityConfig> {

		@Override
		public IdentityConfig call() throws Exception {

			// Throws LibDMNotInitializedException until LibDMUtils.initLibDM has created the
			// manager. getConfig receives it wrapped in an ExecutionException and falls back to
			// the default config.
			ConfigManager configMgr = LibDMUtils.getConfigManager();

			IdentityConfig cfg = new IdentityConfig();
			cfg.baseUri = configMgr.getStringValue("baseUri",
					IdentityProperties.get(mContext).getFallbackBaseUri());
			cfg.captchaBaseUri = configMgr.getStringValue("captchaBaseUri",
					IdentityProperties.get(mContext).getFallbackCaptchaBaseUri());
			cfg.profileBaseUri = configMgr.getStringValue("profileBaseUri",
					IdentityProperties.get(mContext).getFallbackProfileBaseUri());
			cfg.vasBaseUri = configMgr.getStringValue("vasBaseUri",
					IdentityProperties.get(mContext).getFallbackVasBaseUri());
			cfg.latestVersion = configMgr.getIntegerValue("latestVersion", 0);
			cfg.minSupportedVersion = configMgr.getIntegerValue("minSupportedVersion", 0);

			mLogger.debugS("Config from lib DM: ", cfg);

			return cfg;
		}
	}

	public synchronized static IdentityConfigModelLibDMImpl get(Context context) {

		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}

		if (sInstance == null) {
			// Keeping the application context means the shared instance does not hold on to the
			// caller's activity.
			sInstance = new IdentityConfigModelLibDMImpl(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized static void reset() {
		sInstance = null;
	}

	private IdentityConfigModelLibDMImpl(Context context) {
		super(context);
	}

	/**
	 * Get cached config. If nothing is cached yet, load it from lib DM within
	 * the given timeout, falling back to the default config on failure.
	 * 
	 * @param timeout
	 * @param unit
	 * @return An {@link IdentityConfig} object.
	 */
	@Override
	public IdentityConfig getConfig(long timeout, TimeUnit unit) {

		mLogger.verbose(mConfig);

		if (mConfig.get() == null) {
			try {
				FutureTask<IdentityConfig> getConfigTask = new FutureTask<IdentityConfig>(new GetConfigCallable());
				AsyncWorkflowTask.THREAD_POOL_EXECUTOR.execute(getConfigTask);
				// Blocks the calling thread for at most the given timeout, and a TimeoutException
				// lands in the catch below.
				IdentityConfig updatedConfig = getConfigTask.get(timeout, unit);
				mConfig.set(IdentityConfig.createWithDefaultFrom(mContext, updatedConfig)); // config from lib DM may not have all fields.
			} catch (Exception e) {
				mLogger.error("Get config object failed.");
				mConfig.set(IdentityConfig.createDefault(mContext));
			}
		}

		return mConfig.get();
	}

}
