package com.huawei.restagent.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Tomcat connector with RestagentHttp11Protocol, as the rest agent's server.xml sets it: its
 * keystorePass is PasswordMain's cipher text, decrypted by the key-management library (stubs/kmc).
 */
class RestagentHttp11ProtocolTest {

    @TempDir
    Path base;

    @Test
    void servesHttpsWithTheDecryptedKeystorePassword() throws Exception {
        String previousHome = System.getProperty("catalina.home");
        if (previousHome == null) {
            System.setProperty("catalina.home", base.toString());
        }
        Tomcat tomcat = new Tomcat();
        try {
            String password = "Keystore@Pass1";
            String keystore = base.resolve("restagent.p12").toString();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "restagent", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore,
                "-storepass", password, "-keypass", password).inheritIO().start();
            assertEquals(0, keytool.waitFor());

            tomcat.setBaseDir(base.toString());
            Connector connector = new Connector(RestagentHttp11Protocol.class.getName());
            connector.setPort(0);
            connector.setScheme("https");
            connector.setSecure(true);
            connector.setProperty("address", "127.0.0.1");
            connector.setProperty("SSLEnabled", "true");
            connector.setProperty("keystoreFile", keystore);
            connector.setProperty("keystoreType", "PKCS12");
            connector.setProperty("keystorePass",
                new KmcaCryptProvider().encrypt(password, KmcaConstant.KMCA_DOMAIN_ID_PMS_ENCRYPT));
            tomcat.setConnector(connector);
            Context context = tomcat.addContext("", base.toString());
            Tomcat.addServlet(context, "hello", new HttpServlet() {
                @Override
                protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                    resp.getWriter().print("hello over " + req.getScheme());
                }
            });
            context.addServletMappingDecoded("/", "hello");
            tomcat.start();

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                trusted.load(in, password.toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection conn = (HttpsURLConnection) new URL(
                "https://127.0.0.1:" + connector.getLocalPort() + "/").openConnection();
            conn.setSSLSocketFactory(tls.getSocketFactory());
            try (InputStream in = conn.getInputStream()) {
                assertEquals("hello over https", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
        } finally {
            tomcat.stop();
            tomcat.destroy();
            if (previousHome == null) {
                System.clearProperty("catalina.home");
            }
        }
    }

}
