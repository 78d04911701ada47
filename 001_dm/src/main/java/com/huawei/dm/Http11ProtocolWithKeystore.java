/*
 * Loads a Tomcat NIO HTTP/1.1 connector whose keystore password setting holds Base64 AES/CBC
 * ciphertext instead of the plain password. On init the configured value is deciphered and written
 * back before the connector starts. The AES key is a fixed prefix joined with characters read from
 * key.cfg, and the IV is read from iv.cfg; both files are under catalina.home/conf, and each value
 * is cached in a static field once a read succeeds. encript makes such ciphertext with a fresh
 * random IV that it saves to iv.cfg, so the stored password and iv.cfg must come from the same
 * encript call.
 */
package com.huawei.dm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.coyote.http11.Http11NioProtocol;

/**
 * NIO HTTP/1.1 protocol whose configured keystore password is stored
 * AES-encrypted and deciphered before the connector is initialised.
 */
public class Http11ProtocolWithKeystore extends Http11NioProtocol
{

    private static Log log = LogFactory.getLog(Http11ProtocolWithKeystore.class);

    /**
     * Key prefix; together with the bytes read from key.cfg it forms the AES key.
     */
    private static final String AES_KEY = "XXXXXX";

    private static final String AES = "AES";

    private static final String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";

    private static final int IV_BYTE_NUMBER = 16;

    private static final int KEY_BYTE_NUMBER = 10;

    /**
     * Cached text from key.cfg; it stays null until a read succeeds, so getKeyFromFile tries the
     * file again on each call until then.
     */
    private static String key = null;

    /**
     * Cached IV from iv.cfg; it is left null when the file is missing or empty, and then decipher
     * fails unless the caller passes its own IV.
     */
    private static byte[] iv = null;

    /**
     * catalina.home is read once when the class loads, and both config file paths below are built
     * from it.
     */
    private static String CATALINA_HOME = System.getProperty("catalina.home");

    private static String TOMCAT_CONF = CATALINA_HOME + File.separator + "conf" + File.separator;

    private final static String IV_PATH = TOMCAT_CONF + "iv.cfg";

    private final static String KEY_PATH = TOMCAT_CONF + "key.cfg";

