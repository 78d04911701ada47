/*
 * Tomcat NIO HTTP/1.1 protocol that, in init, swaps the configured keystore password for its
 * AES/CBC decryption before the base protocol initializes. The key is the first 16 bytes of the
 * encoded public key of the certificate bytes from CrtHardCode. The IV is read from config/iv.cfg
 * and cached in a static field. encript uses a fresh random IV and writes it to iv.cfg, and
 * decipher without an explicit IV reads that file. Ciphertext is carried as Base64 text.
 */
package com.huawei.dm.tools.utils;

import com.huawei.dm.tools.cms.CrtHardCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 初始化前解密密钥库口令的Http11协议
 *
 */
public class Http11ProtocolWithKeystore extends Http11NioProtocol {

    private static final Logger LOGGER = LogManager.getLogger(Http11ProtocolWithKeystore.class);

    private static final String AES = "AES";

    private static final String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";

    private static final int IV_BYTE_NUMBER = 16;

    private static final int KEY_BYTE_NUMBER = 16;

    /**
     * The cached IV stays null until a read succeeds, so every lookup retries the file while it is
     * missing or empty.
     */
    private static byte[] iv = null;

    private static final Charset DEFAULT_CHARSET = Charset.defaultCharset();

    private static String ivPath;

    static {
        try {
            // If the classpath root cannot be resolved, ivPath stays null; later opens of the IV
            // file then throw and are logged by their generic catch blocks.
            ivPath = Http11ProtocolWithKeystore.class.getResource("/").toURI().getPath() + "config" + File.separator + "iv.cfg";
        } catch (Exception e) {
            LOGGER.error("get path error " + "{}", e);
        }
    }

    private static void parseIVFile() {
        InputStream in = null;
        try {
            in = new FileInputStream(ivPath);
            byte[] bytes = new byte[IV_BYTE_NUMBER];
            if (in != null) {
                int available = in.available();
                // A single read of up to 16 bytes is made; anything in the file past 16 bytes is
                // ignored.
                if (available > 0 && in.read(bytes) > 0) {
                    iv = bytes;
                }
            }
        } catch (IOException ioe) {
            LOGGER.error("IV File IO Exception." + ioe);
        } catch (Exception e) {
            LOGGER.error("iv file is not exist." + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    LOGGER.error("close io input stream error!" + ex);
                }
            }
        }
    }

    private static byte[] getIvFromFile() {
        if (iv == null) {
            parseIVFile();
        }
        return iv;
    }

    /**
     * 获取密钥，取证书公钥编码的前16字节
     *
     * @return 密钥
     */
    private static byte[] getKey() throws IOException, URISyntaxException, GeneralSecurityException {
        Optional<X509Certificate> certificateOpt = CrtUtil.getInstance().readCertBuf(CrtHardCode.getCertificationBytes());
        // get throws NoSuchElementException when the bytes are not an X.509 certificate. getKey is
        // only called inside the try blocks of encript and decipher, which then return null.
        byte[] keys = certificateOpt.get().getPublicKey().getEncoded();
        byte[] key = new byte[KEY_BYTE_NUMBER];
        // The encoded key must be at least 16 bytes, or arraycopy throws. The copied 16 bytes form
        // an AES-128 key.
        System.arraycopy(keys, 0, key, 0, KEY_BYTE_NUMBER);
        return key;
    }

    /**
     * 获取iv
     *
     * @return iv
     */
    private static byte[] getIV() {
        return getIvFromFile();
    }

    /**
     * 生成随机数
     *
     * @return 生成的随机数
     */
    private static byte[] generateRandom() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[IV_BYTE_NUMBER];
        random.nextBytes(bytes);
        return bytes;
    }

    private static void writeRandomIV(byte[] bytes) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(ivPath);
            out.write(bytes);
            out.flush();
        } catch (IOException ioe) {
            LOGGER.error("Write Random Error." + ioe);
        } catch (Exception e) {
            LOGGER.error("iv file is not exist." + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.error("Write Random Error." + e);
                }
            }
        }
    }

    @Override
    public void init() {
        // With a null IV, decipher falls back to the IV from iv.cfg. If decryption fails, it
        // returns null and that null becomes the keystore password.
        String realpassword = decipher(getKeystorePass(), null);
        setKeystorePass(realpassword);
        try {
            // Any failure from the base init is rethrown unchecked, so the connector does not
            // start.
            super.init();
        } catch (Exception e) {
            LOGGER.error("Init error!" + e);
            throw new IllegalStateException("Init error!", e);
        }
    }

    /**
     * Encrypts the text in the platform default charset and returns Base64 ciphertext, or null for
     * null input or any failure.
     */
    public static String encript(String string) {
        if (string == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
            SecretKey secretKey = new SecretKeySpec(getKey(), AES);
            byte[] newRandomIV = generateRandom();
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(newRandomIV));
            byte[] doFinal = cipher.doFinal(string.getBytes(DEFAULT_CHARSET));
            // The IV file is overwritten only after doFinal succeeds, so a failed encryption
            // leaves the stored IV unchanged.
            writeRandomIV(newRandomIV);
            // Base64 output is pure ASCII, so ISO-8859-1 maps each byte to one char and decipher's
            // getBytes("8859_1") restores the bytes exactly.
            return new String(Base64.encodeBase64(doFinal), "8859_1");
        } catch (Exception e) {
            LOGGER.error("Encript error." + e);
            return null;
        }
    }

    public static String decipher(String str, byte[] iv) {
        if (str == null) {
            LOGGER.error("Decipher error");
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
            SecretKey secretKey = new SecretKeySpec(getKey(), AES);
            // The iv parameter shadows the static field; passing null selects the IV from iv.cfg.
            if (iv == null) {
                iv = getIV();
            }
            // In CBC mode the IV affects only the first 16-byte block. A mismatched IV can
            // therefore decrypt without an exception and yield text whose first 16 bytes differ.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] bytes = null;
            try {
                bytes = str.getBytes("8859_1");
            } catch (UnsupportedEncodingException ignored) {
                return null;
            }
            byte[] result = cipher.doFinal(Base64.decodeBase64(bytes));
            // The bytes are decoded with the platform default charset, as in encript, so
            // encryption and decryption must run under the same default charset.
            return new String(result, DEFAULT_CHARSET);
        } catch (Exception e) {
            LOGGER.error("Decipher error." + e);
            return null;
        }
    }
}
