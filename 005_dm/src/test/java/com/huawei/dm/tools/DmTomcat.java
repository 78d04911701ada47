package com.huawei.dm.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A copy of the Tomcat 9 that the build lays out (system property dm.tomcat), started as the
 * README says (key set-up, then catalina.sh run from bin/) on a free loopback port, and asked over
 * HTTPS as a browser asks.
 */
public final class DmTomcat {
    /** the copy; files under it may be changed before start() */
    public final Path base;

    private final int port;

    private boolean keysMade;

    private Process tomcat;

    public DmTomcat(Path dir) throws IOException {
        base = dir.resolve("tomcat");
        Path source = Paths.get(System.getProperty("dm.tomcat"));
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = source.relativize(file).toString();
                Path target = base.resolve(name);
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (!name.startsWith("logs/") && !name.startsWith("work/")
                    && !name.startsWith("dm/template/")) {
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
    }

    /** starts catalina.sh run and waits until the API answers; output goes to logs/run.out */
    public void start() throws Exception {
        if (!keysMade) {
            Process setup = new ProcessBuilder("bin/dm-https-setup.sh").directory(base.toFile()).inheritIO().start();
            if (setup.waitFor() != 0) {
                throw new IllegalStateException("dm-https-setup.sh failed");
            }
            keysMade = true;
        }
        ProcessBuilder builder = new ProcessBuilder("./catalina.sh", "run").directory(base.resolve("bin").toFile())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(base.resolve("logs/run.out")
                .toFile()));
        builder.environment().put("CATALINA_HOME", base.toString());
        builder.environment().put("CATALINA_BASE", base.toString());
        builder.environment().put("CATALINA_OPTS", "-Ddm.https.port=" + port + " -Ddm.shutdown.port=-1");
        tomcat = builder.start();
        for (int i = 0; i < 120; i++) {
            try {
                request("GET", "deployment/product_delivery_method", null);
                return;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
    }

    public void stop() throws InterruptedException {
        tomcat.destroy();
        tomcat.waitFor(30, TimeUnit.SECONDS);
    }

    public long pid() {
        return tomcat.pid();
    }

    /** status and body of one request with a JSON body (or none); headers are name, value, ... */
    public Object[] request(String method, String uri, String body, String... headers) throws Exception {
        return request(method, uri, "application/json",
            body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers);
    }

    /** status and body of one request to /api/v2/uri; headers are name, value, name, value... */
    public Object[] request(String method, String uri, String contentType, byte[] body, String... headers)
        throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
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
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/api/v2/"
            + uri).openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return new Object[] {status, bytes.toString("UTF-8")};
        }
    }

    public static String read(Path file) throws IOException {
        return file.toFile().exists() ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }
}
