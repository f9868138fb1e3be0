/*
 * Resolves each named setting by asking an ordered list of adapters in turn and keeping the first
 * non-null answer. A process-wide instance is built on the first get call. Release builds consult
 * only DefaultAdapter, while debug builds put SystemPropertiesAdapter in front of it, so set
 * device properties override the defaults. Each public getter pairs a cache key with an adapter
 * method name, and the private helpers call that method by reflection, store the result in a
 * Bundle and serve later calls from it. Values stay fixed until reset drops the instance and the
 * next get builds a fresh one with an empty cache.
 */
package com.htc.cs.identity.property;

import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IdentityProperties {

	//##########################################
	//  Property Names:
	//##########################################

	private final static String PREF_KEY_PROVISIONING_ON = "debug.myhtc.prov.on";
	/**
	 * These names serve in this class only as Bundle cache keys; the adapters read their own
	 * values. Two getters sharing one key would share one cached value.
	 */
	private final static String PREF_KEY_FALLBACK_URI = "debug.myhtc.uri.fallback";
	private final static String PREF_KEY_FALLBACK_VASURI = "debug.myhtc.vasuri.fallback";
	private final static String PREF_KEY_FALLBACK_CAPTCHAURI = "debug.myhtc.captchauri.fallback";
	private final static String PREF_KEY_FALLBACK_COUNTRY_CODE = "debug.myhtc.def.country";

	private final static String PREF_KEY_STRICT_MODE_ON = "debug.myhtc.strictmode.on";

	private final static String PREF_KEY_FACEBOOK_ON = "debug.myhtc.facebook.on";
	private final static String PREF_KEY_GOOGLE_ON = "debug.myhtc.google.on";
    private final static String PREF_KEY_SINA_ON = "debug.myhtc.sina.on";
    private final static String PREF_KEY_QQ_ON = "debug.myhtc.qq.on";
	private final static String PREF_KEY_FIRST_LOGIN = "debug.myhtc.firstlogin";

    private final static String PREF_KEY_FORCE_UPDATE = "debug.myhtc.forceUpdate";
    private final static String PREF_KEY_HAS_UPDATE = "debug.myhtc.hasUpdate";


	private final static String PREF_KEY_HTTP_AUTH_HOST = "debug.myhtc.httpauth.host";
	private final static String PREF_KEY_HTTP_AUTH_REALM = "debug.myhtc.httpauth.realm";
	private final static String PREF_KEY_HTTP_AUTH_NAME = "debug.myhtc.httpauth.name";
	private final static String PREF_KEY_HTTP_AUTH_PWD = "debug.myhtc.httpauth.pwd";
        
    private final static String PREF_KEY_FALLBACK_CN_URI = "debug.myhtc.cnuri.fallback";

	private HtcLogger mLogger;
	/**
	 * Order is precedence: the first adapter that returns non-null for a method wins.
	 */
	private List<PropertiesAdapter> mAdapters;
	/**
	 * Holds each resolved value under its key. It is read and written only inside the synchronized
	 * helpers, so concurrent getters see a consistent entry.
	 */
	private Bundle mCache;

	private static IdentityProperties sInstance;

	/**
	 * Throws IllegalArgumentException for a null array or any null element. An empty array is
	 * accepted, but then every getter throws IllegalStateException because no adapter supplies a
	 * value.
	 */
	private IdentityProperties(PropertiesAdapter[] proxyies) {
		super();
		mLogger = new IdentityLoggerFactory(this).create();
		mAdapters = new ArrayList<PropertiesAdapter>();
		mCache = new Bundle();
		if (proxyies == null) {
			throw new IllegalArgumentException("'proxyies' is null.");
		}
		for (PropertiesAdapter proxy : proxyies) {
			if (proxy == null) {
				throw new IllegalArgumentException("One or more proxyies are null.");
			}
			mAdapters.add(proxy);
		}
	}

	/**
	 * Synchronized on the class, so concurrent first calls build only one instance. Later calls
	 * return the existing instance and ignore the context they pass.
	 */
	public synchronized static IdentityProperties get(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("'context' is null");
		}

		if (sInstance == null) {
			// DefaultAdapter gets the application context, while SystemPropertiesAdapter below
			// receives the caller's context as passed.
			DefaultAdapter resSettings = new DefaultAdapter(context.getApplicationContext());

			if (!HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				sInstance =
						new IdentityProperties(new PropertiesAdapter[] {
								resSettings
						});
			} else {
				// System properties take precedence over the defaults in debug builds.
				SystemPropertiesAdapter sysSettings = new SystemPropertiesAdapter(context);
				sInstance =
						new IdentityProperties(new PropertiesAdapter[] {
								sysSettings,
								resSettings
						});
			}

			// Strict mode is applied once, when the instance is created. Changing the property
			// takes effect only after reset and a new get. The thread policy covers only the
			// thread making this call, and both policies log violations.
			if (sInstance.enableStrictMode()) {
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll()
						.penaltyLog().build());
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll()
						.penaltyLog().build());
			}
		}
		return sInstance;
	}

	/**
	 * Clears only the static reference, so holders of the old instance keep its cached values. The
	 * next get builds a new instance whose empty cache makes every adapter be consulted again.
	 */
	public synchronized static void reset() {
		sInstance = null;
	}

	// ================== Getters ==================

	public boolean enableProvisioning() {
		String key = PREF_KEY_PROVISIONING_ON;
		return getBooleanProperty(key, "enableProvisioning");
	}

	public String getFallbackBaseUri() {
		String key = PREF_KEY_FALLBACK_URI;
		return getStringProperty(key, "getFallbackBaseUri");
	}

	public boolean enableStrictMode() {
		String key = PREF_KEY_STRICT_MODE_ON;
		return getBooleanProperty(key, "enableStrictMode");
	}

	public boolean enableFacebookLogin() {
		String key = PREF_KEY_FACEBOOK_ON;
		return getBooleanProperty(key, "enableFacebookLogin");
	}

	public boolean enableGoogleLogin() {
		String key = PREF_KEY_GOOGLE_ON;
		return getBooleanProperty(key, "enableGoogleLogin");
	}
	
    public boolean enableSinaLogin() {
        String key = PREF_KEY_SINA_ON;
        return getBooleanProperty(key, "enableSinaLogin");
    }
    
    public boolean enableQQLogin() {
        String key = PREF_KEY_QQ_ON;
        return getBooleanProperty(key, "enableQQLogin");
    }

	public boolean pretendFirstLogin() {
		String key = PREF_KEY_FIRST_LOGIN;
		return getBooleanProperty(key, "pretendFirstLogin");
	}

	public String getHttpAuthHost() {
		String key = PREF_KEY_HTTP_AUTH_HOST;
		return getStringProperty(key, "getHttpAuthHost");
	}

	public String getHttpAuthRealm() {
		String key = PREF_KEY_HTTP_AUTH_REALM;
		return getStringProperty(key, "getHttpAuthRealm");
	}

	public String getHttpAuthUsername() {
		String key = PREF_KEY_HTTP_AUTH_NAME;
		return getStringProperty(key, "getHttpAuthUsername");
	}

	public String getHttpAuthPassword() {
		String key = PREF_KEY_HTTP_AUTH_PWD;
		return getStringProperty(key, "getHttpAuthPassword");
	}

	public String getFallbackVasBaseUri() {
		String key = PREF_KEY_FALLBACK_VASURI;
		return getStringProperty(key, "getFallbackVasBaseUri");
	}

	public String getFallbackCaptchaBaseUri() {
		String key = PREF_KEY_FALLBACK_CAPTCHAURI;
		return getStringProperty(key, "getFallbackCaptchaBaseUri");
	}

	public String getFallbackProfileBaseUri() {
		String key = "debug.myhtc.profileuri.fallback";
		return getStringProperty(key, "getFallbackProfileBaseUri");
	}

	public String getFallbackCountryCode() {
		String key = PREF_KEY_FALLBACK_COUNTRY_CODE;
		// The cache keeps the original case, and the value is uppercased on every call with
		// Locale.ENGLISH so the result does not vary with the device locale. For example, in a
		// debug build a property of "gb" yields "GB". With the property unset,
		// SystemPropertiesAdapter returns null and DefaultAdapter's "US" is used.
		return getStringProperty(key, "getFallbackCountryCode").toUpperCase(Locale.ENGLISH);
	}

    public boolean pretendForcePackageUpdate() {
        String key = PREF_KEY_FORCE_UPDATE;
        return getBooleanProperty(key, "pretendForcePackageUpdate");
    }
    
    public boolean pretendHasPackageUpdate() {
        String key = PREF_KEY_HAS_UPDATE;
        return getBooleanProperty(key, "pretendHasPackageUpdate");
    }
    
    public String getFallbackCnBaseUri() {
        String key = PREF_KEY_FALLBACK_CN_URI;
        return getStringProperty(key, "getFallbackCnBaseUri");
    }

	// ================== Internal ==================

	private synchronized boolean getBooleanProperty(String key, String method) {
		// On a cache miss, each adapter in order is asked through its public no-argument method
		// named by method. Every adapter the loop reaches must declare that method, or the
		// resulting NoSuchMethodException surfaces as IllegalStateException. A non-Boolean return
		// fails the same way through a ClassCastException.
		if (!mCache.containsKey(key)) { // Check from individual adapters
			try {
				for (PropertiesAdapter facility : mAdapters) {
					Boolean value =
							(Boolean) facility.getClass().getMethod(method, (Class[]) null)
									.invoke(facility, (Object[]) null);
					// A null means the adapter gives no value, so the loop moves on. The first
					// non-null value is cached and stops the search.
					if (value != null) {
						mCache.putBoolean(key, value);
						mLogger.debugS(key, ": ", value);
						break;
					}
				}
			} catch (Exception e) {
				// Any reflection failure, including an exception thrown inside an adapter getter,
				// is rethrown unchecked with the original as its cause.
				throw new IllegalStateException(e.getMessage(), e);
			}
			// Reached when every adapter returned null. Nothing is cached, so the next call
			// repeats the whole search.
			if (!mCache.containsKey(key)) {
				throw new IllegalStateException("None of the proxies provides valid value.");
			}
		}
		// Reached only with the key present, so Bundle.getBoolean's default for a missing key
		// never applies.
		return mCache.getBoolean(key);
	}

	private synchronized String getStringProperty(String key, String method) {
		String value;
		// Same search as getBooleanProperty but for String results. Only non-null values are
		// stored, so the returned string is never null.
		if (!mCache.containsKey(key)) { // Check from individual adapters
			try {
				for (PropertiesAdapter facility : mAdapters) {
					value =
							(String) facility.getClass().getMethod(method, (Class[]) null)
									.invoke(facility, (Object[]) null);
					if (value != null) {
						mCache.putString(key, value);
						mLogger.debugS(key, ": ", value);
						break;
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			if (!mCache.containsKey(key)) {
				throw new IllegalStateException("None of the proxies provides valid value.");
			}
		}
		value = mCache.getString(key);
		return value;
	}
}
