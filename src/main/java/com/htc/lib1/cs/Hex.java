package com.htc.lib1.cs;

/**
 * Custom Hex helper which converts a byte array to an upper-case hex String.
 *
 */
public class Hex {

    public static String encodeHexString( final byte[] input ) {
        if (input == null || input.length == 0)
            throw new IllegalArgumentException("'input' is null or empty.");

        final char[] val = new char[input.length * 2];
        final String hex = "0123456789ABCDEF";

        for (int i = 0; i < input.length; ++i) {
            // Masking stops sign extension: byte -1 becomes 255, encoded as "FF" instead of a
            // negative index.
            final int b = input[i] & 0xFF;
            val[i * 2] = hex.charAt(b >>> 4);
            val[i * 2 + 1] = hex.charAt(b & 0x0F);
        }

        return String.valueOf(val);
    }
}
