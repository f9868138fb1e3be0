package com.htc.lib1.cs.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Formats and parses {@code application/x-www-form-urlencoded} text ("a=1&b=2"), UTF-8 encoded.
 */
public class URLEncodedUtils {

    /**
     * A name and its value.
     */
    public static class NameValuePair {
        private final String mName;
        private final String mValue;

        /**
         * @param name Name.
         * @param value Value; may be {@code null}.
         */
        public NameValuePair(String name, String value) {
            mName = name;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }
    }

    private URLEncodedUtils() {
    }

    /**
     * @param params Pairs in order.
     * @return The encoded pairs joined by '&'; a {@code null} value gives just the name.
     */
    public static String format(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(pair.getName()));
            if (pair.getValue() != null) {
                sb.append('=').append(encode(pair.getValue()));
            }
        }
        return sb.toString();
    }

    /**
     * @param text Encoded pairs such as a query or fragment; may be {@code null}.
     * @return The decoded pairs in order (empty for {@code null} or empty text); a pair without
     *         '=' has a {@code null} value.
     */
    public static List<NameValuePair> parse(String text) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (text == null || text.isEmpty()) {
            return pairs;
        }
        for (String part : text.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq < 0) {
                pairs.add(new NameValuePair(decode(part), null));
            } else {
                pairs.add(new NameValuePair(decode(part.substring(0, eq)),
                        decode(part.substring(eq + 1))));
            }
        }
        return pairs;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
