package com.htc.cs.identity.workaround;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

/**
 * Marks one account as visible to each package in a fixed list, so those apps can see it through
 * AccountManager.
 */
public class AccountVisibilityHelper {
    private static final String[] whiteListPackages = new String[]{
            "com.htc.aiclient",
            "com.socogame.ppc"
    };

    public static void setWhiteListPackageAccountVisible(Context context, Account account) {
        // Per-package account visibility exists only from Android O (API 26); on older versions
        // the method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AccountManager am = AccountManager.get(context);
            for (String packageName : whiteListPackages) {
                am.setAccountVisibility(account, packageName, AccountManager.VISIBILITY_VISIBLE);
            }
        }
    }
}
