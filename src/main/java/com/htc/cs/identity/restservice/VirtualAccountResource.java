/*
 * Exchanges a social network token for a virtual account token from a configured server. The
 * constructor checks its inputs, adds a trailing slash to the server URI and creates an HttpClient
 * whose error responses are mapped by VirtualAccountErrorStreamReader. requestToken appends the
 * request_token path to that base and attaches headers built from the social token, request type,
 * account type and source service. It then blocks until the token is parsed.
 */
package com.htc.cs.identity.restservice;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.VirtualAccountRequestPropertiesBuilder;
import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.cs.identity.restservice.IdentityJsonClasses.WVirtualAccountToken;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cs.StringUtils;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpClient;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JsonInputStreamReader;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class VirtualAccountResource {
	public enum RequestType {
		ADD_ACCOUNT(1), GET_AUTHTOKEN(0);
		private int mValue;

		RequestType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public enum AccountType {
		/**
		 * These string values are compared with stored data; for example,
		 * SinaAccountAuthenticationHandler matches SINA's "weibo" against the saved virtual
		 * account subtype.
		 */
		SINA("weibo"), QQ("qq");
		private String mValue;

		AccountType(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}

	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	private Context mContext;
	private String mServerUri;
	private HttpClient mHttpClient;
	private String mSourceSerivce;

	public VirtualAccountResource(Context context, String serverUri, String sourceService) {
		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		} else if (TextUtils.isEmpty(serverUri)) {
			throw new IllegalArgumentException("'serverUri' is null or empty.");
		} else if (TextUtils.isEmpty(sourceService)) {
			// A missing sourceService does not throw: it falls back to the identity service name
			// derived with ":unknown". Only debug builds log a warning and every thread's stack
			// trace.
			sourceService = ServiceNameUtils.getIdentityServiceName(context, ":unknown");
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				mLogger.warning("'sourceService' is null or empty.");
				mLogger.warning(Thread.getAllStackTraces());
			}
		}

		mContext = context;
		mServerUri = StringUtils.ensureTrailingSlash(serverUri);
		mHttpClient = new HttpClient(context, new VirtualAccountErrorStreamReader());
		mSourceSerivce = sourceService;
	}

	public WVirtualAccountToken requestToken(String socialToken, RequestType requestType,
			AccountType accntType) throws InterruptedException, ConnectivityException,
			ConnectionException, IOException, HttpException {
		if (TextUtils.isEmpty(socialToken)) {
			// The message says 'accessToken', but the value checked is socialToken.
			throw new IllegalArgumentException("'accessToken' is null or empty.");
		} else if (requestType == null) {
			throw new IllegalArgumentException("'requestType' is null.");
		} else if (accntType == null) {
			throw new IllegalArgumentException("'accntType' is null.");
		}

		StringBuilder urlBuilder = new StringBuilder(mServerUri);
		urlBuilder.append("VirtualAccount/servlet/request_token");
		URL url = new URL(urlBuilder.toString());
		// The social token and account details travel in request properties, not in the URL. The
		// call waits up to 30 seconds for the parsed token.
		return mHttpClient.get(mHttpClient.getRequestBuilder(url,
				new JsonInputStreamReader<WVirtualAccountToken>() {
				})
				.addRequestProperties(
						new VirtualAccountRequestPropertiesBuilder(mContext, socialToken,
								requestType, accntType, mSourceSerivce).build()).build(), null, null)
				.getResult(30L, TimeUnit.SECONDS);
	}

}
