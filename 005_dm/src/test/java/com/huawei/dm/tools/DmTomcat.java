/*
 * Runs a private copy of the laid-out Tomcat for tests and asks it questions over HTTPS. The
 * constructor copies the tree named by the dm.tomcat property into dir/tomcat and reserves a free
 * loopback port. start runs the key set-up script once per instance, then catalina.sh run with the
 * copy as CATALINA_HOME and CATALINA_BASE, and polls until any HTTP answer comes back. Every call
 * goes through the byte-body request method; answer, data, upload and the management_servers
 * helpers only build bodies or check results. Call the constructor first, change files under base
 * if needed, then call start and make requests, and call stop last.
 */
package com.huawei.dm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
    /** the account_settings entry of the deployment's dm_cli admin */
    public static final String DM_CLI_ADMIN = "{\"type\":\"dm_cli\",\"name\":\"admin\",\"password\":\"Good#Pass123\"}";

    /** the copy; files under it may be changed before start() */
    public final Path base;

    /**
     * Picked once in the constructor and handed to Tomcat on every start, so a restarted instance
     * listens on the same port.
     */
    private final int port;

    /**
     * Lets start be called again after stop without running the key set-up a second time.
     */
    private boolean keysMade;

    private Process tomcat;

    public DmTomcat(Path dir) throws IOException {
        base = dir.resolve("tomcat");
        Path source = Paths.get(System.getProperty("dm.tomcat"));
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Paths are relative to the source, e.g. "logs/catalina.out" is skipped, while the
                // directory "logs" itself is still created because the directory branch is tested
                // first.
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
        // Port 0 lets the system choose a free port on the loopback address; the socket closes at
        // the end of the try block so Tomcat can bind the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
    }

    /** starts catalina.sh run and waits until the API answers; output goes to logs/run.out */
    public void start() throws Exception {
        if (!keysMade) {
            // Runs from base with inherited I/O, so the script's output shows in the test output;
            // a non-zero exit stops start before Tomcat is launched.
            Process setup = new ProcessBuilder("bin/dm-https-setup.sh").directory(base.toFile()).inheritIO().start();
            if (setup.waitFor() != 0) {
                throw new IllegalStateException("dm-https-setup.sh failed");
            }
            keysMade = true;
        }
        // "run" keeps Tomcat in the foreground under this Process; stderr is merged into stdout
        // and appended to logs/run.out, so a restart keeps the earlier output.
        ProcessBuilder builder = new ProcessBuilder("./catalina.sh", "run").directory(base.resolve("bin").toFile())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(base.resolve("logs/run.out")
                .toFile()));
        builder.environment().put("CATALINA_HOME", base.toString());
        builder.environment().put("CATALINA_BASE", base.toString());
        // Both ports go to Tomcat as system properties for the copy's configuration to read.
        builder.environment().put("CATALINA_OPTS", "-Ddm.https.port=" + port + " -Ddm.shutdown.port=-1");
        tomcat = builder.start();
        // Polls up to 120 times at 500 ms, about a minute. An IOException such as a refused
        // connection means Tomcat is not listening yet, and any HTTP status ends the wait. After
        // the last try start returns without throwing.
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
        // Asks the process to end and waits at most 30 seconds; whether it ended in time is not
        // checked.
        tomcat.destroy();
        tomcat.waitFor(30, TimeUnit.SECONDS);
    }

    public long pid() {
        return tomcat.pid();
    }

    public int port() {
        return port;
    }

    /** status and body of one request with a JSON body (or none); headers are name, value, ... */
    public Object[] request(String method, String uri, String body, String... headers) throws Exception {
        // A null body is sent as no body at all, so no Content-Type header is set either.
        return request(method, uri, "application/json",
            body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers);
    }

    /** status and body of one request to /api/v2/uri; headers are name, value, name, value... */
    public Object[] request(String method, String uri, String contentType, byte[] body, String... headers)
        throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Accepts any server certificate chain, so the certificate the copy serves needs no trust
        // store on the test side.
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
        // Headers come in pairs, e.g. ("language", "zh", "Accept-Language", "en") sets two
        // headers; an odd count throws ArrayIndexOutOfBoundsException.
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
        // This call sends the request and reads the status line.
        int status = connection.getResponseCode();
        // Bodies of 4xx and 5xx answers come only from the error stream, which can be null; then
        // the loop guard yields an empty body.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The status is boxed as an Integer, so assertEquals(200, answer[0]) compares equal
            // Integer objects.
            return new Object[] {status, bytes.toString("UTF-8")};
        }
    }

    /** the JSON answer of a request with a JSON body (or none) in English, which must be answered 200 */
    public JSONObject answer(String method, String uri, String body) throws Exception {
        Object[] answer = request(method, uri, body, "Accept-Language", "en");
        assertEquals(200, answer[0], (String) answer[1]);
        return JSON.parseObject((String) answer[1]);
    }

    /** the data of the answer, whose result code must be 0 */
    public JSONObject data(String method, String uri, String body) throws Exception {
        JSONObject answer = answer(method, uri, body);
        assertEquals(0, answer.getJSONObject("result").getIntValue("code"), answer.toJSONString());
        return answer.getJSONObject("data");
    }

    /** status and body of a browser's form upload of one file (field "file") to /api/v2/uri */
    public Object[] upload(String uri, String fileName, String fileType, byte[] content, String... headers)
        throws Exception {
        // The boundary changes with each call and must not occur inside the file content.
        String boundary = "----dm-" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A single part: boundary line, disposition with field name "file" and the file name, the
        // part's content type, then a blank line before the bytes.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
            + "\"\r\nContent-Type: " + fileType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return request("POST", uri, "multipart/form-data; boundary=" + boundary, body.toByteArray(), headers);
    }

    /** POST /deployment/management_servers of nodes of the local sshd (stubs/node/setup.sh) */
    public Object[] addManagementServers(String... ips) throws Exception {
        // Each server entry gets password login fields for the local sshd nodes.
        return request("POST", "deployment/management_servers", serverList(ips, ",\"authentication_mode\":\"password\","
            + "\"user_name\":\"dmnode\",\"password\":\"dmnode-pw\",\"root_password\":\"dmroot-pw\""),
            "Accept-Language", "en");
    }

    /** PUT /deployment/management_servers: the added nodes become the deployment's, product pacific */
    public Object[] configureManagementServers(String scenario, boolean preinstall, String accounts, String... ips)
        throws Exception {
        String list = serverList(ips, "");
        return request("PUT", "deployment/management_servers", list.substring(0, list.length() - 1)
            + ",\"product_name\":\"pacific\",\"solution_scenario\":\"" + scenario + "\",\"preinstall\":"
            + preinstall + ",\"deploy_mode\":\"normal\",\"account_settings\":[" + accounts + "]}",
            "Accept-Language", "en");
    }

    /** DELETE /deployment/management_servers of each node alone, added or not */
    public void deleteManagementServers(String... ips) throws Exception {
        // One DELETE per node, and the answers are ignored, so a node that was never added does
        // not stop the others.
        for (String ip : ips) {
            request("DELETE", "deployment/management_servers", serverList(new String[] {ip}, ""),
                "Accept-Language", "en");
        }
    }

    /**
     * login is raw JSON text appended inside each server object, either empty or starting with a
     * comma; the comma before an entry is skipped only for the first one.
     */
    private static String serverList(String[] ips, String login) {
        StringBuilder list = new StringBuilder();
        for (String ip : ips) {
            list.append(list.length() == 0 ? "" : ",").append("{\"management_ip\":\"").append(ip).append('"')
                .append(login).append('}');
        }
        return "{\"server_list\":[" + list + "]}";
    }

    public static String read(Path file) throws IOException {
        // A missing file reads as "", so callers can join logs that may not exist.
        return file.toFile().exists() ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }
}
