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
 * Client for the access-token grant endpoint of the account server, authenticated with the auth
 * key given to the constructor. Every call blocks for up to 30 seconds.
 */
public class AuthorizationResource {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private HttpClient mHttpClient;
    private String mServerUri;

    /**
     * @param context Must not be {@code null}
     * @param serverUri Must not be {@code null} or empty
     * @param authKey Must not be {@code null} or empty
     * @param sourceService If {@code null} or empty, the identity service name is used.
     */
    public AuthorizationResource(final Context context, final String serverUri,
            final String authKey, String sourceService) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (TextUtils.isEmpty(serverUri)) {
            throw new IllegalArgumentException("'serverUri' is null or empty.");
        }
        if (TextUtils.isEmpty(authKey)) {
            throw new IllegalArgumentException("'authKey' is null or empty.");
        }
        if (TextUtils.isEmpty(sourceService)) {
            sourceService = ServiceNameUtils.getIdentityServiceName(context, ":unknown");
        }

        mServerUri = StringUtils.ensureTrailingSlash(serverUri);
        mHttpClient = new HttpClient(
                context,
                new OAuth2ErrorStreamReader(),
                new IdentityRequestPropertiesBuilder(context, sourceService)
                        .setAuthKey(authKey)
                        .build());
    }

    /**
     * Grants an access token to an app for the signed-in account.
     * <p>
     * {@code POST {serverUri}api/oauth2/v1/token/grant} with the auth key in the auth-key header
     * of {@link IdentityRequestPropertiesBuilder#setAuthKey(String)} and the body
     * <pre>{"client_id": "…", "app_id": "com.example.app", "signature": "3f2a…",
     *  "scope": "email profile"}</pre>
     * ({@code signature}: hex SHA-1 of the app's signing certificate)
     * Answer:
     * <pre>{"access_token": "…", "expires_in": 3600}</pre>
     * An error answer is an OAuth2 error ({@link OAuth2ErrorStreamReader}):
     * {@code "invalid_token"} for an auth key that is not valid, {@code "unverified_user"} for an
     * account whose e-mail address is not verified.
     *
     * @param clientId OAuth2 client id of the app.
     * @param appId Package name of the app.
     * @param signature Hex SHA-1 of the app's signing certificate.
     * @param scopes Space-separated scopes; may be {@code null}.
     * @return The access token.
     */
    public IdentityJsonClasses.WAccessToken grantAccessToken(final String clientId,
            final String appId, final String signature, final String scopes)
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        final URL url = new URL(mServerUri + "api/oauth2/v1/token/grant");
        try {
            final String data = new JSONObject()
                    .put("client_id", clientId)
                    .put("app_id", appId)
                    .put("signature", signature)
                    .put("scope", scopes)
                    .toString();

            @SuppressWarnings("serial")
            final HttpConnection request = mHttpClient.getRequestBuilder(
                    url,
                    new JsonInputStreamReader<IdentityJsonClasses.WAccessToken>() {})
                        .setDataWriter(new StringOutputStreamWriter(data))
                        .build();

            return (IdentityJsonClasses.WAccessToken) mHttpClient.post(request, null, null)
                    .getResult(30L, TimeUnit.SECONDS);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
