/*
 * Reads the QQ app ID from the "QQ_APPID" entry in the application's manifest meta-data.
 */
package com.htc.cs.identity.qq;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.app.ApplicationInfoHelper;
import com.htc.lib1.cs.logging.HtcLogger;

public class QQUtils {

	private static HtcLogger sLogger = new IdentityLoggerFactory(QQUtils.class).create();
	
	public static String getAppId(Context ctx) {
		Bundle metaData = new ApplicationInfoHelper(ctx).getApplicationMetaData();
		String appId = null;		
		if (metaData != null) {
			appId = metaData.getString("QQ_APPID");
		}
		// A missing or empty value is only logged, and the null or empty value is still returned,
		// so callers must check it themselves.
		if (TextUtils.isEmpty(appId) == true) {
			sLogger.error("Invalid QQ app ID. Have you declared mata-data 'QQ_APPID in AndroidManifest.xml?");
		}
		sLogger.verboseS(appId);
		return appId;
	}

}
