// Stand-in for the Sina Weibo SDK's WeiboException (the SDK is not served by the package registries
// used here).
package com.sina.weibo.sdk.exception;

/**
 * A Weibo operation failed.
 */
public class WeiboException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
