package com.htc.lib1.cs.account;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.lib1.cs.StringUtils;

import java.util.Locale;

/**
 * Builds the addresses of the legal pages that the account server serves as HTML, below the
 * account server base URI of the app's configuration:
 * <ul>
 * <li>{@code GET {baseUri}legal/v1/terms?country=US&language=en_US} (terms of service that the
 * user has to accept)</li>
 * <li>{@code GET {baseUri}legal/v1/privacy?country=en_US} (privacy policy)</li>
 * <li>{@code GET {baseUri}legal/v1/learn-more?country=en_US} (how the data is used)</li>
 * </ul>
 * {@code country} is a country code ("US") or a language and country ("en_US").
 */
public class ConfigurationResource {

    private final Context mContext;

    /**
     * @param context Must not be {@code null}.
     */
    public ConfigurationResource(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        mContext = context;
    }

    /**
     * @param countryCode Country code.
     * @param languageCode Language of the page, e.g. "en_US"; {@code null} for the device's.
     * @return Address of the terms of service.
     */
    public String getPendingLegalDocsUrl(String countryCode, String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            languageCode = Locale.getDefault().toString();
        }
        return buildUri("legal/v1/terms", countryCode)
                .appendQueryParameter("language", languageCode)
                .build().toString();
    }

    /**
     * @param countryCode Country code, or language and country.
     * @return Address of the privacy policy.
     */
    public String getPrivacyPolicyUrl(String countryCode) {
        return buildUri("legal/v1/privacy", countryCode).build().toString();
    }

    /**
     * @param countryCode Country code, or language and country.
     * @return Address of the page that explains how the data is used.
     */
    public String getLearnMoreUrl(String countryCode) {
        return buildUri("legal/v1/learn-more", countryCode).build().toString();
    }

    private Uri.Builder buildUri(String path, String countryCode) {
        String baseUri = StringUtils.ensureTrailingSlash(
                IdentityConfigModel.get(mContext).getConfig().baseUri);
        Uri.Builder builder = Uri.parse(baseUri + path).buildUpon();
        if (!TextUtils.isEmpty(countryCode)) {
            builder.appendQueryParameter("country", countryCode);
        }
        return builder;
    }
}
