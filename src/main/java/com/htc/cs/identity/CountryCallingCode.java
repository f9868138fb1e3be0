/*
 * Immutable value that pairs a country's numeric calling code with its ISO code, display name and
 * identity region, and formats them as labels; its private fields are set only in the protected
 * constructor.
 */
package com.htc.cs.identity;

import com.htc.lib1.cs.account.IdentityRegion;

public class CountryCallingCode {
	private int mCallingCode;
	private String mDisplayName;
	private String mISOCode;
	private IdentityRegion mIdentityRegion;

	protected CountryCallingCode(int callingCode, String isoCode, String displayName, IdentityRegion identityRegion) {
		mCallingCode = callingCode;
		mISOCode = isoCode;
		mDisplayName = displayName;
		mIdentityRegion = identityRegion;
	}

	public int getCallingCode() {
		return mCallingCode;
	}

	public IdentityRegion getRegion() {
		return mIdentityRegion;
	}

	/**
	 * Gets the 2-letter ISO code.
	 */
	public String getISOCode() {
		return mISOCode;
	}

	/**
	 * Returns this CountryCallingCode in the format: "display_name (+calling_code)"
     */
	public String toFullName() {
		// Example: display name France with calling code 33 gives "France (+33)";
		// findCallingCodeByFullName matches against this exact string.
		return String.format("%s (+%s)", mDisplayName, mCallingCode);
	}

	/**
	 * Returns this CountryCallingCode in the format: "ISO_CODE (+calling_code)"
     */
	public String toShortName() {
		// Same pattern with the ISO code instead of the name, e.g. "FR (+33)".
		return String.format("%s (+%s)", mISOCode, mCallingCode);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(getClass().getSimpleName());
		builder.append(" {");
		builder.append("callingCode=\"").append(mCallingCode).append("\"");
		builder.append(",isoCode=\"").append(mISOCode).append("\"");
		builder.append(",display=\"").append(mDisplayName).append("\"");
		builder.append("}");
		return builder.toString();
	}
}
