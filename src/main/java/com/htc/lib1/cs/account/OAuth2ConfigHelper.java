package com.htc.lib1.cs.account;

import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Gives the default OAuth2 client of an app that asks the authenticator for tokens.
 */
public class OAuth2ConfigHelper {

    /** Scopes granted to an app's default client. */
    public static final String DEFAULT_SCOPES = "email profile";

    private final Context mContext;

    /**
     * @param context Must not be {@code null}.
     */
    public OAuth2ConfigHelper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        mContext = context;
    }

    /**
     * The default client of an installed app. Its id is the name-based UUID (version 3) of the
     * UTF-8 bytes of the package name, so every install of the same package gets the same id;
     * its scopes are {@link #DEFAULT_SCOPES}.
     *
     * @param packageName Package name of the app.
     * @return The client.
     * @throws PackageManager.NameNotFoundException If the package is not installed.
     */
    public AuthClient getDefaultAuthClient(String packageName)
            throws PackageManager.NameNotFoundException {
        if (packageName == null) {
            throw new PackageManager.NameNotFoundException("'packageName' is null.");
        }
        mContext.getPackageManager().getPackageInfo(packageName, 0);
        AuthClient client = new AuthClient();
        client.id = UUID.nameUUIDFromBytes(packageName.getBytes(Charset.forName("UTF-8"))).toString();
        client.scopes = DEFAULT_SCOPES;
        return client;
    }

    /**
     * An OAuth2 client: its id and its space-separated scopes.
     */
    public static class AuthClient {
        public String id;
        public String scopes;
    }
}
