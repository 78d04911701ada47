/*
 * Hashes a password with HMAC-SHA256 through MACCoder, passing the password's UTF-8 bytes together
 * with the UTF-8 bytes of the constant HMAC256_KEY.
 */
package com.huawei.restagent.utils;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypt passwords.
 *
 */
public class MACUtil {
    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);
    // HMAC key used for password encryption
    private static final String HMAC256_KEY = "HmacSHA256";

    /**
     * Encrypt passwords.
     */
    public String encryptPassword(String password) {
        logger.info("Encrypt passwords start");
        // Stays "" if MACCoder throws, so failures reach callers as an empty result after being
        // logged rather than as an exception.
        String result = "";
        try {
            result = MACCoder.encodeHmacSHA256(password.getBytes(StandardCharsets.UTF_8),
                    HMAC256_KEY.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("Password Encryption failed.", e);
            e.printStackTrace();
        }
        logger.info("Encrypt passwords success");
        return result;
    }


}
