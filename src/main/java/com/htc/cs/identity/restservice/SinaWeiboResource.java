/*
 * Fetches a Sina Weibo user's screen name over HTTPS with an access token given at construction.
 * The constructor checks its inputs and builds one HttpClient that sends JSON Accept and
 * Content-Type headers. getScreenName reuses that client for a blocking GET and parses the JSON
 * body into a profile object.
 */
package com.htc.cs.identity.restservice;

import android.content.Context;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.cs.identity.restservice.IdentityJsonClasses.WBasicSinaProfile;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpClient;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JsonInputStreamReader;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SinaWeiboResource {
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	private String mAccessToken;
	private HttpClient mHttpClient;

	public SinaWeiboResource(Context context, String accessToken) {
		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		} else if (TextUtils.isEmpty(accessToken)) {
			// The check also rejects an empty token, though the message only mentions null.
			throw new IllegalArgumentException("'accessToken' is null.");
		}

		mAccessToken = accessToken;

		Map<String, String> extraRequestProperties = new HashMap<String, String>();
		extraRequestProperties.put("Accept", "application/json");
		extraRequestProperties.put("Content-Type", "application/json;charset=utf-8");
		mHttpClient = new HttpClient(context, extraRequestProperties);
	}

	public String getScreenName(String uid) throws InterruptedException, ConnectivityException,
			ConnectionException, IOException, HttpException {
		if (TextUtils.isEmpty(uid)) {
			throw new IllegalArgumentException("'uid' is null or empty.");
		}

		mLogger.verboseS(uid);
		// The stored access token and the uid go into the query string exactly as given.
		URL url = new URL("https://api.weibo.com/2/users/show.json?access_token=" + mAccessToken
				+ "&uid=" + uid);
		WBasicSinaProfile profile = mHttpClient.get(mHttpClient.getRequestBuilder(url,
				new JsonInputStreamReader<WBasicSinaProfile>() {
				}).build(), null, null).getResult(30L, TimeUnit.SECONDS);
		return profile.screen_name;
	}

}
