package com.htc.lib1.cs.account;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

/**
 * Tells which account authenticators are installed on the device.
 */
public class SystemAuthenticatorHelper {

    private final Context mContext;

    private SystemAuthenticatorHelper(Context context) {
        mContext = context;
    }

    /**
     * @param context Must not be {@code null}.
     * @return A helper for the context.
     */
    public static SystemAuthenticatorHelper get(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        return new SystemAuthenticatorHelper(context);
    }

    /**
     * @param accountType An account type, e.g. "com.google".
     * @return True if an authenticator of that account type is installed.
     */
    public boolean systemAuthenticatorExists(String accountType) {
        for (AuthenticatorDescription description :
                AccountManager.get(mContext).getAuthenticatorTypes()) {
            if (description.type.equals(accountType)) {
                return true;
            }
        }
        return false;
    }
}
