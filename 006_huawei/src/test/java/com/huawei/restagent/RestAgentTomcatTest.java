package com.huawei.restagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Scanner;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rest agent as the build lays it out (target/restagent-tomcat, a copy per run): its Tomcat
 * started with bin/catalina.sh run, the webapp wired by web.xml, the storage stand-in
 * (stubs/storage) as the storage REST API. Ports are free ones of this run.
 */
class RestAgentTomcatTest {

    private static final String ADMIN_PASSWORD = "Admin@Test1";

    @TempDir
    static Path work;

    private static Process tomcat;

    private static Process storage;

    private static String agent;

    @BeforeAll
    static void start() throws Exception {
        Path base = work.resolve("restagent-tomcat");
        copyTree(Paths.get("target", "restagent-tomcat"), base);
        int httpPort = freePort();
        int storagePort = freePort();
        agent = "http://127.0.0.1:" + httpPort;
        Files.write(base.resolve("conf/catalina.properties"),
            ("\nrestagent.http.port=" + httpPort + "\nrestagent.shutdown.port=-1\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.APPEND);
        Path config = base.resolve("webapps/ROOT/WEB-INF/classes/config.properties");
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
            .replaceAll("(?m)^OceanStorRestPort=.*$", "OceanStorRestPort=" + storagePort).getBytes(StandardCharsets.UTF_8));

        // tasks left by an earlier run: one still running, one done
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + base.resolve("data/restagent.db"));
            Statement ddl = db.createStatement()) {
            String schema = new String(Files.readAllBytes(base.resolve("webapps/ROOT/WEB-INF/classes/restagent-schema.sql")),
                StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String sql : schema.split(";")) {
                if (!sql.trim().isEmpty()) {
                    ddl.execute(sql);
                }
            }
            try (PreparedStatement insert = db.prepareStatement(
                "INSERT INTO task (id, status, description, progress, time) VALUES (?, ?, ?, ?, ?)")) {
                addTask(insert, "task-running", "running", "5.00");
                addTask(insert, "task-done", "succeed", "100");
            }
        }

        Path repo = Paths.get("..").toAbsolutePath().normalize();
        // the stand-in's seed, with a password for its admin
        Path seed = work.resolve("seed.json");
        ObjectMapper mapper = new ObjectMapper();
        JsonNode seedJson = mapper.readTree(repo.resolve("stubs/storage/seed.json").toFile());
        for (JsonNode user : seedJson.path("users")) {
            if ("admin".equals(user.path("user_name").asText())) {
                ((ObjectNode) user).put("password", ADMIN_PASSWORD);
            }
        }
        mapper.writeValue(seed.toFile(), seedJson);
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        storage = new ProcessBuilder(java, "-Dstorage.port=" + storagePort, "-Dstorage.seed=" + seed,
            "stubs/storage/StorageStandIn.java").directory(repo.toFile())
            .redirectErrorStream(true).redirectOutput(work.resolve("storage.log").toFile()).start();

        ProcessBuilder catalina = new ProcessBuilder(base.resolve("bin/catalina.sh").toString(), "run")
            .redirectErrorStream(true).redirectOutput(base.resolve("logs/console.log").toFile());
        catalina.environment().put("CATALINA_HOME", base.toString());
        catalina.environment().put("CATALINA_BASE", base.toString());
        catalina.environment().put("JAVA_HOME", System.getProperty("java.home"));
        catalina.environment().remove("CATALINA_OPTS");
        catalina.environment().remove("JAVA_OPTS");
        tomcat = catalina.start();

        long deadline = System.currentTimeMillis() + 90000;
        while (!(answers(agent + "/tasks/none") && log(work.resolve("storage.log")).contains("listening"))) {
            assertTrue(System.currentTimeMillis() < deadline && tomcat.isAlive() && storage.isAlive(),
                () -> "rest agent and storage stand-in start\n" + log(base.resolve("logs/console.log"))
                    + log(base.resolve("logs/restagent.log")) + log(work.resolve("storage.log")));
            Thread.sleep(300);
        }
    }

    @AfterAll
    static void stop() throws InterruptedException {
        for (Process p : new Process[] {tomcat, storage}) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
    }

    @Test
    void startUpMarksRunningTasksFailed() throws IOException {
        JsonNode task = json(call("GET", "/tasks/task-running", null));
        assertEquals("failed", task.path("status").asText());
        assertEquals("5.00", task.path("progress").asText());
    }

    @Test
    void taskStateOfStoredAndUnknownTasks() throws IOException {
        HttpURLConnection done = call("GET", "/tasks/task-done", null);
        assertEquals(200, done.getResponseCode());
        JsonNode task = json(done);
        assertEquals("task-done", task.path("id").asText());
        assertEquals("succeed", task.path("status").asText());
        assertEquals("100", task.path("progress").asText());
        assertEquals("Setting permissions", task.path("description").asText());

        HttpURLConnection unknown = call("GET", "/tasks/no-such-task", null);
        assertEquals(200, unknown.getResponseCode());
        JsonNode error = json(unknown).path("error");
        assertEquals("acl_0012", error.path("code").asText());
        assertEquals("the task is not exist", error.path("description").asText());
    }

    @Test
    void authorizeLogsInToTheStorageAndKeepsTheSession() throws IOException {
        HttpURLConnection ok = call("POST", "/authorize", "{\"username\":\"admin\",\"password\":\"" + ADMIN_PASSWORD + "\"}");
        assertEquals(200, ok.getResponseCode());
        String cookie = ok.getHeaderField("Set-Cookie");
        assertNotNull(cookie);
        assertTrue(cookie.startsWith("JSESSIONID="), cookie);

        // no body: refused before the controller runs
        assertEquals(400, call("POST", "/authorize", null).getResponseCode());
        // the storage refuses the login: the exception of the token step is not mapped to a reply
        assertEquals(500, call("POST", "/authorize", "{\"username\":\"admin\",\"password\":\"wrong\"}").getResponseCode());
    }

    private static void addTask(PreparedStatement insert, String id, String status, String progress) throws Exception {
        insert.setString(1, id);
        insert.setString(2, status);
        insert.setString(3, "Setting permissions");
        insert.setString(4, progress);
        insert.setLong(5, System.currentTimeMillis());
        insert.executeUpdate();
    }

    private static HttpURLConnection call(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(agent + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return conn;
    }

    private static JsonNode json(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(1000);
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    private static String log(Path file) {
        try (Scanner in = new Scanner(file.toFile(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Copies the Tomcat base without what earlier runs left in data/, logs/, temp/ and work/. */
    private static void copyTree(Path from, Path to) throws IOException {
        assertTrue(Files.isDirectory(from), from + " is laid out by the build (process-classes)");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path relative = from.relativize(p);
                Path target = to.resolve(relative.toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else if (!relative.getName(0).toString().matches("data|logs|temp|work")) {
                    Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
