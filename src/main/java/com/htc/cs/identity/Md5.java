package com.htc.cs.identity;

import com.htc.lib1.cs.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a password, as the auth ticket needs it.
 */
public class Md5 {

    /**
     * Hashes the UTF-8 bytes of {@code input} and returns the 16-byte digest as 32 upper-case hex
     * digits, the same form as the project's other hex strings.
     */
    public static String getMd5Hash(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return Hex.encodeHexString(digest.digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
