/*
 * Copies a Tomcat tree named by the dm.tomcat property into one temporary directory and runs the
 * HTTPS setup script on it once. Each test then checks the result as a user would: by starting
 * Tomcat and sending an HTTPS request, or by running the decipher, replace and keystore tools in
 * their own JVMs on the test's classpath. All tests share that one copy, so a test that touches
 * conf/server.xml or conf/dm.keystore must leave them as setup made them.
 */
package com.huawei.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The certificate tools and the Tomcat plug-ins, run as a user runs them against a copy of the
 * Tomcat 9 that 005_dm lays out.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CertificateToolsTest {
    private static final String PASSWORD = "keystore-secret-1";

    @TempDir
    static Path tmp;

    private Path base;

    @BeforeAll
    void layOutTomcat() throws Exception {
        base = tmp.resolve("tomcat");
        Path source = Paths.get(System.getProperty("dm.tomcat"));
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk gives each directory before its contents, so every target directory
            // exists before a file is copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = base.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // COPY_ATTRIBUTES keeps the file permissions, which the shell scripts need to
                    // stay executable.
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        Files.deleteIfExists(base.resolve("bin/CrtHardCode"));
        // The setup script may print only its HTTPS key lines; any other output, such as an error,
        // survives the regex and fails the assertion with that text shown.
        assertEquals("", run(base, null, "bin/dm-https-setup.sh", PASSWORD).replaceAll("HTTPS key.*\\n", ""));
    }

    @Test
    void tomcatServesHttpsThroughThePlugins() throws Exception {
        String server = read(base.resolve("conf/server.xml"));
        assertTrue(server.contains("keystoreFile=\"conf/dm.keystore\""), server);
        assertFalse(server.contains(PASSWORD));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("./catalina.sh", "run").directory(base.resolve("bin").toFile())
            .redirectErrorStream(true).redirectOutput(base.resolve("logs/run.out").toFile());
        builder.environment().put("CATALINA_HOME", base.toString());
        builder.environment().put("CATALINA_BASE", base.toString());
        builder.environment().put("CATALINA_OPTS", "-Ddm.https.port=" + port + " -Ddm.shutdown.port=-1");
        Process tomcat = builder.start();
        try {
            int status = -1;
            // Up to 120 tries with a 500 ms pause after each failed connection, about a minute in
            // all; the loop stops at the first HTTP status, and status stays -1 if none came.
            for (int i = 0; i < 120 && status < 0; i++) {
                try {
                    status = get("https://127.0.0.1:" + port + "/probe-request");
                } catch (IOException e) {
                    Thread.sleep(500);
                }
            }
            // Any status proves the TLS handshake worked; 404 is expected because nothing serves
            // /probe-request, and on failure Tomcat's console output is the message.
            assertEquals(404, status, read(base.resolve("logs/run.out")));
            String accessLine = "\"GET /probe-request HTTP/1.1\" 404";
            // The access line may reach dm.log after the response, so it is polled up to 20 times
            // at 250 ms, 5 seconds in all.
            for (int i = 0; i < 20 && !read(base.resolve("logs/dm.log")).contains(accessLine); i++) {
                Thread.sleep(250);
            }
            assertTrue(read(base.resolve("logs/dm.log")).contains(accessLine));
        } finally {
            // Tomcat is stopped and waited for even when an assertion failed, so later tests and
            // the temporary directory's cleanup do not meet a running server.
            tomcat.destroy();
            tomcat.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void decipherToolPrintsThePasswordBack() throws Exception {
        // The tool runs from bin with catalina.home set to the copy and must print the setup
        // password followed by one newline.
        assertEquals(PASSWORD + "\n", run(base.resolve("bin"), null, java("com.huawei.dm.DecipherTool", base)));
    }

    @Test
    void replaceToolRefusesWhatItCannotUse() throws Exception {
        // Every refusal below must leave server.xml exactly as it was, which the last assertion
        // checks against this text.
        String before = read(base.resolve("conf/server.xml"));
        Path keystore = base.resolve("conf/dm.keystore");
        Path other = tmp.resolve("other.jks");
        Files.copy(keystore, other);
        assertTrue(replace(keystore, PASSWORD, "other").endsWith("Secret keys do not match."));
        assertTrue(replace(keystore, "wrong", "wrong").endsWith("The certificate file is invalid."));
        assertTrue(replace(other, PASSWORD, PASSWORD).endsWith("The certificate file is invalid."));
        assertTrue(replace(tmp.resolve("none.keystore"), PASSWORD, PASSWORD).endsWith("Specify file is not exist."));
        assertEquals(before, read(base.resolve("conf/server.xml")));
    }

    @Test
    void replaceToolKeepsAKeystoreThatIsAlreadyInConf() throws Exception {
        Path keystore = base.resolve("conf/dm.keystore");
        long size = Files.size(keystore);
        replace(keystore, PASSWORD, PASSWORD);
        assertEquals(size, Files.size(keystore));
        assertEquals(PASSWORD + "\n", run(base.resolve("bin"), null, java("com.huawei.dm.DecipherTool", base)));
    }

    @Test
    void cmCertDecipherToolReadsTheCertWithKeystoreScheme() throws Exception {
        // Builds a separate home whose server.xml holds the secret AES/CBC ciphered and Base64
        // encoded; the key is the six-character prefix plus the ten bytes of key.cfg, 16 bytes in
        // all, and the IV is iv.cfg, which the tool must use to print the plain secret.
        Path home = tmp.resolve("cm");
        Files.createDirectories(home.resolve("conf"));
        byte[] keyTail = "0123456789".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Files.write(home.resolve("conf/key.cfg"), keyTail);
        Files.write(home.resolve("conf/iv.cfg"), iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(("123456" + "0123456789").getBytes(StandardCharsets.US_ASCII),
            "AES"), new IvParameterSpec(iv));
        String secret = Base64.getEncoder().encodeToString(cipher.doFinal("cm-secret".getBytes(StandardCharsets.UTF_8)));
        Files.write(home.resolve("conf/server.xml"), ("<Server><Service><Connector keystorePass=\"" + secret
            + "\"/></Service></Server>").getBytes(StandardCharsets.UTF_8));
        assertEquals("cm-secret\n", run(home, null, java("com.huawei.dm.CmCertDecipherTool", home)));
    }

    @Test
    void keyStoreToolNeedsTheProductsOwnKeyFiles() throws Exception {
        // Its value is hidden in the source and made for key files that the project does not ship.
        assertTrue(run(base.resolve("bin"), null, java("com.huawei.dm.KeyStoreTool", base)).endsWith("null\n"));
    }

    /**
     * Runs the Windows replace tool under script -qec so it reads its answers from a terminal
     * rather than a pipe; the java command becomes one shell string with each part in single
     * quotes, and the trimmed output lets callers test the last message with endsWith.
     */
    private String replace(Path keystore, String pass, String confirm) throws Exception {
        String command = String.join(" ", java("com.huawei.dm.CertReplaceUtilForWindows", base)
            .stream().map(part -> "'" + part + "'").toArray(String[]::new));
        String out = run(base.resolve("bin"), keystore + "\n" + pass + "\n" + confirm + "\n", "script", "-qec", command, "/dev/null");
        return out.trim();
    }

    private static List<String> java(String mainClass, Path home) {
        return new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "-Dcatalina.home=" + home, mainClass));
    }

    private static String run(Path dir, String input, List<String> command) throws Exception {
        return run(dir, input, command.toArray(new String[0]));
    }

    /**
     * Output and errors share one temporary file; stdin is closed after any input so a reading
     * tool sees end of input, a run over 60 seconds fails the assertion, and carriage returns are
     * dropped so expectations can use plain newlines.
     */
    private static String run(Path dir, String input, String... command) throws Exception {
        File out = Files.createTempFile("tool", ".out").toFile();
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(out);
        Process process = builder.start();
        if (input != null) {
            process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        }
        process.getOutputStream().close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return read(out.toPath()).replace("\r", "");
    }

    private static int get(String url) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // The trust manager accepts any chain and the hostname verifier any host, so the request
        // succeeds whatever certificate setup put in the keystore.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        return ((HttpURLConnection) connection).getResponseCode();
    }

    private static String read(Path file) throws IOException {
        // A missing file reads as empty, so the polls and failure messages work before Tomcat has
        // written its logs.
        return file.toFile().exists() ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }
}
