package com.htc.lib1.cs.account;

import android.content.Intent;

/**
 * Thrown when the authenticator cannot issue a token without the user, and answers with an
 * {@link Intent} of the activity that lets the user sign in again.
 */
public class RecoverableAuthenticationFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Intent mIntent;

    /**
     * @param intent The intent the authenticator returned.
     */
    public RecoverableAuthenticationFailureException(Intent intent) {
        super("User interaction is required to authenticate.");
        mIntent = intent;
    }

    /**
     * @return The intent of the activity to start to recover.
     */
    public Intent getIntent() {
        return mIntent;
    }
}
