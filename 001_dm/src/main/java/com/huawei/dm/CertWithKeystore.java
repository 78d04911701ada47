/*
 * Decrypts Base64 text with AES/CBC/PKCS5Padding, using a key built from a fixed string prefix
 * plus bytes read from key.cfg, and an IV read from iv.cfg, both in Tomcat's conf directory. The
 * two files are read lazily on first need and cached in static fields, so later calls reuse them,
 * and a failed read leaves the cache null so the next call reads again. Any failure prints to
 * standard output and returns null, and nothing is thrown.
 */
package com.huawei.dm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 证书配置工具类 <br>
 * 对密码进行解密
 * 
 */
public class CertWithKeystore {
    // AES加密模式对应的加密Key值
    private static final String AES_KEY = "123456";

    // AES加密标识
    private static final String AES = "AES";

    // AES算法
    private static final String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";

    /**
     * 16 bytes, the AES block size that CBC requires for an IV.
     */
    private static final int IV_BYTE_NUMBER = 16; // 加密向量数组长度

    /**
     * Ten bytes from key.cfg are appended to the 6-character prefix, giving a 16-byte AES-128 key
     * when every character encodes to one byte in the platform charset.
     */
    private static final int KEY_BYTE_NUMBER = 10; // key数组长度

    /**
     * Cache of the key.cfg contents; null until parseKeyFile succeeds.
     */
    private static String key = null;

    /**
     * Cache of the iv.cfg contents; null until parseIVFile reads a non-empty file.
     */
    private static byte[] iv = null; // 加密向量

    private static String CATALINA_HOME = System.getProperty("catalina.home");

    private static String TOMCAT_CONF = CATALINA_HOME + File.separator + "conf" + File.separator;

    /**
     * Both paths depend on catalina.home, so the tool must run with that system property set.
     */
    private static final String IV_PATH = TOMCAT_CONF + "iv.cfg";

    private static final String KEY_PATH = TOMCAT_CONF + "key.cfg";

    private static PrintStream log = System.out;

    private static void parseKeyFile() {
        FileInputStream in = null;
        try {
            in = new FileInputStream(KEY_PATH);
            byte[] bytes = new byte[KEY_BYTE_NUMBER];
            // A single read of at most 10 bytes; bytes beyond the tenth in the file are ignored.
            in.read(bytes);
            key = new String(bytes);
        } catch (IOException ioe) {
            log.println("Key File IO Exception.");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    log.println("close io input stream error!");
                }
            }
        }
    }

    /**
     * Sets iv only when the file reports available bytes, so an empty iv.cfg leaves iv null.
     * Cipher.init then fails inside decipher, which returns null.
     */
    private static void parseIVFile() {
        InputStream in = null;
        try {
            in = new FileInputStream(IV_PATH);
            byte[] bytes = new byte[IV_BYTE_NUMBER];
            if (in != null) {
                int b = in.available();
                if (b > 0) {
                    // A single read fills at most 16 bytes; the whole array is kept as the IV.
                    in.read(bytes);
                    iv = bytes;
                }
            }
        } catch (IOException ioe) {
            log.println("IV File IO Exception.");
        } catch (Exception e) {
            // Covers unchecked errors; a missing file already raises FileNotFoundException, which
            // is handled by the IOException branch above.
            log.println("iv file is not exist.");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    log.println("close io input stream error!");
                }
            }

        }
    }

    /**
     * Reads the file only while the cache is empty; after one success the file is not read again
     * during this run.
     */
    private static String getKeyFromFile() {
        if (key == null) {
            parseKeyFile();
        }
        return key;
    }

    private static byte[] getIvFromFile() {
        if (iv == null) {
            parseIVFile();
        }
        return iv;
    }

    /**
     * Rebuilt on every call from the prefix and the cached file text, using the platform default
     * charset.
     */
    private static byte[] getKey() {
        return (AES_KEY + getKeyFromFile()).getBytes();
    }

    private static byte[] getIV() {
        return getIvFromFile();
    }

    /**
     * 解密密码 <br>
     */
    public static String decipher(String cipherText, byte[] iv) {
        // A non-null iv argument takes priority; only a null argument falls back to the IV from
        // iv.cfg.
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
            SecretKey secretKey = new SecretKeySpec(getKey(), AES);
            if (iv == null) {
                iv = getIV();
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            byte[] bytes = null;
            try {
                // ISO-8859-1 maps each character to exactly one byte, so the ASCII Base64 text
                // passes through unchanged.
                bytes = cipherText.getBytes("8859_1");
            } catch (UnsupportedEncodingException ignored) {
                return null;
            }
            // Base64 is decoded first, then decrypted, and the padding is checked and removed by
            // doFinal; a wrong key or IV usually fails here with a padding error.
            byte[] result = cipher.doFinal(Base64.decodeBase64(bytes));

            // The plaintext bytes are turned into a String using the platform default charset.
            return new String(result);
        } catch (Exception e) {
            // Every failure, including a missing key or IV and bad padding, ends with null.
            log.println("Decipher error.");
        }
        return null;
    }

}
