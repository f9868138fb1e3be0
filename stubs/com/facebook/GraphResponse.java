// Stand-in for the Facebook Android SDK's GraphResponse (the SDK is not served by the package
// registries used here).
package com.facebook;

/**
 * Answer to a Graph API request.
 */
public class GraphResponse {

    GraphResponse() {
    }
}
