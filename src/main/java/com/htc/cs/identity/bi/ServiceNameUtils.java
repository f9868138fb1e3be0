/*
 * Builds and parses service names made of a package plus a subname that starts with a colon, e.g.
 * "pkg" and ":sync" give "pkg:sync". It also carries such a name between Bundles and Intents under
 * the extra key com.htc.cs.identity.SOURCE_SERVICE. The builders validate strictly and throw
 * IllegalArgumentException, while the readers return null for a null Bundle or Intent or a missing
 * extra.
 */
package com.htc.cs.identity.bi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class ServiceNameUtils {

    /**
     * The package part comes from the context, so the result always names a service of the calling
     * app's own package.
     */
    public static String getIdentityServiceName(Context context, String subname) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        if (TextUtils.isEmpty(subname)) {
            throw new IllegalArgumentException("'subname' is null or empty.");
        }

        if (!subname.startsWith(":")) {
            throw new IllegalArgumentException("Invalid 'subname': " + subname);
        }

        return context.getPackageName() + subname;
    }


    public static String appendSubname(String sourcePackage, String subname) {
        if (TextUtils.isEmpty(sourcePackage)) {
            throw new IllegalArgumentException("'sourcePackage' is null or empty.");
        }

        // A colon here would make the joined name ambiguous, since extractPackageName splits at
        // the first colon.
        if (sourcePackage.contains(":")) {
            throw new IllegalArgumentException("Invalid 'sourcePackage': " + sourcePackage);
        }

        if (TextUtils.isEmpty(subname)) {
            throw new IllegalArgumentException("'subname' is null or empty.");
        }

        if (!subname.startsWith(":")) {
            throw new IllegalArgumentException("Invalid 'subname': " + subname);
        }

        return sourcePackage + subname;
    }


    public static String getSourceService(Bundle args) {
        return args != null ? args.getString("com.htc.cs.identity.SOURCE_SERVICE") : null;
    }


    public static String getSourceService(Intent intent) {
        // getExtras may return null, and the Bundle overload then returns null as well.
        return intent != null ? getSourceService(intent.getExtras()) : null;
    }


    /**
     * args must be non-null when sourceService is non-empty, or putString throws
     * NullPointerException. A null or empty name leaves args unchanged.
     */
    public static Bundle passSourceService2Bundle(Bundle args, String sourceService) {
        if (!TextUtils.isEmpty(sourceService)) {
            args.putString("com.htc.cs.identity.SOURCE_SERVICE", sourceService);
        }

        return args;
    }


    public static Intent passSourceService2Intent(Intent intent, String sourcePackage) {
        if (!TextUtils.isEmpty(sourcePackage)) {
            intent.putExtra("com.htc.cs.identity.SOURCE_SERVICE", sourcePackage);
        }

        return intent;
    }


    /**
     * Unlike the String overload, this copies an empty string too; only a null value is skipped.
     */
    public static Intent passSourceService2Intent(Intent toIntent, Bundle args) {
        String sname = getSourceService(args);
        if (sname != null) {
            toIntent.putExtra("com.htc.cs.identity.SOURCE_SERVICE", sname);
        }

        return toIntent;
    }


    public static Intent passSourceService2Intent(Intent toIntent, Intent fromIntent) {
        return fromIntent != null ? passSourceService2Intent(toIntent, fromIntent.getExtras()) : toIntent;
    }


	/**
	 * @throws IllegalArgumentException
	 *             If sourceService is null or empty.
	 */
    public static String extractPackageName(String sourceService) {
        if (TextUtils.isEmpty(sourceService)) {
        	throw new IllegalArgumentException("'sourceService' is null or empty.");
        }

        // Splits at the first colon: "pkg:sync" gives "pkg", "pkg:a:b" gives "pkg", and a name
        // with no colon is returned whole.
        int end = sourceService.indexOf(':');
        return end != -1 ? sourceService.substring(0, end) : sourceService;
    }

    public static String extractSubname(String sourceService) {
        if (TextUtils.isEmpty(sourceService)) {
            throw new IllegalArgumentException("'sourceService' is null or empty.");
        }

        int start = sourceService.indexOf(':');
        // Keeps the colon, so "pkg:sync" gives ":sync". A trailing colon ("pkg:") fails the length
        // test and, like a name with no colon, gives null.
        return (start >= 0 && sourceService.length() > start + 1) ? sourceService.substring(start) : null;
    }

}
