/*
 * Encrypts a string with DES/ECB/PKCS5Padding under the fixed module key and returns the
 * ciphertext as Base64; Loopback and HeadUnit decrypt with the same key.
 */
package com.zenlara.qdriver.netty.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES encryption of the requests sent to the head unit.
 */
public class DESUtil {
    /**
     * 模块密钥 (8 bytes), shared with the head unit
     */
    private static final String KEY = "QDriver1";

    /**
     * @return the DES-encrypted text as Base64 without line breaks
     */
    public static String encode(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "DES"));
        // Padding rounds up to a multiple of 8 bytes, so a 5-byte input gives 8 cipher bytes and
        // 12 Base64 characters.
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
