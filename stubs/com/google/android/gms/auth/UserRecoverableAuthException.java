// Stand-in for Google Play services' UserRecoverableAuthException (Play services auth is not served
// by the package registries used here).
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Getting a Google token needs the user's action, which the carried intent asks for.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private static final long serialVersionUID = 1L;

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /**
     * @return a copy of the intent that lets the user act, or null
     */
    public Intent getIntent() {
        return (mIntent == null) ? null : new Intent(mIntent);
    }
}
