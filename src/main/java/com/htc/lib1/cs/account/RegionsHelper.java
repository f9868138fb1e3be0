package com.htc.lib1.cs.account;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAccountRestErrorStreamReader;
import com.htc.cs.identity.property.IdentityProperties;
import com.htc.lib1.cs.StringUtils;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpClient;
import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JsonInputStreamReader;
import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide cache of the regions of the account service. The list is loaded once from the
 * account server and kept until {@link #resetRegions()}.
 * <p>
 * Server call: {@code GET {baseUri}api/regions/v1/list}, no body; the answer is a JSON array of
 * regions:
 * <pre>[{"id": "5a1c…-uuid", "name": "United States", "countryCode": "US",
 *   "serverUri": "https://…/", "profileServerUri": "https://…/", "newsletterDefaultOn": false}, …]</pre>
 * Errors are read as account server errors ({@code {"code": …, "msg": …}}).
 */
public class RegionsHelper {

    private static RegionsHelper sInstance;

    private final HtcLogger mLogger = new CommLoggerFactory(this).create();
    private final Object mLock = new Object();
    private final Context mContext;
    private List<IdentityRegion> mRegions;

    private RegionsHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @param context Must not be {@code null}.
     * @return The helper of the process.
     */
    public static synchronized RegionsHelper get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (sInstance == null) {
            sInstance = new RegionsHelper(context);
        }
        return sInstance;
    }

    /**
     * @return True if the regions are loaded.
     */
    public boolean hasRegionsInitialized() {
        synchronized (mLock) {
            return mRegions != null;
        }
    }

    /**
     * Drops the loaded regions; the next {@link #blockingGetRegions(String)} loads them again.
     */
    public void resetRegions() {
        mLogger.verbose();
        synchronized (mLock) {
            mRegions = null;
        }
    }

    /**
     * Returns the loaded regions, or loads them from the server first, waiting at most 30 seconds.
     * Do not call on the main thread.
     *
     * @param baseUri Base URI of the account server to load from.
     * @return The regions (not to be modified).
     * @throws GetRegionsFailedException If the regions cannot be loaded.
     */
    public List<IdentityRegion> blockingGetRegions(String baseUri) throws GetRegionsFailedException {
        synchronized (mLock) {
            if (mRegions != null) {
                return mRegions;
            }
        }
        if (TextUtils.isEmpty(baseUri)) {
            throw new GetRegionsFailedException("'baseUri' is null or empty.");
        }
        mLogger.debugS("Loading regions from ", baseUri);
        List<IdentityRegion> regions;
        try {
            URL url = new URL(StringUtils.ensureTrailingSlash(baseUri) + "api/regions/v1/list");
            HttpClient client = new HttpClient(mContext, new HtcAccountRestErrorStreamReader());
            @SuppressWarnings("serial")
            HttpConnection request = client.getRequestBuilder(url,
                    new JsonInputStreamReader<List<IdentityRegion>>() {}).build();
            @SuppressWarnings("unchecked")
            List<IdentityRegion> result = (List<IdentityRegion>) client.get(request, null, null)
                    .getResult(30L, TimeUnit.SECONDS);
            regions = result;
        } catch (HttpException e) {
            throw new GetRegionsFailedException(e.getMessage(), e);
        } catch (IOException e) {
            throw new GetRegionsFailedException(e.getMessage(), e);
        } catch (ConnectionException e) {
            throw new GetRegionsFailedException(e.getMessage(), e);
        } catch (ConnectivityException e) {
            throw new GetRegionsFailedException(e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new GetRegionsFailedException(e.getMessage(), e);
        }
        if (regions == null || regions.isEmpty()) {
            throw new GetRegionsFailedException("The server returned no regions.");
        }
        regions = Collections.unmodifiableList(new ArrayList<IdentityRegion>(regions));
        synchronized (mLock) {
            mRegions = regions;
        }
        return regions;
    }

    /**
     * Finds a region by its country code, ignoring case.
     *
     * @param countryCode 2-letter ISO country code.
     * @param fallbackToDefault If true and no region matches, the region of the app's default
     *            country is returned instead.
     * @return The region, or {@code null} if none matches or the regions are not loaded.
     */
    public IdentityRegion findRegionByCountryCode(String countryCode, boolean fallbackToDefault) {
        IdentityRegion region = findRegion(countryCode);
        if (region == null && fallbackToDefault) {
            String defaultCountry = IdentityProperties.get(mContext).getFallbackCountryCode();
            mLogger.debugS("No region for '", countryCode, "', using default country ", defaultCountry);
            region = findRegion(defaultCountry);
        }
        return region;
    }

    /**
     * @param id Region id.
     * @return The region, or {@code null} if none matches or the regions are not loaded.
     */
    public IdentityRegion findRegionById(UUID id) {
        for (IdentityRegion region : getRegions()) {
            if (region.getId() != null && region.getId().equals(id)) {
                return region;
            }
        }
        return null;
    }

    /**
     * @param name Display name of the region.
     * @return The region.
     * @throws IllegalArgumentException If no loaded region has that name.
     */
    public IdentityRegion findRegionByName(String name) {
        for (IdentityRegion region : getRegions()) {
            if (region.getName() != null && region.getName().equals(name)) {
                return region;
            }
        }
        throw new IllegalArgumentException("No region named '" + name + "'.");
    }

    /**
     * The country of the user: the SIM's country, else the mobile network's, else the device
     * locale's, else the app's default country. Upper case.
     *
     * @return 2-letter ISO country code.
     */
    public String getSuggestedCountryCode() {
        String countryCode = null;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            countryCode = tm.getSimCountryIso();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = IdentityProperties.get(mContext).getFallbackCountryCode();
        }
        countryCode = countryCode.toUpperCase(Locale.ENGLISH);
        mLogger.debugS("Suggested country: ", countryCode);
        return countryCode;
    }

    /**
     * @return The region of {@link #getSuggestedCountryCode()}, else of the app's default country;
     *         {@code null} if neither is found or the regions are not loaded.
     */
    public IdentityRegion getSuggestedRegion() {
        return findRegionByCountryCode(getSuggestedCountryCode(), true);
    }

    private IdentityRegion findRegion(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        for (IdentityRegion region : getRegions()) {
            if (countryCode.equalsIgnoreCase(region.getCountryCode())) {
                return region;
            }
        }
        return null;
    }

    private List<IdentityRegion> getRegions() {
        synchronized (mLock) {
            return mRegions != null ? mRegions : Collections.<IdentityRegion>emptyList();
        }
    }
}
