package com.htc.lib1.cs;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * @param str A string, typically a URI.
     * @return {@code str} if it ends with '/', otherwise {@code str} followed by '/'.
     */
    public static String ensureTrailingSlash(String str) {
        return str.endsWith("/") ? str : str + "/";
    }
}
