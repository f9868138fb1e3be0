package com.htc.cs.identity.restservice;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.lib1.cs.StringUtils;
import com.htc.lib1.cs.account.OAuth2ErrorStreamReader;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the auth-key refresh endpoint of the account server. Every call blocks for up to 30
 * seconds.
 */
public class TokenResource {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private HttpClient mHttpClient;
    private String mServerUri;

    /**
     * @param context Must not be {@code null}
     * @param serverUri Must not be {@code null} or empty
     * @param sourceService If {@code null} or empty, the identity service name is used.
     */
    public TokenResource(final Context context, final String serverUri, String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (TextUtils.isEmpty(serverUri)) {
            throw new IllegalArgumentException("'serverUri' is null or empty.");
        }
        if (TextUtils.isEmpty(sourceService)) {
            sourceService = ServiceNameUtils.getIdentityServiceName(context, ":unknown");
        }

        mServerUri = StringUtils.ensureTrailingSlash(serverUri);
        mHttpClient = new HttpClient(
                context,
                new OAuth2ErrorStreamReader(),
                new IdentityRequestPropertiesBuilder(context, sourceService).build());
    }

    /**
     * Gets a new auth key for a refresh token.
     * <p>
     * {@code POST {serverUri}api/oauth2/v1/token/refresh} with the body
     * <pre>{"refresh_token": "…"}</pre>
     * Answer:
     * <pre>{"access_token": "…", "refresh_token": "…", "expires_in": 3600,
     *  "scope": "issuetoken email birthday profile.write"}</pre>
     * The answer's refresh token replaces the one sent. An error answer is an OAuth2 error
     * ({@link OAuth2ErrorStreamReader}), e.g. {@code "invalid_grant"} for a refresh token that
     * is not valid.
     *
     * @param refreshToken Must not be {@code null} or empty.
     * @return The new auth key and refresh token.
     */
    public IdentityJsonClasses.WMasterToken refreshAuthkey(final String refreshToken)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        if (TextUtils.isEmpty(refreshToken)) {
            throw new IllegalArgumentException("'refreshToken' is null or empty.");
        }

        final URL url = new URL(mServerUri + "api/oauth2/v1/token/refresh");
        try {
            final String data = new JSONObject()
                    .put("refresh_token", refreshToken)
                    .toString();

            @SuppressWarnings("serial")
            final HttpConnection request = mHttpClient.getRequestBuilder(
                    url,
                    new JsonInputStreamReader<IdentityJsonClasses.WMasterToken>() {})
                        .setDataWriter(new StringOutputStreamWriter(data))
                        .build();

            return (IdentityJsonClasses.WMasterToken) mHttpClient.post(request, null, null)
                    .getResult(30L, TimeUnit.SECONDS);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
