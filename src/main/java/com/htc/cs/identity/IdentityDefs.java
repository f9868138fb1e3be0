package com.htc.cs.identity;

import java.util.Arrays;
import java.util.List;

public class IdentityDefs {
	/**
	 * Lock object used as synchronized object in account change related operations.
	 */
	public static final Object ACCOUNT_CHANGE_LOCK = new Object();
	/**
	 * Scopes the stored token must cover before in-app requests use the cache or refresh path.
	 */
	public static final List<String> OAUTH_IDENTITY_SCOPE_LIST = Arrays.asList(
			"issuetoken",
			"email",
			"birthday",
			"profile.write"
			);
}
