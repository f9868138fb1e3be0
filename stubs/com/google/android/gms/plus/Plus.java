// Stand-in for Google Play services' Plus API entry point (Play services is not served by the
// package registries used here).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The Plus API.
 */
public final class Plus {

    /** Adds the Plus API to a client. */
    public static final Api API = new Api("Plus.API");

    private Plus() {
    }

    /** Account operations of the Plus API. */
    public static final class AccountApi {

        private AccountApi() {
        }

        /**
         * Forgets the account the user picked for the app. The stand-in's clients always connect
         * as the account they were built with (or the device's signed-in user), so no pick is
         * remembered.
         */
        public static void clearDefaultAccount(GoogleApiClient googleApiClient) {
        }
    }
}
