package com.htc.lib1.cs;

import org.bouncycastle.crypto.digests.WhirlpoolDigest;

import java.nio.charset.StandardCharsets;

/**
 * Computes Whirlpool hashes.
 */
public class Whirlpool {

    /**
     * @param input The text to hash; its UTF-8 bytes are hashed.
     * @return The 512-bit Whirlpool hash as 128 upper-case hex digits.
     */
    public static String getWhirlpoolHash(String input) {
        byte[] data = input.getBytes(StandardCharsets.UTF_8);
        WhirlpoolDigest digest = new WhirlpoolDigest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        return Hex.encodeHexString(hash);
    }
}
