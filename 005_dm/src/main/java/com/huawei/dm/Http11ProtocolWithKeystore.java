/*
 * Tomcat NIO HTTP/1.1 protocol whose init decrypts the keystorePass attribute before the connector
 * starts; the static encript produces that value for the replacement tool. Both directions use
 * AES/CBC/PKCS5Padding with a 16-byte key cut from the encoded public key of a certificate read
 * from KEY_PATH. They use a 16-byte IV kept in iv.cfg under the working directory. encript writes
 * a new random IV to that file on each success, while decryption loads the file only while the
 * static cache is still null. Ciphertext travels as Base64 text read and written as ISO-8859-1.
 */
package com.huawei.dm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * this class extends the Http11NioProtocol class to invoke the password encrypt/decrypt methods
 */
public class Http11ProtocolWithKeystore extends Http11NioProtocol {
    
    private static Logger log = LogManager.getLogger(Http11ProtocolWithKeystore.class);
    private static final String AES = "AES";
    private static final String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";
    private static final int IV_BYTE_NUMBER = 16;
    private static final int KEY_BYTE_NUMBER = 16;
    private static String key = null;
    /**
     * Cached IV, filled lazily by parseIVFile; it stays null while the file is missing or empty.
     */
    private static byte[] iv = null;
    private static String classpath = System.getProperty("user.dir");
    private static String prefixPath = classpath + File.separator + File.separator;
    private static final String IV_PATH = prefixPath + "iv.cfg";
    private static final String KEY_PATH = prefixPath + "CrtHardCode";
    private static final Charset DEFAULT_CHARSET = Charset.defaultCharset();
    
    /**
     * Reads up to IV_BYTE_NUMBER bytes from the IV file and caches them only when at least one
     * byte was read. A missing file raises FileNotFoundException, an IOException, so it is logged
     * by the first handler and iv stays null.
     */
    private static void parseIVFile() {
        InputStream in = null;
        try {
            in = new FileInputStream(IV_PATH);
            byte[] ivStr = new byte[IV_BYTE_NUMBER];
            if ((in != null && in.available() > 0) && (in.read(ivStr) > 0)) {
                iv = ivStr;
            }
        } catch (IOException e) {
            log.error("IV File IO Exception.");
        } catch (Exception e) {
            log.error("iv file is not exist.");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error("close io input stream error!");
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
     * The key depends only on the certificate file, so repeated calls give the same bytes. An
     * empty Optional makes get() throw NoSuchElementException, which reaches the catch-all
     * handlers in encript or decipher.
     */
    private static byte[] getKey()
        throws IOException, URISyntaxException, GeneralSecurityException {
        String path = KEY_PATH;
        Optional<X509Certificate> crtHardCode =
            Util.getInstance().readCertBuf(BuildHardCode.getCertificationBytes(path));
        PublicKey publicKey = crtHardCode.get().getPublicKey();
        byte[] keyBytes = publicKey.getEncoded();
        byte[] keyValue = new byte[KEY_BYTE_NUMBER];
        // Keeps the first 16 bytes of the DER-encoded key, giving a 128-bit AES key.
        System.arraycopy(keyBytes, 0, keyValue, 0, keyValue.length);
        return keyValue;
    }
    
    private static byte[] getIV() {
        return getIvFromFile();
    }
    
    private static byte[] generateRandom() {
        SecureRandom random = new SecureRandom();
        byte[] bytes_random = new byte[IV_BYTE_NUMBER];
        random.nextBytes(bytes_random);
        return bytes_random;
    }
    
    /**
     * Overwrites the IV file. Any failure is rethrown as IllegalStateException, which encript
     * catches and turns into a null result.
     */
    private static void writeRandomIV(byte[] iv) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(IV_PATH);
            out.write(iv);
            out.flush();
        } catch (IOException e) {
            log.error("Write Random Error.");
            throw new IllegalStateException(e);
        } catch (Exception e) {
            log.error("iv file is not exist.");
            throw new IllegalStateException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error("Write Random Error.");
                }
            }
        }
    }
    
    /**
     * Decrypts the configured keystore password before initializing the protocol.
     */
    @Override
    public void init() {
        // decipher returns null on any failure, in which case keystorePass is set to null before
        // super.init() runs.
        this.setKeystorePass(decipher(this.getKeystorePass(), null));
        try {
            super.init();
        } catch (Exception e) {
            log.error("Init error!");
            throw new IllegalStateException("Init error!", e);
        }
    }
    
    /**
     * Use secret key and a random IV for encryption; the IV is stored in the IV file.
     * 
     * @param secretMsg
     *            plain text data
     * @return Base64 encoded encrypted data, or null on failure
     */
    public static String encript(String secretMsg) {
        if (null == secretMsg) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
            SecretKeySpec keySpec = new SecretKeySpec(getKey(), AES);
            byte[] ran_iv = generateRandom();
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ran_iv));
            byte[] byteMsg = cipher.doFinal(secretMsg.getBytes(DEFAULT_CHARSET));
            // Written only after doFinal succeeds, so a failed encryption does not replace the IV
            // that the current stored password needs.
            writeRandomIV(ran_iv);
            // Base64 output is ASCII, and ISO-8859-1 maps each byte to one char, so decipher can
            // recover the same bytes.
            return new String(Base64.encodeBase64(byteMsg), "8859_1");
        } catch (Exception e) {
            log.error("Encript error.");
        }
        return null;
    }
    
    public static String decipher(String secretMsgStr, byte[] iv) {
        if (null == secretMsgStr) {
            log.error("Decipher error.");
            return null;
        }
        
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
            SecretKeySpec keySpec = new SecretKeySpec(getKey(), AES);
            // Reassigning the parameter only changes the local reference; a caller-supplied IV
            // overrides the file.
            if (null == iv) {
                iv = getIV();
            }
            
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            final byte[] secretMsg;
            try {
                // Reverses the ISO-8859-1 conversion done in encript before Base64 decoding.
                secretMsg = (secretMsgStr.getBytes("8859_1"));
            } catch (UnsupportedEncodingException e) {
                log.error("Decipher UnsupportedEncodingException error.");
                return null;
            }
            // A wrong key or IV usually fails the padding check and throws here, giving null
            // through the catch below.
            final byte[] msg = cipher.doFinal(Base64.decodeBase64(secretMsg));
            return new String(msg, DEFAULT_CHARSET);
        } catch (Exception e) {
            log.error("Decipher error.");
        }
        return null;
    }
    
}
