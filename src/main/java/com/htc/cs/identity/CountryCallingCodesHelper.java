/*
 * Lazily loads, caches and searches the country calling codes for the regions the identity service
 * offers. One process-wide instance, made by get, holds the application context. A load runs a
 * callable on a shared thread pool that fetches the regions and maps each one to a calling code,
 * and either the task's callback or blockingGetCallingCodes stores the list. Every read and write
 * of the cached list and the pending task goes through LOCK, and resetCallingCodes drops both so
 * the next blocking call loads again.
 */
package com.htc.cs.identity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.lib1.cs.CallbackFutureTask;
import com.htc.lib1.cs.account.GetRegionsFailedException;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CountryCallingCodesHelper {
    /**
     * Guards mCountryCallingCodes and mGetCallingCodesFuture; get synchronizes on the class rather
     * than on this lock.
     */
    private static final Object LOCK = new Object();
    private static CountryCallingCodesHelper sInstance;
    /**
     * Null until a load succeeds and again after a reset; hasInitialized and the find methods
     * treat null as not ready.
     */
    private List<CountryCallingCode> mCountryCallingCodes;
    private final HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    /**
     * The load in progress, or null once its callback has run or after a reset;
     * startGetCallingCodesTask reuses it so concurrent callers share one load.
     */
    private CallbackFutureTask<List<CountryCallingCode>> mGetCallingCodesFuture;
    private Context mContext;

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static synchronized CountryCallingCodesHelper get(Context context) {
        if(sInstance == null) {
            sInstance = new CountryCallingCodesHelper(context);
        }
        return sInstance;
    }

    private CountryCallingCodesHelper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        // Holds the application context rather than the caller's, which may be a short-lived
        // activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns whether this helper is initialized.
     */
    public boolean hasInitialized() {
        boolean result;
        synchronized (LOCK) {
            result = mCountryCallingCodes != null;
        }
        mLogger.verbose("initialized = ", result);
        return result;
    }

    public void resetCallingCodes() {
        mLogger.verbose();
        synchronized (LOCK) {
            if(mGetCallingCodesFuture != null) {
                // Cancels with interruption, and clearing the field makes this task's callback see
                // a mismatch and discard any result it produces.
                mGetCallingCodesFuture.cancel(true);
                mGetCallingCodesFuture = null;
            }
            mCountryCallingCodes = null;
        }
    }

    /**
     * Blocks current thread for no more than 30 seconds to get all calling codes.
     * @throws GetRegionsFailedException Fails to initialize in 30 seconds.
     */
    public List<CountryCallingCode> blockingGetCallingCodes() throws GetRegionsFailedException {
        // Null means the list is already cached, so the wait is skipped and the cached list is
        // returned below.
        CallbackFutureTask<List<CountryCallingCode>> future = startGetCallingCodesTask();
        if(future != null) {
            try {
                // Waits at most 30 seconds; storing the result here as well as in the callback
                // lets the caller see the list even before the callback has run.
                List<CountryCallingCode> result = future.get(30, TimeUnit.SECONDS);
                synchronized (LOCK) {
                    mCountryCallingCodes = result;
                }
            } catch (TimeoutException e) {
                throw new GetRegionsFailedException(e.getMessage(), e);
            } catch (InterruptedException e) {
                throw new GetRegionsFailedException(e.getMessage(), e);
            } catch (CancellationException e) {
                throw new GetRegionsFailedException(e.getMessage(), e);
            } catch (ExecutionException e) {
                // Unwraps the exception thrown by the callable, such as a
                // GetRegionsFailedException from the region fetch, so callers see the real cause.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw new GetRegionsFailedException(cause.getMessage(), cause);
                } else {
                    throw new GetRegionsFailedException(e.getMessage(), e);
                }
            }
        }

        // Returns an unmodifiable view, or null if a reset cleared the list after it was stored.
        return getCallingCodes();
    }

    /**
     * Gets all calling codes. Returns null if not initialized.
     * <p ><b>Do not modify the result returned from this method.</b></p>
     */
    public List<CountryCallingCode> getCallingCodes() {
        List<CountryCallingCode> result = null;
        synchronized (LOCK) {
            if(mCountryCallingCodes != null) {
                // The wrapper is read-only; a later reset replaces the field but leaves a list
                // already handed out unchanged.
                result = Collections.unmodifiableList(mCountryCallingCodes);
            }
        }
        return result;
    }

    /**
     * Finds CountryCallingCode by its ISO Code.
     * @param isoCode 2-letter ISO code.
     * @return CountryCallingCode instance which represents isoCode, or null if none matches
     * or this helper is not initialized.
     */
    public CountryCallingCode findCallingCodeByIsoCode(final String isoCode) {
        // Empty input or an unloaded list gives null without scanning.
        if(TextUtils.isEmpty(isoCode) || !hasInitialized()){
            return null;
        }

        // Read again because a reset between the two calls can clear the list.
        List<CountryCallingCode> callingCodes = getCallingCodes();
        if(callingCodes != null) {
            for (CountryCallingCode countryCallingCode : callingCodes) {
                // Case-insensitive, so "fr" and "FR" find the same entry; the first match in
                // region order wins.
                if (countryCallingCode.getISOCode().equalsIgnoreCase(isoCode)) {
                    return countryCallingCode;
                }
            }
        }
        return null;
    }

    /**
     * Finds CountryCallingCode by its full name.
     * @param fullName Format in "Display_name (+calling_code)"
     * @return CountryCallingCode instance which represents fullName, or null if none matches
     * or this helper is not initialized.
     */
    public CountryCallingCode findCallingCodeByFullName(final String fullName) {
        if(TextUtils.isEmpty(fullName) || !hasInitialized()){
            return null;
        }

        List<CountryCallingCode> callingCodes = getCallingCodes();
        if(callingCodes != null) {
            for (CountryCallingCode countryCallingCode : callingCodes) {
                // Exact, case-sensitive match on the toFullName label, e.g. "France (+33)".
                if (countryCallingCode.toFullName().equals(fullName)) {
                    return countryCallingCode;
                }
            }
        }
        return null;
    }

    /**
     * Finds CountryCallingCode by its calling code.
     * @param callingCode calling code.
     * @return CountryCallingCode instance which represents callingCode, or null if none matches
     * or this helper is not initialized.
     */
    public CountryCallingCode findCallingCodeByCallingCode(final int callingCode) {
        if(!hasInitialized()){
            return null;
        }

        List<CountryCallingCode> callingCodes = getCallingCodes();
        if(callingCodes != null) {
            for (CountryCallingCode countryCallingCode : callingCodes) {
                // Several regions can share a code, such as the US and Canada with 1, so only the
                // first in list order is returned; regions libphonenumber does not know carry 0
                // and can match a search for 0.
                if (countryCallingCode.getCallingCode() == callingCode) {
                    return countryCallingCode;
                }
            }
        }
        return null;
    }

    private CallbackFutureTask<List<CountryCallingCode>> startGetCallingCodesTask() {
        mLogger.verbose();
        synchronized (LOCK) {
            // Nothing to load; callers take null to mean the cached list is ready.
            if (mCountryCallingCodes != null) {
                mLogger.debug("Calling codes already initialized.");
                return null;
            }

            // A finished task, for example one that failed, is replaced so a new attempt starts,
            // while a running one is shared.
            if (mGetCallingCodesFuture == null || mGetCallingCodesFuture.isDone()) {
                mLogger.debug("Creating task...");
                // The callback is given a Handler on the main looper.
                mGetCallingCodesFuture = new CallbackFutureTask<List<CountryCallingCode>>(new GetCallingCodesCallable(mContext), new GetCallingCodesCallback(), new Handler(Looper.getMainLooper()));
                AsyncWorkflowTask.THREAD_POOL_EXECUTOR.execute(mGetCallingCodesFuture);
            }
            return mGetCallingCodesFuture;
        }
    }

    private class GetCallingCodesCallable implements Callable<List<CountryCallingCode>> {
        private Context mContext;

        GetCallingCodesCallable(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("'context' is null.");
            }
            mContext = context;
        }

        @Override
        public List<CountryCallingCode> call() throws GetRegionsFailedException {
            // Blocks on the region fetch for the configured base URI; a failure propagates and
            // ends the load with an ExecutionException.
            List<IdentityRegion> regions = RegionsHelper.get(mContext).blockingGetRegions(IdentityConfigModel.get(mContext).getConfig().baseUri);
            List<CountryCallingCode> result = new ArrayList<CountryCallingCode>();
            String isoCode;
            for (IdentityRegion region : regions) {
                isoCode = region.getCountryCode();
                // libphonenumber returns 0 for a region code it does not recognise.
                int callingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(isoCode);
                // Country name in the default locale's language, e.g. "France" for FR.
                String displayName = new Locale("", isoCode).getDisplayName();
                result.add(new CountryCallingCode(callingCode, isoCode, displayName, region));
            }
            return result;
        }
    }

    private class GetCallingCodesCallback implements CallbackFutureTask.Callback<List<CountryCallingCode>> {
        @Override
        public void run(CallbackFutureTask<List<CountryCallingCode>> future) {
            synchronized (LOCK) {
                // A result from a load that has since been reset or replaced is ignored.
                if (future != mGetCallingCodesFuture) {
                    return;
                }
                // Cleared before reading, so a failed load leaves both fields null and the next
                // request starts a fresh task.
                mGetCallingCodesFuture = null;
                try {
                    // The task is done when its callback runs, so get returns at once; on failure
                    // the list stays null and the error is only logged.
                    mCountryCallingCodes = future.get();
                } catch (InterruptedException e) {
                    mLogger.warning(e);
                } catch (ExecutionException e) {
                    mLogger.warning(e);
                } catch (CancellationException e) {
                    mLogger.warning(e);
                }
            }
        }
    }
}
