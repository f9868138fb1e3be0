package com.htc.lib1.cs.account;

import android.content.Context;

/**
 * Creates {@link HtcAccountManager} instances.
 */
public class HtcAccountManagerCreator {

    private static final HtcAccountManagerCreator sInstance = new HtcAccountManagerCreator();

    private HtcAccountManagerCreator() {
    }

    /**
     * @return The creator.
     */
    public static HtcAccountManagerCreator get() {
        return sInstance;
    }

    /**
     * Creates an account manager for the authenticator of type "com.htc.cs" itself. It works
     * directly on the system {@link android.accounts.AccountManager}, which lets the
     * authenticator's own package add accounts and read and write passwords, user data and
     * tokens.
     *
     * @param context Must not be {@code null}.
     * @return The account manager.
     */
    public HtcAccountManager createAsAuthenticator(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        return new SystemHtcAccountManager(context);
    }
}
