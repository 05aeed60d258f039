/*
 * Encrypts a string with AES/ECB/PKCS5Padding under the caller's key and returns the ciphertext
 * Base64-encoded.
 */
package com.zenlara.qdriver.netty.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the requests sent to the head unit.
 */
public class AESUtil {
    /**
     * @param key 16-byte key
     * @return the AES-encrypted text as Base64
     */
    public static String qdc_encrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes must number 16, 24 or 32, else init throws InvalidKeyException; a
        // non-ASCII character counts as several bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }
}
