// Stand-in for the Facebook Android SDK's FacebookCallback (the SDK is not served by the package
// registries used here).
package com.facebook;

/**
 * Told how a Facebook operation ended.
 *
 * @param <RESULT> the operation's result type
 */
public interface FacebookCallback<RESULT> {

    /** The operation succeeded. */
    void onSuccess(RESULT result);

    /** The user cancelled the operation. */
    void onCancel();

    /** The operation failed. */
    void onError(FacebookException error);
}
