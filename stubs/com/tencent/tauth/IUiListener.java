// Stand-in for the Tencent QQ SDK's IUiListener (the SDK is not served by the package registries
// used here).
package com.tencent.tauth;

/**
 * Told how a QQ operation ended.
 */
public interface IUiListener {

    /**
     * The operation succeeded.
     *
     * @param response its JSON answer (an org.json.JSONObject)
     */
    void onComplete(Object response);

    /** The operation failed. */
    void onError(UiError error);

    /** The user cancelled the operation. */
    void onCancel();
}
