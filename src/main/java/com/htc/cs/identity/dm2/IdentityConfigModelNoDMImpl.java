package com.htc.cs.identity.dm2;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Config model used without lib DM: it always serves the default config, so timeout and unit are
 * never used.
 */
class IdentityConfigModelNoDMImpl extends AbstractIdentityConfigModelImpl {

	private static IdentityConfigModelNoDMImpl sInstance = null;

	/**
	 * Built once from the application context; a null context throws.
	 */
	public synchronized static IdentityConfigModelNoDMImpl get(Context context) {

		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}

		if (sInstance == null) {
			sInstance = new IdentityConfigModelNoDMImpl(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized static void reset() {
		sInstance = null;
	}

	private IdentityConfigModelNoDMImpl(Context context) {
		super(context);
	}

	/**
	 * Get cached config. If nothing is cached yet, use the default config.
	 * 
	 * @param timeout
	 * @param unit
	 * @return An {@link IdentityConfig} object.
	 */
	@Override
	public IdentityConfig getConfig(long timeout, TimeUnit unit) {

		if (mConfig.get() == null) {
			mConfig.set(IdentityConfig.createDefault(mContext));
		}

		return mConfig.get();
	}

}