    private static void parseKeyFile()
    {
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(KEY_PATH);
            // One read of up to ten bytes; the key text is made from the whole ten-byte array
            // using the platform default charset.
            byte bytes[] = new byte[KEY_BYTE_NUMBER];
            in.read(bytes);
            key = new String(bytes);
        }
        catch (IOException ioe)
        {
            log.error("Key File IO Exception.");
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                    log.error("close io input stream error!");
                }
            }
        }
    }

    private static void parseIVFile()
    {
        InputStream in = null;
        try
        {
            in = new FileInputStream(IV_PATH);
            byte bytes[] = new byte[IV_BYTE_NUMBER];
            int b;
            if (in != null)
            {
                b = in.available();
                // An available() count of zero, as for an empty file, skips the read and leaves iv
                // null; otherwise one read fills up to 16 bytes of the IV.
                if (b > 0)
                {
                    in.read(bytes);
                    iv = bytes;
                }
            }
        }
        catch (IOException ioe)
        {
            log.error("IV File IO Exception.");
        }
        catch (Exception e)
        {
            log.error("iv file is not exist.");
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ioe)
                {
                    log.error("close io input stream error!");
                }
            }
        }
    }

    /**
     * parseKeyFile, and get key from key.cfg, key.cfg in tomcat/conf dir.
     */

    private static String getKeyFromFile()
    {
        if (key == null)
        {
            parseKeyFile();
        }
        return key;
    }

    /**
     * parseIVFile, and get iv from iv.cfg, iv.cfg in tomcat/conf dir.
     */

    private static byte[] getIvFromFile()
    {
        if (iv == null)
        {
            parseIVFile();
        }
        return iv;
    }

    /**
     * Builds the AES key from the fixed prefix and the contents of key.cfg.
     */
    private static byte[] getKey()
    {
        // The six-character prefix plus ten characters from key.cfg gives 16 bytes under a
        // single-byte charset, the size AES-128 needs; getBytes uses the platform default charset,
        // which both encript and decipher rely on.
        return (AES_KEY + getKeyFromFile()).getBytes();
    }

    private static byte[] getIV()
    {
        return getIvFromFile();
    }

    private static byte[] generateRandom()
    {
        SecureRandom random = new SecureRandom();
        // 16 bytes matches the AES block size, which CBC requires for its IV.
        byte[] iv = new byte[IV_BYTE_NUMBER];
        random.nextBytes(iv);
        return iv;
    }

    private static void writeRandomIV(byte[] iv)
    {
        FileOutputStream out = null;
        try
        {
            // Overwrites iv.cfg with the new IV, so the file then fits only ciphertext produced by
            // the call that wrote it.
            out = new FileOutputStream(IV_PATH);
            out.write(iv);
            out.flush();
        }
        catch (IOException ioe)
        {
            log.error("Write Random Error.");
        }
        catch (Exception e)
        {
            log.error("iv file is not exist.");
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    log.error("Write Random Error.");
                }
            }
        }
    }

    @Override
    public void init()
    {
        // The configured keystore password is expected to be ciphertext from encript; decipher
        // uses the IV from iv.cfg and returns null on any failure, and in that case null becomes
        // the keystore password.
        String password = getKeystorePass();
        String realpassword = decipher(password, null);
        // Must run before super.init(), which sets up the endpoint and its SSL context using the
        // keystore password.
        setKeystorePass(realpassword);
        try
        {
            /**
             * keystore password used to init keystore
             */
            super.init();
        }
        catch (Exception e)
        {
            /**
             * keystore init exception
             */
            log.error("Init error!");
            // Wrapping the error in an unchecked exception lets it leave init(), which here
            // declares no checked exceptions.
            throw new IllegalStateException("Init error!", e);
        }
    }

    /**
     * Encrypts the content with a new random IV, which is written to iv.cfg.
     * 
     * @param content
     *            a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static String encript(String content)
    {
        if (null == content)
        {
            return null;
        }

        try
        {
            Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);// create
                                                                      // cipher
                                                                      // object
            SecretKey key = new SecretKeySpec(getKey(), AES);
            // A new random IV on each call, so encrypting the same text twice gives different
            // output.
            byte[] newRandomIV = generateRandom();
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(newRandomIV));

            byte[] byteResult = cipher.doFinal(content.getBytes());
            // The IV is saved only after doFinal succeeds, so a failed encryption leaves the
            // existing iv.cfg untouched.
            writeRandomIV(newRandomIV);
            // Base64 output is pure ASCII, so converting it through ISO-8859-1 loses nothing;
            // decipher reverses it with the same charset.
            return new String(Base64.encodeBase64(byteResult), "8859_1");
        }
        catch (Exception e)
        {
            log.error("Encript error.");
            return null;
        }

    }

    /**
     * Deciphers the Base64 ciphertext; without an IV the one from iv.cfg is used.
     * 
     * @param ciphertext
     *            a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static String decipher(String ciphertext, byte[] iv)
    {

        try
        {
            Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
            SecretKey key = new SecretKeySpec(getKey(), AES);
            // A caller-supplied IV, as KeyStoreTool passes, takes precedence; null falls back to
            // the cached contents of iv.cfg.
            iv = iv == null ? getIV() : iv;
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            byte[] byteContent = null;
            try
            {
                byteContent = ciphertext.getBytes("8859_1");
            }
            catch (UnsupportedEncodingException e)
            {
                return null;
            }
            // Base64-decodes and then decrypts; a wrong key normally shows up here as a padding
            // error, which is caught below and turned into null.
            byte[] byteResult = cipher.doFinal(Base64.decodeBase64(byteContent));

            // The plaintext bytes become text with the platform default charset, matching
            // content.getBytes() in encript.
            return new String(byteResult);
        }
        catch (Exception e)
        {
            log.error("Decipher error.");
            return null;
        }

    }

}
