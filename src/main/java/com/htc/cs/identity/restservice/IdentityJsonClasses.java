package com.htc.cs.identity.restservice;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * JSON answers of the token, virtual-account and Sina Weibo servers; the field names are the JSON
 * names.
 */
public class IdentityJsonClasses {

    private IdentityJsonClasses() {
    }

    /**
     * An access token granted to an app.
     */
    public static class WAccessToken {
        public String access_token;
        /** Lifetime in seconds. */
        public long expires_in;
    }

    /**
     * A new auth key with its refresh token.
     */
    public static class WMasterToken {
        public String access_token;
        public String refresh_token;
        /** Lifetime of the auth key in seconds. */
        public long expires_in;
        /** Space-separated scopes of the auth key. */
        public String scope;

        /**
         * @return The scopes of the auth key; empty if the answer lists none.
         */
        public Set<String> getScopes() {
            Set<String> scopes = new HashSet<String>();
            if (scope != null) {
                for (String s : scope.trim().split("\\s+")) {
                    if (!s.isEmpty()) {
                        scopes.add(s);
                    }
                }
            }
            return Collections.unmodifiableSet(scopes);
        }
    }

    /**
     * The public profile of a Sina Weibo user.
     */
    public static class WBasicSinaProfile {
        public String screen_name;
    }

    /**
     * A token of the virtual-account server.
     */
    public static class WVirtualAccountToken {
        public String uid;
        public String v_token;
    }
}
