package com.htc.lib1.cs.account;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.restservice.IdentityRequestPropertiesBuilder;
import com.htc.lib1.cs.StringUtils;
import com.htc.lib1.cs.account.restobj.TokenInfo;
import com.htc.lib1.cs.httpclient.HttpClient;
import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.JsonInputStreamReader;
import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Client for the auth-key endpoints of the account server.
 */
public class HtcAccountResource {

    private final HtcLogger mLogger = new CommLoggerFactory(this).create();
    private final Context mContext;
    private final String mServerUri;

    /**
     * @param context Must not be {@code null}.
     * @param serverUri Base URI of the account server; must not be {@code null} or empty.
     */
    public HtcAccountResource(Context context, String serverUri) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        if (TextUtils.isEmpty(serverUri)) {
            throw new IllegalArgumentException("'serverUri' is null or empty.");
        }
        mContext = context;
        mServerUri = StringUtils.ensureTrailingSlash(serverUri);
    }

    /**
     * Asks the server what an auth key grants, on a background thread (the request waits at most
     * 30 seconds for the server).
     * <p>
     * {@code GET {serverUri}api/oauth2/v1/token/verify} with the auth key in the auth-key header
     * of {@link IdentityRequestPropertiesBuilder#setAuthKey(String)}, no body. Answer:
     * <pre>{"scopes": ["issuetoken", "email", "birthday", "profile.write"]}</pre>
     * An error answer is an OAuth2 error ({@link OAuth2ErrorStreamReader}); a key that is not
     * valid gives {@link OAuth2RestServiceException.OAuth2InvalidAuthKeyException}.
     *
     * @param authKey Must not be {@code null} or empty.
     * @param callback Receives the future when done; may be {@code null}.
     * @param handler Handler to run the callback on; {@code null} for the main thread.
     * @return The future of the {@link TokenInfo}.
     */
    public DataServiceFuture<TokenInfo> verifyToken(final String authKey,
            DataServiceFuture.DataServiceCallback<TokenInfo> callback, Handler handler) {
        if (TextUtils.isEmpty(authKey)) {
            throw new IllegalArgumentException("'authKey' is null or empty.");
        }
        mLogger.verbose();
        return DataServiceFutureTask.start(new Callable<TokenInfo>() {
            @Override
            public TokenInfo call() throws Exception {
                HttpClient client = new HttpClient(mContext, new OAuth2ErrorStreamReader(),
                        new IdentityRequestPropertiesBuilder(mContext,
                                ServiceNameUtils.getIdentityServiceName(mContext, ":unknown"))
                                .setAuthKey(authKey)
                                .build());
                URL url = new URL(mServerUri + "api/oauth2/v1/token/verify");
                @SuppressWarnings("serial")
                HttpConnection request = client.getRequestBuilder(url,
                        new JsonInputStreamReader<TokenInfo>() {}).build();
                return (TokenInfo) client.get(request, null, null).getResult(30L, TimeUnit.SECONDS);
            }
        }, callback, handler);
    }
}
