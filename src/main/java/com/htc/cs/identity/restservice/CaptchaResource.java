/*
 * Requests a captcha from the identity server and returns it parsed as a CaptchaInfo. The
 * constructor checks and normalizes its arguments like the account resources do, but reads error
 * bodies with IdentityErrorStreamReader. requestCaptcha POSTs with no data writer to "captcha"
 * under the base URI and blocks for at most 30 seconds.
 */
package com.htc.cs.identity.restservice;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.restobj.CaptchaInfo;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cs.StringUtils;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpClient;
import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JsonInputStreamReader;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class CaptchaResource {

    private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
    private HttpClient mHttpClient;
    private String mServerUri;

    /**
     * @param context Must not be {@code null}
     * @param serverUri Must not be {@code null} or empty
     * @param sourceService If {@code null} or empty, the identity service name is used.
     */
    public CaptchaResource(final Context context, final String serverUri, String sourceService) {
    	if (context == null) {
    		throw new IllegalArgumentException("'context' is null.");
    	}
        if (TextUtils.isEmpty(serverUri)) {
            throw new IllegalArgumentException("'serverUri' is null or empty.");
        }
    	// An empty sourceService falls back to the identity service name; debug builds also log a
    	// warning and dump every thread's stack trace.
    	if (TextUtils.isEmpty(sourceService)) {
            sourceService = ServiceNameUtils.getIdentityServiceName(context, ":unknown");
    	    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
    	        mLogger.warning("'sourceService' is null or empty.");
    	        mLogger.warning(Thread.getAllStackTraces());
    	    }
    	}

        mServerUri = StringUtils.ensureTrailingSlash(serverUri);
        // A single client per instance; the request properties built from sourceService go on
        // every captcha request.
        mHttpClient = new HttpClient(
                context,
                new IdentityErrorStreamReader(),
                new IdentityRequestPropertiesBuilder(context, sourceService).build());
    }

    public CaptchaInfo requestCaptcha()
            throws HttpException, IOException, ConnectionException,
            ConnectivityException, InterruptedException {
        mLogger.verbose();

        final URL url = new URL(new StringBuilder(mServerUri).append("captcha").toString());
        // The empty anonymous subclass keeps CaptchaInfo as a type argument at run time so the
        // JSON reader can map the response to it.
        @SuppressWarnings("serial")
        final HttpConnection request = mHttpClient.getRequestBuilder(
                url,
                new JsonInputStreamReader<CaptchaInfo>() {})
                    .build();
        // The request is sent as a POST even though it has no body; the result is cast from the
        // reader's output.
        return (CaptchaInfo) mHttpClient.post(request, null, null).getResult(
                30L,
                TimeUnit.SECONDS);
    }

}
