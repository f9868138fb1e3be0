/*
 * Client for account and profile endpoints that need an auth key: resending the verification
 * e-mail, reading and setting the product e-mail flag, and reading and updating the profile. The
 * constructor validates its arguments, strips the auth key's prefix and builds one HttpClient
 * whose request properties carry the key. Each method appends a relative path to mServerUri and
 * blocks for at most 30 seconds on the result. The profile read and update requests use
 * ProfileErrorStreamReader as their error reader, so profile-specific codes surface as
 * ProfileException. getProfileServerUri is a static helper that resolves the base URI to pass in.
 */
package com.htc.cs.identity.restservice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.htc.cs.identity.HtcAuthenticatorHelper;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.cs.identity.exception.MissingUserDataException;
import com.htc.cs.identity.restobj.HtcAccountProfileV2;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cs.StringUtils;
import com.htc.lib1.cs.account.HtcAccountNotExistsException;
import com.htc.cs.identity.HtcAccountRestErrorStreamReader;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpClient;
import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JsonInputStreamReader;
import com.htc.lib1.cs.httpclient.JsonOutputStreamWriter;
import com.htc.lib1.cs.httpclient.StringInputStreamReader;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileResource {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private HttpClient mHttpClient;
    private String mServerUri;

    /**
     * The profile fields requested by getAccountProfile, joined with commas into the fields query
     * parameter; the order of this array is the order in the URL.
     */
    String[] fields = {"accountEmail", "id", "accountProvider", "allowCollectUserData", "createTime", "defaultOptIn", "education", "contactEmailAddress", "firstName", "income", "isVerified", "languageCode", "lastName", "location", "profession", "profilePicture", "regionId", "sendEmailAboutOtherProducts", "sendEmailAboutViveProducts", "yearOfBirth"};

    /**
     * @param context Must not be {@code null}
     * @param serverUri Must not be {@code null} or empty
     * @param authKey Must not be {@code null} or empty
     * @param sourceService If {@code null} or empty, the identity service name is used.
     */
    public ProfileResource(final Context context, final String serverUri, final String authKey,
            String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        if (TextUtils.isEmpty(serverUri)) {
            throw new IllegalArgumentException("'serverUri' is null or empty.");
        }
        if (TextUtils.isEmpty(authKey)) {
            throw new IllegalArgumentException("'authKey' is null or empty.");
        }
        // An empty sourceService falls back to the identity service name; debug builds also log a
        // warning and all thread stack traces.
        if (TextUtils.isEmpty(sourceService)) {
            sourceService = ServiceNameUtils.getIdentityServiceName(context, ":unknown");
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                mLogger.warning("'sourceService' is null or empty.");
                mLogger.warning(Thread.getAllStackTraces());
            }
        }

        // Only the part after the first '.' is sent as the auth key.
        final String authKeyValue =
                (authKey.contains(".") ? authKey.substring(authKey.indexOf(".") + 1) : authKey);

        mServerUri = StringUtils.ensureTrailingSlash(serverUri);
        // For example, an authKey of "123.abc" is sent as "abc", and a key with no dot is sent
        // unchanged; the key goes to every request through the shared properties.
        mHttpClient = new HttpClient(
                context,
                new HtcAccountRestErrorStreamReader(),
                new IdentityRequestPropertiesBuilder(context, sourceService)
                        .setAuthKey(authKeyValue)
                        .build());
    }

    /**
     * POSTs {"emailAddress":...} to ResendVerifyEmail/; the response is ignored and an empty
     * address is rejected first.
     */
    public void resendVerifyEmail(final String emailAddress)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("'emailAddress' is null or empty.");
        }

        try {
            final StringBuilder urlBuilder =
                    new StringBuilder(mServerUri).append("Services/AccountsExtn.svc/Accounts/ResendVerifyEmail/");
            final URL url = new URL(urlBuilder.toString());
            final String data = new JSONObject()
                    .put("emailAddress", emailAddress)
                    .toString();

            mHttpClient.post(url, data, null, null)
                    .getResult(30L, TimeUnit.SECONDS);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Reads whether the account gets e-mail about products.
     * <p>
     * {@code GET Services/AccountsExtn.svc/Accounts/Newsletter/} on the account server; the
     * answer is the JSON literal {@code true} or {@code false}.
     */
    public Boolean getSendEmailAboutProducts()
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        final StringBuilder urlBuilder =
                new StringBuilder(mServerUri).append("Services/AccountsExtn.svc/Accounts/Newsletter/");
        final URL url = new URL(urlBuilder.toString());

        @SuppressWarnings("serial")
        final HttpConnection request = mHttpClient.getRequestBuilder(
                url,
                new JsonInputStreamReader<Boolean>() {})
                .build();
        // This is the only GET among the Newsletter calls; the parsed JSON literal is cast to
        // Boolean.
        return (Boolean) mHttpClient.get(request, null, null).getResult(
                30L,
                TimeUnit.SECONDS);
    }

    /**
     * Sets whether the account gets e-mail about products.
     * <p>
     * {@code POST Services/AccountsExtn.svc/Accounts/Newsletter/} on the account server with the
     * body {@code {"sendEmailAboutProducts": true}}; the answer is ignored.
     */
    public void setSendEmailAboutProducts(final boolean sendEmailAboutProducts)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        try {
            final StringBuilder urlBuilder =
                    new StringBuilder(mServerUri).append("Services/AccountsExtn.svc/Accounts/Newsletter/");
            final URL url = new URL(urlBuilder.toString());
            final String data = new JSONObject()
                    .put("sendEmailAboutProducts", sendEmailAboutProducts)
                    .toString();

            // Same URL as the read, but POSTed with a body, which is what tells the two operations
            // apart here.
            mHttpClient.post(url, data, null, null)
                    .getResult(30L, TimeUnit.SECONDS);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Reads the profile from the v3 endpoint, asking only for the fields listed in the fields
     * array, and parses the JSON into HtcAccountProfileV2.
     */
    public HtcAccountProfileV2 getAccountProfile()
            throws InterruptedException, ConnectivityException, ConnectionException,
            IOException, HttpException {
        mLogger.verbose();

        final StringBuilder urlBuilder =
                new StringBuilder(mServerUri).append("Profiles/v3/Me");
        urlBuilder.append("?fields=");

        // A comma is added after every field except the last; for example, {"a","b","c"} gives
        // "?fields=a,b,c", and the 20 fields here give 19 commas.
        for(int i = 0; i < fields.length; i++){
            urlBuilder.append(fields[i]);
            if (i < fields.length - 1)
                urlBuilder.append(",");
        }

        final URL url = new URL(urlBuilder.toString());

        // This request's error reader is ProfileErrorStreamReader instead of the client-wide one,
        // so known profile codes become ProfileException and expired or missing keys become
        // TokenExpiredException.
        @SuppressWarnings("serial")
        final HttpConnection request = mHttpClient.getRequestBuilder(
                url,
                new JsonInputStreamReader<HtcAccountProfileV2>() {}
                )
                .setErrorReader(new ProfileErrorStreamReader())
                .build();
        final HtcAccountProfileV2 result = (HtcAccountProfileV2) mHttpClient.get(request, null, null).getResult(
                30L,
                TimeUnit.SECONDS);

        return result;
    }

    /**
     * Writes the given map as the JSON body to the v2 endpoint, while reads use v3; the response
     * is read as a string and discarded.
     */
    public void updateAccountProfile(final Map<String, Object> profile)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        final StringBuilder urlBuilder =
                new StringBuilder(mServerUri).append("Profiles/v2/Me");
        final URL url = new URL(urlBuilder.toString());

        // Uses the same per-request ProfileErrorStreamReader as getAccountProfile, so update
        // errors map to the same exception types.
        mHttpClient.post(
                mHttpClient.getRequestBuilder(
                        url,
                        new StringInputStreamReader())
                        .setDataWriter(new JsonOutputStreamWriter(profile))
                        .setErrorReader(new ProfileErrorStreamReader())
                        .build(), 
                null, null)
                .getResult(
                        30L,
                        TimeUnit.SECONDS);
    }

    /**
     * Resolves the profile base URI: an existing account's stored value comes first, and the
     * configured profileBaseUri is used when there is no account or the stored value is missing.
     */
    public static String getProfileServerUri(final Context context) throws IllegalStateException {
        final HtcAuthenticatorHelper accountHelper = new HtcAuthenticatorHelper(context);
        String serverUri;

        if (accountHelper.accountExists()) {
            try {
                // Each branch logs the chosen URI under its own tag, which shows in debug logs
                // which source was used.
                serverUri = accountHelper.getUserDataHelper().getProfileServerUri();
                Log.d("MyHTC_cache", "serverUri="+serverUri);
            } catch (MissingUserDataException e) {
                // Account exists but its profile server URI is missing; fall back to the config.
                serverUri = IdentityConfigModel.get(context).getConfig().profileBaseUri;
                Log.d("MyHTC_config", "serverUri="+serverUri);
            } catch (HtcAccountNotExistsException e) {
                // Account existence was already checked by accountExists().
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else {
            // No account; use the configured profile base URI.
            serverUri = IdentityConfigModel.get(context).getConfig().profileBaseUri;
            Log.d("MyHTC_profileBaseUri", "serverUri="+serverUri);
        }

        // The URI is normalized here too, so a value from either source can be passed straight to
        // the constructor.
        return StringUtils.ensureTrailingSlash(serverUri);
    }
}
