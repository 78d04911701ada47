package com.huawei.restagent.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PasswordMain with the key-management library (stubs/kmc, libomm_kmca.so on the library path);
 * its key files go under catalina.home/kmc.
 */
class PasswordMainTest {

    @TempDir
    static Path catalinaHome;

    private static String previousHome;

    @BeforeAll
    static void setCatalinaHome() {
        previousHome = System.getProperty("catalina.home");
        if (previousHome == null) {
            System.setProperty("catalina.home", catalinaHome.toString());
        }
    }

    @AfterAll
    static void restoreCatalinaHome() {
        if (previousHome == null) {
            System.clearProperty("catalina.home");
        }
    }

    private static String runWithInput(String input) throws UnsupportedEncodingException {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            PasswordMain.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // logging may write to standard output too: PasswordMain's own line is the last one
        String text = new String(printed.toByteArray(), StandardCharsets.UTF_8);
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        return text.substring(text.lastIndexOf('\n') + 1).trim();
    }

    @Test
    void printedCipherTextDecryptsBack() throws UnsupportedEncodingException {
        String cipher = runWithInput("strSrc:Keystore@Pass:1 encType:encrypt\n");

        assertFalse(cipher.isEmpty());
        assertNotEquals("Keystore@Pass:1", cipher);
        assertEquals("Keystore@Pass:1",
            new KmcaCryptProvider().decryptWithDomainId(cipher, KmcaConstant.KMCA_DOMAIN_ID_PMS_ENCRYPT));
    }

    @Test
    void malformedLineGivesNoCipherText() throws UnsupportedEncodingException {
        assertEquals("", runWithInput("strSrc=Keystore@Pass encType:encrypt\n"));
        assertEquals("", runWithInput("strSrc:Keystore@Pass encType=encrypt\n"));
    }
}
