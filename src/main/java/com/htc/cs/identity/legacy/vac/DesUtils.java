package com.htc.cs.identity.legacy.vac;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the values of the legacy virtual-account store. Each stored value is the Base64 text of
 * a DES/ECB/PKCS5Padding cipher text of the UTF-8 value; the DES key is the first 8 bytes of the
 * UTF-8 key string, padded with zero bytes when the string is shorter.
 */
public class DesUtils {

    private final SecretKeySpec mKey;

    public DesUtils(String key) {
        mKey = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES");
    }

    /**
     * Returns the plain value, or null when the text is not Base64 or does not decrypt with this
     * key, so that the caller can try another key.
     */
    public String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKey);
            byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
