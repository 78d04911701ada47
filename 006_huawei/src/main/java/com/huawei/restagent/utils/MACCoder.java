/*
 * Computes an HMAC-SHA256 of a byte array and returns it as a lower-case hex string, two digits
 * per byte, so the 32-byte digest becomes 64 characters.
 */
package com.huawei.restagent.utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Message authentication codes.
 */
public class MACCoder {

    private static final String HMAC_SHA256 = "HmacSHA256";

    /**
     * HMAC-SHA256 of data under key, as lower-case hex.
     */
    public static String encodeHmacSHA256(byte[] data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance(HMAC_SHA256);
        mac.init(new SecretKeySpec(key, HMAC_SHA256));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data)) {
            // The %02x format pads each byte to two digits and treats a negative byte as unsigned,
            // so 0x0a gives "0a" and -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
