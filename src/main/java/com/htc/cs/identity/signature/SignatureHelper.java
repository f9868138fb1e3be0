/*
 * Reads the signing certificates of an installed package when constructed and returns a SHA-1
 * digest of the first one, either as raw bytes or as hex text. An unknown package is logged and
 * treated as having no signatures, so both getters then return null instead of throwing.
 */
package com.htc.cs.identity.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.htc.cs.identity.IdentityLoggerFactory;
import com.htc.lib1.cs.Hex;
import com.htc.lib1.cs.logging.HtcLogger;

public class SignatureHelper {
	private HtcLogger mLogger = new IdentityLoggerFactory(this).create();
	private Signature[] mSignatures;

	public SignatureHelper(final Context context, final String packageName) {
		if (context == null) {
			throw new IllegalArgumentException("'context' is null.");
		} else if (TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException("'packageName' is null or empty.");
		}

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			mSignatures = packageInfo.signatures;
		} catch (PackageManager.NameNotFoundException e) {
			mLogger.error(e);
			// An empty array, rather than null, lets getSha1Hash simply check the length.
			mSignatures = new Signature[0];
		}
	}

	public byte[] getSha1Hash() {
		byte[] sha1 = null;
		if (mSignatures.length > 0) {
			// Only the first signature is hashed; any further certificates are ignored.
			Signature signature = mSignatures[0];
			sha1 = Sha1.getSha1HashBinary(signature.toByteArray());
		}
		return sha1;
	}

	public String getHexSha1HashString() {
		byte[] sha1 = getSha1Hash();
		return sha1 != null ? Hex.encodeHexString(sha1) : null;
	}
}
