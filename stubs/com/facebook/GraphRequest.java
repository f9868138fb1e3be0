// Stand-in for the Facebook Android SDK's GraphRequest (the SDK is not served by the package
// registries used here).
package com.facebook;

import org.json.JSONObject;

/**
 * A Graph API request, built for a token and told of its answer through a callback.
 */
public class GraphRequest {

    /** Told of the JSON answer of a request. */
    public interface GraphJSONObjectCallback {
        /**
         * @param object the answer, or null on failure
         * @param response the whole response
         */
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    /**
     * Builds a request for the token owner's own profile.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken,
            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }
}
