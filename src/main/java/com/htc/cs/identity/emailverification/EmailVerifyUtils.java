/*
 * Builds the result Bundle an account authenticator returns when the user's email is unverified.
 * It holds a KEY_INTENT that launches UserEmailUnverifiedActivity with the authenticator response
 * and calling package, plus a localized auth-failed message.
 */
package com.htc.cs.identity.emailverification;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.cs.identity.R;
import com.htc.cs.identity.activity.UserEmailUnverifiedActivity;
import com.htc.cs.identity.bi.ServiceNameUtils;

public class EmailVerifyUtils {

	/**
	 * Uses the options' KEY_ANDROID_PACKAGE_NAME as both the calling and the source package.
	 * Options must be non-null because they are read before any argument check.
	 */
	public static Bundle getUserEmailUnverifiedActivity(Context packageContext,
			AccountAuthenticatorResponse accountAuthenticatorResponse, Bundle options) {
		return getUserEmailUnverifiedActivity(packageContext, accountAuthenticatorResponse,
				options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME),
				options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME));
	}

	public static Bundle getUserEmailUnverifiedActivity(Context packageContext,
			AccountAuthenticatorResponse accountAuthenticatorResponse, String callingPackage,
			String sourcePackageName) {

		if (packageContext == null) throw new IllegalArgumentException("'packageContext' is null.");

		if (accountAuthenticatorResponse == null)
			throw new IllegalArgumentException("'response' is null.");

		Bundle ret = new Bundle();

		Intent i = new Intent(packageContext, UserEmailUnverifiedActivity.class);
		i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);
		i.putExtra(AccountManager.KEY_ANDROID_PACKAGE_NAME, callingPackage);

		// The source service is recorded only for a non-empty name, so options without a package
		// name add no source extra.
		if (!TextUtils.isEmpty(sourcePackageName)) {
			ServiceNameUtils.passSourceService2Intent(i, sourcePackageName);
		}

		ret.putParcelable(AccountManager.KEY_INTENT, i);
		ret.putString(AccountManager.KEY_AUTH_FAILED_MESSAGE,
				packageContext.getString(R.string.notification_des_auth_fail));

		return ret;
	}

}
