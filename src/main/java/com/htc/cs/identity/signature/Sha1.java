package com.htc.cs.identity.signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest of raw bytes, such as a signing certificate.
 */
public class Sha1 {

    /**
     * Returns the 20-byte SHA-1 digest of {@code input}.
     */
    public static byte[] getSha1HashBinary(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(input);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
