/*
 * Holds the redirect URL and the comma-separated permission scope used to build Sina Weibo
 * AuthInfo, and reads the Weibo app key from the application's manifest meta-data.
 */
package com.htc.cs.identity.sinaweibo;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.app.ApplicationInfoHelper;
import com.htc.lib1.cs.logging.HtcLogger;

public class WeiboUtils {

    /* package */static final String DEFAULT_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    /* package */static final String DEFAULT_SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";

    private static HtcLogger sLogger = new IdentityLoggerFactory(WeiboUtils.class).create();

    /**
     * Returns null when there is no meta-data or no "WEIBO_APPKEY" entry; a missing or empty key
     * is only logged as an error and is still returned, so callers receive the empty or null
     * value.
     */
    public static String getWeiboAppKey(Context context) {
        Bundle metadata = new ApplicationInfoHelper(context).getApplicationMetaData();
        String sinaAppKey = null;
        if (metadata != null) {
            sinaAppKey = metadata.getString("WEIBO_APPKEY");
        }
        if (TextUtils.isEmpty(sinaAppKey)) {
            sLogger.error("Invalid Sina Weibo app key. Have you declared mata-data 'WEIBO_APPKEY in AndroidManifest.xml?");
        }
        sLogger.verboseS(sinaAppKey);
        return sinaAppKey;
    }

}
