/*
 * Wraps three account endpoints (forgot-password, e-mail verification and password reset) on one
 * server base URI. The constructor checks its arguments, normalizes the base URI and builds a
 * single HttpClient that every method reuses. Each method appends a relative path to mServerUri,
 * builds a JSON body, POSTs it and blocks for at most 30 seconds on the result. A JSONException
 * from building the body is rethrown unchecked, so callers see only the declared network
 * exceptions.
 */
package com.htc.cs.identity.restservice;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.HtcAccountRestErrorStreamReader;
import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cs.StringUtils;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpClient;
import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JsonInputStreamReader;
import com.htc.lib1.cs.httpclient.StringOutputStreamWriter;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountResource {

    /**
     * Created per instance in the field initializer, so it already exists when the constructor
     * logs the sourceService warning.
     */
    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private HttpClient mHttpClient;
    /**
     * Set once in the constructor to the result of StringUtils.ensureTrailingSlash; every method
     * appends a path with no leading slash directly to it.
     */
    private String mServerUri;

    /**
     * @param context Must not be {@code null}
     * @param serverUri Must not be {@code null} or empty
     * @param sourceService If {@code null} or empty, the identity service name is used.
     */
    public AccountResource(final Context context, final String serverUri, String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (TextUtils.isEmpty(serverUri)) {
            throw new IllegalArgumentException("'serverUri' is null or empty.");
        }
        // An empty sourceService is not an error: the identity service name is used instead, and
        // debug builds also log a warning and dump every thread's stack trace.
        if (TextUtils.isEmpty(sourceService)) {
            sourceService = ServiceNameUtils.getIdentityServiceName(context, ":unknown");
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                mLogger.warning("'sourceService' is null or empty.");
                mLogger.warning(Thread.getAllStackTraces());
            }
        }

        mServerUri = StringUtils.ensureTrailingSlash(serverUri);
        // The client carries the request properties built from sourceService, and reads error
        // bodies with HtcAccountRestErrorStreamReader for every call on this instance.
        mHttpClient = new HttpClient(
                context,
                new HtcAccountRestErrorStreamReader(),
                new IdentityRequestPropertiesBuilder(context, sourceService).build());
    }

    /**
     * @param emailAddress Must not be {@code null} or empty
     * @param localeStr If {@code null} or empty, the default locale is used.
     */
    public void forgotPasswordV2(final String emailAddress, final String localeStr)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        // The address is checked before any URL or network work, so a bad argument fails fast with
        // IllegalArgumentException.
        if (TextUtils.isEmpty(emailAddress)) {
            throw new IllegalArgumentException("'emailAddress' is null or empty.");
        }

        // Locale.toString joins language and country with an underscore, so a default of
        // English/US is sent as "en_US".
        final String locStr = (!TextUtils.isEmpty(localeStr)
                ? localeStr : Locale.getDefault().toString());

        try {
            final StringBuilder urlBuilder =
                    new StringBuilder(mServerUri).append("api/account-verification/v3/email/forgotpassword");
            final URL url = new URL(urlBuilder.toString());
            final String data = new JSONObject()
                    .put("email", emailAddress)
                    .put("confirm", true)
                    .put("languageCode", locStr)
                    .toString();

            // Both callback arguments are null and the response value is discarded; only
            // exceptions tell the caller that the request failed.
            mHttpClient.post(url, data, null, null)
                    .getResult(30L, TimeUnit.SECONDS);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * @param verificationId Must not be {@code null}
     * @return The {@code UUID} returned by the server.
     */
    public UUID verifyEmailAddress(final UUID verificationId)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        if (verificationId == null) {
            throw new IllegalArgumentException("'verificationId' is null.");
        }

        // Unlike the other endpoints, this path ends with a slash; the URL is built outside the
        // try because MalformedURLException is already covered by the declared IOException.
        final StringBuilder urlBuilder =
                new StringBuilder(mServerUri).append("Services/Accounts.svc/Accounts/VerifyEmailAddress/");
        final URL url = new URL(urlBuilder.toString());

        try {
            // org.json writes a non-JSON object such as a UUID as its toString, so the body is
            // {"VerificationId":"<uuid string>"}.
            final String data = new JSONObject()
                    .put("VerificationId", verificationId)
                    .toString();

            // The empty anonymous subclass keeps UUID as the generic type argument of
            // JsonInputStreamReader, which lets the reader know what type to parse; the request
            // gets the body through setDataWriter.
            @SuppressWarnings("serial")
            final HttpConnection request = mHttpClient.getRequestBuilder(
                    url,
                    new JsonInputStreamReader<UUID>() {})
                        .setDataWriter(new StringOutputStreamWriter(data))
                        .build();

            // The cast is unchecked, so it depends on the reader built above having produced a
            // UUID.
            return (UUID) mHttpClient.post(request, null, null)
                    .getResult(30L, TimeUnit.SECONDS);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * @param resetPasswordId Must not be {@code null} or empty.
     * @param hashedPassword Must not be {@code null} or empty.
     */
    public void resetPasswordV2(final String resetPasswordId, final String hashedPassword)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        // isEmpty also rejects "", even though the message only says null.
        if (TextUtils.isEmpty(resetPasswordId)) {
            throw new IllegalArgumentException("'resetPasswordId' is null.");
        }
        if (TextUtils.isEmpty(hashedPassword)) {
            throw new IllegalArgumentException("'hashedPassword' is null.");
        }

        final StringBuilder urlBuilder = new StringBuilder(mServerUri).append("api/account-verification/v2/password/reset");
        final URL url = new URL(urlBuilder.toString());

        try {
            // The password is sent exactly as given; nothing is hashed here.
            final String data = new JSONObject()
                    .put("resetPasswordId", resetPasswordId)
                    .put("password", hashedPassword)
                    .toString();

            mHttpClient.post(url, data, null, null)
                    .getResult(30L, TimeUnit.SECONDS);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
