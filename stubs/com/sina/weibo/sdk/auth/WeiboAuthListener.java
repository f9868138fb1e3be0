// Stand-in for the Sina Weibo SDK's WeiboAuthListener (the SDK is not served by the package
// registries used here).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Told how a Weibo authorization ended.
 */
public interface WeiboAuthListener {

    /**
     * The authorization succeeded.
     *
     * @param values the answer; {@link Oauth2AccessToken#parseAccessToken(Bundle)} reads it
     */
    void onComplete(Bundle values);

    /** The authorization failed. */
    void onWeiboException(WeiboException e);

    /** The user cancelled the authorization. */
    void onCancel();
}
