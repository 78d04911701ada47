/*
 * Prints the plain text of one embedded ciphertext by reusing the connector's decipher method.
 * main first loads an IV from rootiv.cfg under catalina.home/conf into the static iv field, then
 * deciphers CipherString with that IV and the key built from key.cfg. If rootiv.cfg is missing or
 * empty, iv stays null and decipher falls back to iv.cfg.
 */
package com.huawei.dm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tool that deciphers the stored keystore password and prints it.
 */
public class KeyStoreTool
{
    private static PrintStream out = System.out;

    private static String CATALINA_HOME = System.getProperty("catalina.home");

    private static String TOMCAT_CONF = CATALINA_HOME + File.separator + "conf" + File.separator;

    /**
     * Base64 ciphertext in the form encript produces; it deciphers only with the key and IV it was
     * made with.
     */
    private static String CipherString = "NPWzTyRwF/WGTzYh0hwhgBO56VEj562K+RUsjem6+S4=";

    private static byte[] iv = null;

    private static Log log = LogFactory.getLog(KeyStoreTool.class);

    /** Path of the IV file used to decipher the stored password. */
    public static String IV_PATH = TOMCAT_CONF + "rootiv.cfg";

    private static final int IV_BYTE_NUMBER = 16;

    /**
     * @param args
     *            an array of {@link java.lang.String} objects.
     */
    public static void main(String[] args)
    {
        parseIVFile();
        String text = Http11ProtocolWithKeystore.decipher(CipherString, iv);
        // Prints null when deciphering fails, since decipher returns null instead of throwing.
        out.println(text);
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
                // An empty file skips the read and leaves iv null, so decipher uses iv.cfg
                // instead.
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
                catch (IOException e)
                {
                    log.error("close io input stream error!");
                }
            }
        }
    }
}
