package com.htc.cs.identity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.htc.cs.identity.bi.ServiceNameUtils;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cs.logging.HtcLogger;

/**
 * Helper class for sending HTC Identity broadcasts.
 * <p >Receivers need the following declarations in AndroidManifest.xml:</p>
 * <pre>
 * {@code
 * <uses-permission android:name="com.htc.cs.identity.permission.RECEIVE_BROADCAST" />
 * &lt;receiver
 *   android:name=".YourReceiver"&gt;
 *   &lt;intent-filter&gt;
 *     &lt;action android:name="com.htc.cs.identity.ADD_ACCOUNT_COMPLETED" /&gt;
 *   &lt;/intent-filter&gt;
 *   &lt;intent-filter&gt;
 *     &lt;action android:name="com.htc.cs.identity.ADD_ACCOUNT_CANCELED" /&gt;
 *   &lt;/intent-filter&gt;
 *   &lt;intent-filter&gt;
 *     &lt;action android:name="com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED" /&gt;
 *   &lt;/intent-filter&gt;
 *   &lt;intent-filter&gt;
 *     &lt;action android:name="com.htc.cs.identity.AUTH_TOKEN_RENEWED" /&gt;
 *   &lt;/intent-filter&gt;
 * &lt;/receiver&gt;
 * }
 * </pre>
 */
public class BroadcastUtils {
	/**
	 * One logger shared by every broadcast sent from this class.
	 */
	private static HtcLogger sLogger = new IdentityLoggerFactory(BroadcastUtils.class).create();

	/**
	 * Broadcasted when an HTC Account has been added successfully.
	 * @param context The context in which to send the broadcast.
	 * @param sourceService The source add-account service which sends this broadcast.
	 */
	public static void addAccountCompleted(Context context, String sourceService) {
		// All arguments are checked before anything is built, so bad input throws
		// IllegalArgumentException and sends nothing.
		if(context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}
		if(TextUtils.isEmpty(sourceService)) {
			throw new IllegalArgumentException("'sourceService' is null or empty.");
		}
		// Receivers get the package derived from the service name, not the service name itself.
		String sourcePackage = ServiceNameUtils.extractPackageName(sourceService);
		Intent intent = new Intent("com.htc.cs.identity.ADD_ACCOUNT_COMPLETED");
		intent.putExtra("com.htc.cs.identity.SOURCE_PACKAGE", sourcePackage);
		sendBroadcast(context, intent);
	}

	/**
	 * Broadcasted when the add-account action is canceled.
	 * @param context The context in which to send the broadcast.
	 * @param sourceService The source add-account service which sends this broadcast.
	 */
	public static void addAccountCanceled(Context context, String sourceService) {
		if(context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}
		if(TextUtils.isEmpty(sourceService)) {
			throw new IllegalArgumentException("'sourceService' is null or empty.");
		}
		String sourcePackage = ServiceNameUtils.extractPackageName(sourceService);
		Intent intent = new Intent("com.htc.cs.identity.ADD_ACCOUNT_CANCELED");
		intent.putExtra("com.htc.cs.identity.SOURCE_PACKAGE", sourcePackage);
		sendBroadcast(context, intent);
	}

	/**
	 * Broadcasted when an HTC Account has been removed successfully.
	 * @param context The context in which to send the broadcast.
	 */
	public static void removeAccountCompleted(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}
		Intent intent = new Intent("com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED");
		sendBroadcast(context, intent);
	}

	/**
	 * Broadcasted when a new authToken is retrieved from the account service.
	 * @param context The context in which to send the broadcast.
	 * @param authTokenType The authToken type which is renewed
	 */
	public static void authTokenRenewed(Context context, String authTokenType) {
		if(context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}
		if(TextUtils.isEmpty(authTokenType)) {
			throw new IllegalArgumentException("'authTokenType' is null or empty.");
		}
		Intent intent = new Intent("com.htc.cs.identity.AUTH_TOKEN_RENEWED");
		intent.putExtra("com.htc.cs.identity.AUTHTOKEN_TYPE", authTokenType);
		sendBroadcast(context, intent);
	}

	/**
	 * Broadcasted when the user's sign-in account has changed.
	 * <p >Sends a remove-account broadcast followed by an add-account broadcast, both marked as an account change.</p>
	 * @param sourceService The source add-account service which sends this broadcast.
	 */
	public static void signedInAccountChanged(Context context, String sourceService) {
		// Both arguments are checked up front, so neither broadcast goes out if either check
		// fails.
		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		}
		if (TextUtils.isEmpty(sourceService)) {
			throw new IllegalArgumentException("'sourceService' is null or empty.");
		}
		String sourcePackage = ServiceNameUtils.extractPackageName(sourceService);

		// Removal is sent before addition so receivers drop the old account before they see the
		// new one.
		Intent removeAccountComlIntent = new Intent("com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED");
		// ACCOUNT_CHANGED tells receivers this removal is half of a switch, not a plain sign-out.
		removeAccountComlIntent.putExtra("com.htc.cs.identity.ACCOUNT_CHANGED", true);
		sendBroadcast(context, removeAccountComlIntent);

		Intent addAccountComplIntent = new Intent("com.htc.cs.identity.ADD_ACCOUNT_COMPLETED");
		addAccountComplIntent.putExtra("com.htc.cs.identity.SOURCE_PACKAGE", sourcePackage);
		// Paired with the flag on the removal, so receivers can treat both broadcasts as one
		// account change.
		addAccountComplIntent.putExtra("com.htc.cs.identity.ACCOUNT_CHANGED", true);
		sendBroadcast(context, addAccountComplIntent);
	}

	/**
	 * Every broadcast in this class goes through here, so flags and the permission are applied the
	 * same way to each.
	 */
	private static void sendBroadcast(Context context, Intent intent) {
		// Without this flag, packages in the stopped state (never launched or force-stopped) would
		// not receive the broadcast.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Intent resolution is logged only on debug builds.
		if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
		}
		// Logged after the flags are added, so the log shows the intent exactly as sent.
		sLogger.verboseS(intent);
		// Only receivers holding RECEIVE_BROADCAST get the intent, matching the manifest
		// declaration in the class comment.
		context.sendBroadcast(intent, "com.htc.cs.identity.permission.RECEIVE_BROADCAST");
	}
}
