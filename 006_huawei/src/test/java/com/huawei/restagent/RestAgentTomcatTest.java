/*
 * Drives the packaged rest agent end to end. start() makes a private copy of the built Tomcat
 * base, rewrites its port and config.properties values, seeds its SQLite task table, launches the
 * storage stub process and Tomcat, and waits until both answer. Each test talks to the agent over
 * HTTPS through call(). It then checks side effects on the storage process through storage(), or
 * in the files the stub tools write under the temporary folder. The static fields are shared by
 * all tests, so state carries over between them: the quota dtrees, the storage token and the ACL
 * tasks, which the three ordered tests at the end build on in sequence.
 */
package com.huawei.restagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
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
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rest agent as the build lays it out (target/restagent-tomcat, a copy per run): its HTTPS
 * connector (RestagentHttp11Protocol) set up by bin/restagent-https-setup.sh, its Tomcat started
 * with bin/catalina.sh run, the webapp wired by web.xml, called over HTTPS (any certificate), the
 * storage stand-in (stubs/storage) as the storage REST API, stubs/bin first on its PATH
 * (nfs4_getfacl, nfs4_setfacl, ipmitool), the local sshd as the acl.json backup host (key login of
 * this user). Ports are free ones of this run. The ACL tests run last: the second PUT /acl stays
 * running (user-update sleep).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestAgentTomcatTest {

    /**
     * Written into the copied storage seed as the admin's password, then sent by call() as the
     * Password header and used by storage() to log in, so all three must agree.
     */
    private static final String ADMIN_PASSWORD = "Admin@Test1";

    /**
     * Must match the password line written into both ipmi state files, since a power request with
     * another password is refused with power_0006.
     */
    private static final String IPMI_PASSWORD = "Ipmi@Test1";

    /**
     * Passed to the HTTPS setup script, which builds the PKCS12 keystore with it; the connector
     * test opens that keystore with it and checks it is absent from server.xml.
     */
    private static final String KEYSTORE_PASSWORD = "Keystore@Test1";

    /**
     * The parent of the working directory, so the tests must run from the module folder; stubs/
     * paths and the storage process's working directory resolve against it.
     */
    private static final Path REPO = Paths.get("..").toAbsolutePath().normalize();

    /**
     * Static, so JUnit creates one folder for the whole class; it holds the Tomcat copies, the
     * seed, the share and backup folders and the stub tools' state.
     */
    @TempDir
    static Path work;

    private static Process tomcat;

    private static Process storage;

    /**
     * Base URL of the first agent, read back from catalina.properties by agentUrl().
     */
    private static String agent;

    private static String storageUrl;

    /**
     * Null until the first storage() call logs in; every later storage() call reuses it.
     */
    private static String storageToken;

    /**
     * WEB-INF/classes of the first copy; host_json_path points under it, so the ACL test reads
     * acl.json from here.
     */
    private static Path classes;

    /**
     * Kept in a field so stop() still ends the second agent when the ping test fails before its
     * own destroy.
     */
    private static Process otherTomcat;

    /**
     * The order of the steps matters. The TLS defaults come first because every connection below
     * uses them. The database is seeded before Tomcat starts so that its start-up sees the old
     * tasks. The storage process starts before Tomcat so the final wait can cover both.
     */
    @BeforeAll
    static void start() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // These are JVM-wide defaults, so they apply to every HttpsURLConnection opened later in
        // the class, both to the agent and to the storage process.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        // Every path the agent uses lies under work, so neither the build folder nor an earlier
        // run is changed.
        Path base = work.resolve("restagent-tomcat");
        classes = base.resolve("webapps/ROOT/WEB-INF/classes");
        int storagePort = freePort();
        storageUrl = "https://127.0.0.1:" + storagePort;
        Files.createDirectories(work.resolve("bak"));
        Files.createDirectories(work.resolve("share"));
        // two blades on loopback addresses: the first off, the second on
        Files.createDirectories(work.resolve("ipmi"));
        // Each file is the ipmitool stub's state for one address, found through IPMITOOL_STATE;
        // the power test reads the power line back from it.
        Files.write(work.resolve("ipmi/127.0.22.1"), ("user=root\npassword=" + IPMI_PASSWORD + "\npower=off\n").getBytes());
        Files.write(work.resolve("ipmi/127.0.22.2"), ("user=root\npassword=" + IPMI_PASSWORD + "\npower=on\n").getBytes());
        // LinkedHashMap keeps the insertion order, so copyBase applies the replacements in this
        // order. Each key must already have a line in config.properties, since only existing lines
        // are replaced.
        Map<String, String> config = new LinkedHashMap<>();
        config.put("OceanStorRestPort", String.valueOf(storagePort));
        config.put("share_root_dir", work.resolve("share").toString());
        config.put("host_username", System.getProperty("user.name"));
        config.put("host_json_path", classes.resolve("config").toString());
        config.put("host_json_bak_path", classes.resolve("configbak").toString());
        // The backup host account is the current OS user, because acl.json reaches work/bak
        // through the local sshd with this user's key login.
        config.put("bak_username", System.getProperty("user.name"));
        config.put("bak_json_path", work.resolve("bak").toString());
        // A range covering both addresses written above; the power test finds both state files
        // switched on, so each address in it is handled.
        config.put("ipmi_ip_list", "127.0.22.1-127.0.22.2");
        copyBase(base, config);

        // tasks left by an earlier run: one still running, one done
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + base.resolve("data/restagent.db"));
            Statement ddl = db.createStatement()) {
            // Lines starting with -- are blanked first so their text cannot end up inside a
            // statement. The rest is split on semicolons, so the schema must use ';' only to end
            // statements.
            String schema = new String(Files.readAllBytes(base.resolve("webapps/ROOT/WEB-INF/classes/restagent-schema.sql")),
                StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String sql : schema.split(";")) {
                // Skips blank pieces, such as the text after the last semicolon.
                if (!sql.trim().isEmpty()) {
                    ddl.execute(sql);
                }
            }
            // One prepared insert is reused for both rows; addTask sets all five parameters each
            // time, so nothing carries over from the first row.
            try (PreparedStatement insert = db.prepareStatement(
                "INSERT INTO task (id, status, description, progress, time) VALUES (?, ?, ?, ?, ?)")) {
                // A task still marked running must be reported as failed after start-up, with its
                // progress kept, which startUpMarksRunningTasksFailed checks.
                addTask(insert, "task-running", "running", "5.00");
                addTask(insert, "task-done", "succeed", "100");
            }
        }

        // the stand-in's seed (with the agent's namespace restagent, id 100), with a password for its admin
        Path seed = work.resolve("seed.json");
        ObjectMapper mapper = new ObjectMapper();
        // The repository seed stays untouched: a copy with the admin password set is written to
        // work and handed to the process.
        JsonNode seedJson = mapper.readTree(REPO.resolve("stubs/storage/seed.json").toFile());
        for (JsonNode user : seedJson.path("users")) {
            // Only the user named admin gets the password; other seed users are copied as they
            // are.
            if ("admin".equals(user.path("user_name").asText())) {
                ((ObjectNode) user).put("password", ADMIN_PASSWORD);
            }
        }
        mapper.writeValue(seed.toFile(), seedJson);
        // The storage process runs from its source file with the JVM of this test run, so it needs
        // no separate build; its port and seed path arrive as system properties.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        storage = new ProcessBuilder(java, "-Dstorage.port=" + storagePort, "-Dstorage.seed=" + seed,
            "stubs/storage/StorageStandIn.java").directory(REPO.toFile())
            .redirectErrorStream(true).redirectOutput(work.resolve("storage.log").toFile()).start();

        tomcat = startTomcat(base);
        agent = agentUrl(base);
        // The storage check needs both the word listening in its log and a live process, so a
        // process that printed the word and then died does not pass.
        waitForAgent(base, tomcat, () -> log(work.resolve("storage.log")).contains("listening") && storage.isAlive());
    }

    /**
     * Copies the built Tomcat base to base with a free HTTPS port and these config.properties values,
     * and runs its bin/restagent-https-setup.sh (keystore, encrypted keystorePass).
     */
    private static void copyBase(Path base, Map<String, String> values) throws Exception {
        // Each agent, the second one included, gets its own fresh copy of the base.
        copyTree(Paths.get("target", "restagent-tomcat"), base);
        // Appended at the end, so these lines follow any earlier entry of the same key; agentUrl
        // relies on that by reading the last one.
        Files.write(base.resolve("conf/catalina.properties"),
            ("\nrestagent.http.port=" + freePort() + "\nrestagent.shutdown.port=-1\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.APPEND);
        Path config = base.resolve("webapps/ROOT/WEB-INF/classes/config.properties");
        String text = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Replaces the whole key=... line in multiline mode; a key without a line is not
            // added. Example: share_root_dir=/x becomes share_root_dir=<work>/share.
            text = text.replaceAll("(?m)^" + value.getKey() + "=.*$", value.getKey() + "=" + value.getValue());
        }
        Files.write(config, text.getBytes(StandardCharsets.UTF_8));
        ProcessBuilder setup = new ProcessBuilder(base.resolve("bin/restagent-https-setup.sh").toString(), KEYSTORE_PASSWORD)
            .redirectErrorStream(true);
        // JAVA_HOME is this test's JVM, so whatever Java the script runs is the one of this run.
        setup.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process p = setup.start();
        // The output is read fully before waitFor, so the script cannot block on a full pipe. On a
        // non-zero exit the assertion shows that output together with the protocol log.
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out + log(base.resolve("logs/restagent-protocol.log")));
    }

    private static String agentUrl(Path base) throws IOException {
        String conf = new String(Files.readAllBytes(base.resolve("conf/catalina.properties")), StandardCharsets.UTF_8);
        return "https://127.0.0.1:" + conf.substring(conf.lastIndexOf("restagent.http.port=") + 20).split("\\s")[0];
    }

    /** bin/catalina.sh run, with stubs/bin first on the PATH and the stand-ins' state in this run's folder. */
    private static Process startTomcat(Path base) throws IOException {
        // Runs Tomcat in the foreground for the life of this process handle; its output goes to
        // logs/console.log, whose folder copyTree always creates.
        ProcessBuilder catalina = new ProcessBuilder(base.resolve("bin/catalina.sh").toString(), "run")
            .redirectErrorStream(true).redirectOutput(base.resolve("logs/console.log").toFile());
        // Both CATALINA_HOME and CATALINA_BASE point at the copy, so no installed Tomcat or its
        // configuration is involved.
        catalina.environment().put("CATALINA_HOME", base.toString());
        catalina.environment().put("CATALINA_BASE", base.toString());
        catalina.environment().put("JAVA_HOME", System.getProperty("java.home"));
        // With stubs/bin first, the agent finds the stub nfs4_getfacl, nfs4_setfacl and ipmitool
        // before any installed ones.
        catalina.environment().put("PATH", REPO.resolve("stubs/bin") + File.pathSeparator + System.getenv("PATH"));
        // Both stubs keep their state under work; acl() passes the same NFS4_ACL_STATE, so it
        // reads what the agent wrote.
        catalina.environment().put("NFS4_ACL_STATE", work.resolve("acl").toString());
        catalina.environment().put("IPMITOOL_STATE", work.resolve("ipmi").toString());
        // Options inherited from the shell running the tests could change the JVM that Tomcat
        // starts, so they are dropped.
        catalina.environment().remove("CATALINA_OPTS");
        catalina.environment().remove("JAVA_OPTS");
        return catalina.start();
    }

    private static void waitForAgent(Path base, Process catalina, java.util.function.BooleanSupplier others)
        throws Exception {
        // The wait lasts up to 90 seconds, polling every 300 ms.
        long deadline = System.currentTimeMillis() + 90000;
        // An unknown task id still answers 200, with the error in the body, so /tasks/none works
        // as a readiness probe without any stored task.
        while (!(answers(agentUrl(base) + "/tasks/none") && others.getAsBoolean())) {
            // Fails as soon as Tomcat has exited instead of waiting out the deadline. The message
            // is built only on failure and carries the console, agent and storage logs.
            assertTrue(System.currentTimeMillis() < deadline && catalina.isAlive(),
                () -> "rest agent and storage stand-in start\n" + log(base.resolve("logs/console.log"))
                    + log(base.resolve("logs/restagent.log")) + log(work.resolve("storage.log")));
            Thread.sleep(300);
        }
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // Null fields, such as a second agent that was never started, are skipped; waitFor on a
        // process that has already ended returns at once.
        for (Process p : new Process[] {tomcat, storage, otherTomcat}) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
    }

    @Test
    void connectorDecryptsItsKeystorePassAndServesHttps() throws Exception {
        // The setup script must keep the clear keystore password out of server.xml. The connector
        // must still open the keystore: the certificate it serves must equal the one under alias
        // tomcat in the file, which this test loads with the clear password.
        Path conf = work.resolve("restagent-tomcat/conf");
        assertFalse(new String(Files.readAllBytes(conf.resolve("server.xml")), StandardCharsets.UTF_8)
            .contains(KEYSTORE_PASSWORD));
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(conf.resolve("restagent.p12"))) {
            keystore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        HttpsURLConnection conn = (HttpsURLConnection) call("GET", "/tasks/task-done", null);
        assertEquals(200, conn.getResponseCode());
        assertEquals(keystore.getCertificate("tomcat"), conn.getServerCertificates()[0]);
    }

    @Test
    void startUpMarksRunningTasksFailed() throws IOException {
        // The seeded running task comes back failed after the agent's start-up, with its 5.00
        // progress unchanged.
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
        // The fields come straight from the row addTask inserted, the description included.
        assertEquals("Setting permissions", task.path("description").asText());

        // An unknown id is not an HTTP error: it answers 200 with acl_0012 in the body.
        HttpURLConnection unknown = call("GET", "/tasks/no-such-task", null);
        assertEquals(200, unknown.getResponseCode());
        JsonNode error = json(unknown).path("error");
        assertEquals("acl_0012", error.path("code").asText());
        assertEquals("the task is not exist", error.path("description").asText());
    }

    @Test
    void authorizeLogsInToTheStorageAndKeepsTheSession() throws IOException {
        // A successful login opens a servlet session on the agent, as the JSESSIONID cookie shows.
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

    // ---- directory quotas (PUT/GET /quotas) ----

    @Test
    void quotasAreCreatedThenUpdatedAndRead() throws Exception {
        // The dtrees are created directly on the storage process in file system 100, the agent's
        // namespace from the seed; quotaOnStorage looks quotas up by their ids.
        String q1 = storage("POST", "/api/v2/file_service/dtrees", "{\"name\":\"q1\",\"file_system_id\":\"100\"}")
            .path("data").path("id").asText();
        String q2 = storage("POST", "/api/v2/file_service/dtrees", "{\"name\":\"q2\",\"file_system_id\":\"100\"}")
            .path("data").path("id").asText();

        HttpURLConnection set = call("PUT", "/quotas", "[{\"dir\":\"/q1\",\"quota\":\"10\",\"warning_percent\":\"80\"},"
            + "{\"dir\":\"/q2/data\",\"quota\":\"20\",\"warning_percent\":\"50\"}]");
        assertEquals(200, set.getResponseCode());
        // The advisory value is quota × warning_percent / 100: 10 at 80 % gives 8, and 20 at 50 %
        // gives 10. The quota for /q2/data lands on dtree q2.
        assertEquals("[10, 8]", quotaOnStorage(q1));
        assertEquals("[20, 10]", quotaOnStorage(q2));

        HttpURLConnection update = call("PUT", "/quotas", "[{\"dir\":\"/q1\",\"quota\":\"30\",\"warning_percent\":\"90\"},"
            + "{\"dir\":\"/q2/data\",\"quota\":\"40\",\"warning_percent\":\"10\"}]");
        assertEquals(200, update.getResponseCode());
        // The second PUT changes the same single quota, since quotaOnStorage asserts there is only
        // one: 30 at 90 % gives 27, and 40 at 10 % gives 4.
        assertEquals("[30, 27]", quotaOnStorage(q1));
        assertEquals("[40, 4]", quotaOnStorage(q2));

        // The read goes through json(), so a status of 400 or more throws instead of returning.
        JsonNode read = json(call("GET", "/quotas?dir=/q1", null));
        assertEquals("0", read.path("error").path("code").asText());
        assertEquals("[{\"quotatype\":\"1\",\"monitor\":\"true\",\"usedcapacity\":\"0\"},"
            + "{\"quotatype\":\"2\",\"monitor\":\"false\",\"usedcapacity\":\"0\"}]", read.path("data").toString());
    }

    @Test
    void quotaRequestsWithBadEntriesOrCredentials() throws Exception {
        HttpURLConnection bad = call("PUT", "/quotas", "[{\"dir\":\"\",\"quota\":\"1\",\"warning_percent\":\"50\"},"
            + "{\"dir\":\"/q9\",\"quota\":\"1\",\"warning_percent\":\"100\"}]");
        // Each bad entry gets its own error, in entry order: the empty dir gives quota_0003 and a
        // warning_percent of 100 gives quota_0001.
        assertEquals(400, bad.getResponseCode());
        assertEquals("[quota_0003, quota_0001]", codes(errorJson(bad).path("errors")));

        // Null credentials leave out both the Admin and Password headers, and the refusal carries
        // a field error naming both.
        HttpURLConnection noAdmin = call(agent, "PUT", "/quotas", "[{\"dir\":\"/q1\",\"quota\":\"1\",\"warning_percent\":\"50\"}]",
            null, null);
        assertEquals(400, noAdmin.getResponseCode());
        assertEquals("Admin,Password", errorJson(noAdmin).path("errors").path(0).path("field").asText());

        // a directory without a dtree: answered in the body; the agent drops its storage session
        JsonNode missing = json(call("GET", "/quotas?dir=/nosuch", null));
        // The code is read through json(), so this answer also has a status below 400.
        assertEquals("quota_0011", missing.path("error").path("code").asText());
        // so the next request logs in with its own headers, which the storage refuses
        assertEquals(401, call(agent, "PUT", "/quotas", "[{\"dir\":\"/q1\",\"quota\":\"1\",\"warning_percent\":\"50\"}]",
            "admin", "wrong").getResponseCode());
    }

    // ---- storage power (PUT /storage_power) ----

    @Test
    void powerOnStartsTheBladesThatAreOffAndPowerOffReachesTheStorage() throws Exception {
        // The blade that was off is switched on and the one already on stays on; both checks read
        // the state files the ipmitool stub keeps.
        assertEquals(200, call("PUT", "/storage_power", power("ON", "root", IPMI_PASSWORD)).getResponseCode());
        assertTrue(log(work.resolve("ipmi/127.0.22.1")).contains("power=on"));
        assertTrue(log(work.resolve("ipmi/127.0.22.2")).contains("power=on"));

        // Power off is checked on the storage process, whose system running_status becomes
        // powered_off.
        assertEquals(200, call("PUT", "/storage_power", power("OFF", "root", IPMI_PASSWORD)).getResponseCode());
        assertEquals("powered_off", storage("GET", "/api/v2/cluster/system", null).path("data").path("running_status").asText());
    }

    @Test
    void powerRequestsRefusedAsTheCodeDoes() throws Exception {
        // Each of the three cases is refused with 400 and a code in the error body: power_0001 for
        // an unknown type, power_0007 for an empty password, power_0006 for a wrong one.
        HttpURLConnection unknownType = call("PUT", "/storage_power", power("REBOOT", "root", IPMI_PASSWORD));
        assertEquals(400, unknownType.getResponseCode());
        assertEquals("power_0001", errorJson(unknownType).path("code").asText());
        HttpURLConnection noPassword = call("PUT", "/storage_power", power("ON", "root", ""));
        assertEquals(400, noPassword.getResponseCode());
        assertEquals("power_0007", errorJson(noPassword).path("code").asText());
        HttpURLConnection wrongPassword = call("PUT", "/storage_power", power("ON", "root", "wrong"));
        assertEquals(400, wrongPassword.getResponseCode());
        assertEquals("power_0006", errorJson(wrongPassword).path("code").asText());

        // an agent whose IPMI address does not answer ping: the loopback broadcast address (ping sends
        // nothing to a broadcast address without -b)
        Path base = work.resolve("restagent-tomcat-noping");
        Map<String, String> config = new LinkedHashMap<>();
        // Only this key is replaced, so the second copy otherwise keeps the built
        // config.properties values; copyBase still gives it its own HTTPS port.
        config.put("ipmi_ip_list", "127.255.255.255");
        copyBase(base, config);
        otherTomcat = startTomcat(base);
        // Waits for this agent only, since the storage process is already up.
        waitForAgent(base, otherTomcat, () -> true);
        // agentUrl(base) reads the second copy's port. The credentials are passed explicitly
        // because the three-argument call always targets the first agent.
        HttpURLConnection noPing = call(agentUrl(base), "PUT", "/storage_power", power("ON", "root", IPMI_PASSWORD),
            "admin", ADMIN_PASSWORD);
        assertEquals(400, noPing.getResponseCode());
        JsonNode error = errorJson(noPing);
        assertEquals("power_0005", error.path("code").asText());
        assertTrue(error.path("message").asText().contains("Blade 127.255.255.255 connect fail"), error.toString());
        // Stopped here so it does not run on through later tests; stop() covers the case where an
        // assertion above fails first.
        otherTomcat.destroy();
        otherTomcat.waitFor();
    }

    // ---- directory permissions (PUT/GET /acl): last, the third PUT keeps its task running ----

    @Test
    @Order(Order.DEFAULT + 1)
    void aclIsSetWithUsersSyncedAndBackedUp() throws Exception {
        // Two users with two directories each. The reply carries only a task id and the work
        // continues afterwards, so the first status read is still running.
        JsonNode started = json(call("PUT", "/acl", "[" + aclUser("alice", "2001", "/acl1", "LRW", "/acl2/sub", "R") + ","
            + aclUser("bob", "2002", "/acl1", "R", "/acl3", "DLRW") + "]"));
        String task = started.path("taskID").asText();
        assertFalse(task.isEmpty(), started.toString());
        assertEquals("running", json(call("GET", "/tasks/" + task, null)).path("status").asText());
        // waitForTask returns after 60 s even when the task is still running, so the status
        // assertion is what fails then.
        JsonNode done = waitForTask(task);
        assertEquals("succeed", done.path("status").asText(), done.toString());
        assertEquals("100", done.path("progress").asText());

        // Each user appears on the storage under its name with the given uid, both as a Unix and
        // as a Windows user.
        assertEquals("{alice=2001, bob=2002}", unixUsersOnStorage());
        assertEquals("[alice, bob]", windowsUsersOnStorage());
        // These are the rights as the stub stores them. LRW becomes rwaxtTnNc on files and dirs
        // (fd). R becomes xtnc on fd plus r on files only (fi). DLRW becomes rwaDdxtTnNc. OWNER@
        // keeps cy.
        assertEquals("[A:fd:OWNER@:cy, A:fd:alice@localdomain:rwaxtTnNc, A:fd:bob@localdomain:xtnc, A:fi:bob@localdomain:r]",
            acl("acl1").toString());
        assertEquals("[A:fd:OWNER@:cy, A:fd:alice@localdomain:xtnc, A:fi:alice@localdomain:r]", acl("acl2/sub").toString());
        // acl2 holds no user ACE, because the grant was for acl2/sub only.
        assertEquals("[A:d:EVERYONE@:rxy, A:fd:OWNER@:cy]", acl("acl2").toString());
        assertEquals("[A:fd:OWNER@:cy, A:fd:bob@localdomain:rwaDdxtTnNc]", acl("acl3").toString());
        // A dtree must exist for each top-level directory named in the request.
        for (String dtree : new String[] {"acl1", "acl2", "acl3"}) {
            assertFalse(storage("GET", "/api/v2/file_service/dtrees?name=" + dtree + "&file_system_id=100", null)
                .path("data").path("id").asText().isEmpty(), dtree);
        }

        JsonNode aclJson = new ObjectMapper().readTree(classes.resolve("config/acl.json").toFile());
        // Four entries, two users with two directories each. The copy under work/bak, written
        // through the backup host, must equal the local file.
        assertEquals("1", aclJson.path("jsonBakVersion").asText());
        assertEquals(4, aclJson.path("aclList").size());
        assertEquals(aclJson, new ObjectMapper().readTree(work.resolve("bak/acl.json").toFile()));
    }

    @Test
    @Order(Order.DEFAULT + 2)
    void queryAclAnswersTheStoredAcls() throws IOException {
        // A uid filter alone lists all of that uid's directories; uid and dir together narrow the
        // result to one; an unknown dir answers acl_0011 in the body.
        assertEquals("[{\"dir\":\"/acl1\",\"acl\":\"LRW\",\"uid\":\"2001\"}]",
            json(call("GET", "/acl?uid=2001&dir=/acl1", null)).path("aclList").toString());
        assertEquals("[{\"dir\":\"/acl1\",\"acl\":\"R\",\"uid\":\"2002\"},{\"dir\":\"/acl3\",\"acl\":\"DLRW\",\"uid\":\"2002\"}]",
            json(call("GET", "/acl?uid=2002", null)).path("aclList").toString());
        assertEquals("acl_0011", json(call("GET", "/acl?dir=/nosuch", null)).path("error").path("code").asText());
    }

    @Test
    @Order(Order.DEFAULT + 3)
    void aclAgainFollowsRemovedAndRenamedUsers() throws Exception {
        // bob removed, alice renamed: her uid keeps its directories
        JsonNode started = json(call("PUT", "/acl", "[" + aclUser("alice2", "2001", "/acl1", "LR", "/acl3", "R") + "]"));
        // Uid 2001 keeps its number under a new name and uid 2002 is left out. The loop waits up
        // to 30 s until both storage user lists show only the new name.
        assertFalse(started.path("taskID").asText().isEmpty(), started.toString());
        long deadline = System.currentTimeMillis() + 30000;
        while (!("{alice2=2001}".equals(unixUsersOnStorage()) && "[alice2]".equals(windowsUsersOnStorage()))) {
            assertTrue(System.currentTimeMillis() < deadline, unixUsersOnStorage() + windowsUsersOnStorage());
            Thread.sleep(300);
        }

        // the renamed user makes the task wait for the user update: a second request is refused meanwhile
        JsonNode busy = json(call("PUT", "/acl", "[" + aclUser("carol", "2003", "/acl1", "R", "/acl3", "R") + "]"));
        // While the task waits on the user update, a new PUT is refused in the body with acl_0004,
        // and the first task still reports running.
        assertEquals("acl_0004", busy.path("error").path("code").asText());
        assertEquals("Permissions are setting up", busy.path("error").path("description").asText());
        assertEquals("running", json(call("GET", "/tasks/" + started.path("taskID").asText(), null)).path("status").asText());

        JsonNode badName = json(call("PUT", "/acl", "[" + aclUser("-carol", "2003", "/acl1", "R", "/acl3", "R") + "]"));
        // A user name starting with a hyphen is refused with acl_0014 while the other task is
        // still running.
        assertEquals("acl_0014", badName.path("error").path("code").asText());
    }

    private static String aclUser(String name, String uid, String dir1, String acl1, String dir2, String acl2) {
        // Builds one user entry with two directories; the password is derived from the name, so
        // name x gives Pw@x1.
        return "{\"username\":\"" + name + "\",\"password\":\"Pw@" + name + "1\",\"uid\":\"" + uid + "\",\"accessList\":["
            + "{\"dir\":\"" + dir1 + "\",\"acl\":\"" + acl1 + "\"},{\"dir\":\"" + dir2 + "\",\"acl\":\"" + acl2 + "\"}]}";
    }

    private static JsonNode waitForTask(String id) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        JsonNode task = json(call("GET", "/tasks/" + id, null));
        // Polls every 300 ms while the status is running; after 60 s the last reply is returned as
        // it is, leaving the verdict to the caller.
        while ("running".equals(task.path("status").asText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
            task = json(call("GET", "/tasks/" + id, null));
        }
        return task;
    }

    /** The ACEs of a share directory, as the nfs4_getfacl stand-in prints them. */
    private static List<String> acl(String dir) throws Exception {
        // Runs the same stub the agent uses, on the share folder and with the same state folder,
        // so it sees the agent's ACLs.
        ProcessBuilder getfacl = new ProcessBuilder(REPO.resolve("stubs/bin/nfs4_getfacl").toString(),
            work.resolve("share").resolve(dir).toString()).redirectErrorStream(true);
        getfacl.environment().put("NFS4_ACL_STATE", work.resolve("acl").toString());
        Process p = getfacl.start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        List<String> aces = new ArrayList<>();
        for (String line : out.split("\n")) {
            // Keeps only the ACE lines. split also drops trailing empty strings, so a final
            // newline adds no entry.
            if (!line.startsWith("# file:")) {
                aces.add(line);
            }
        }
        return aces;
    }

    private static String unixUsersOnStorage() throws Exception {
        // TreeMap sorts by name, so the string has a stable form {name=uid, ...} that the tests
        // compare as text.
        Map<String, String> users = new TreeMap<>();
        for (JsonNode u : storage("GET", "/api/v2/nas_protocol/unix_user?account_id=0", null).path("data")) {
            users.put(u.path("name").asText(), u.path("id").asText());
        }
        return users.toString();
    }

    private static String windowsUsersOnStorage() throws Exception {
        List<String> users = new ArrayList<>();
        for (JsonNode u : storage("GET", "/api/v2/file_service/windows_user?account_id=0", null).path("data")) {
            users.add(u.path("name").asText());
        }
        // A null comparator means natural order, so the result does not depend on the order of the
        // storage's reply.
        users.sort(null);
        return users.toString();
    }

    /** [hard, advisory] of the one quota of a dtree on the stand-in, in GB. */
    private static String quotaOnStorage(String dtreeId) throws Exception {
        JsonNode quotas = storage("GET", "/api/v2/file_service/fs_quota?parent_type=16445&space_unit_type=3&parent_id="
            + dtreeId, null).path("data");
        // Exactly one quota per dtree is required, so a repeated PUT must change that quota rather
        // than add a second.
        assertEquals(1, quotas.size(), quotas.toString());
        return "[" + quotas.path(0).path("space_hard_quota").asText() + ", "
            + quotas.path(0).path("space_advisory_quota").asText() + "]";
    }

    private static String power(String type, String user, String password) {
        // An empty password yields "ipmi_password":"", the case refused with power_0007.
        return "{\"power_type\":\"" + type + "\",\"ipmi_username\":\"" + user + "\",\"ipmi_password\":\"" + password + "\"}";
    }

    private static String codes(JsonNode errors) {
        List<String> codes = new ArrayList<>();
        // Keeps the order of the errors array, so the assertions check the order as well.
        errors.forEach(e -> codes.add(e.path("code").asText()));
        return codes.toString();
    }

    /** A call to the storage stand-in itself (any certificate), logged in as its admin. */
    private static JsonNode storage(String method, String path, String body) throws Exception {
        // Logs in once, on first use. The token then goes with every storageCall; the login call
        // itself goes out without one, since the field is still null then.
        if (storageToken == null) {
            storageToken = storageCall("POST", "/api/v2/aa/sessions",
                "{\"user_name\":\"admin\",\"password\":\"" + ADMIN_PASSWORD + "\",\"scope\":0}")
                .path("data").path("x_auth_token").asText();
        }
        JsonNode reply = storageCall(method, path, body);
        // Any reply whose result code is not 0 fails the test, so callers only ever get successful
        // replies.
        assertEquals(0, reply.path("result").path("code").asInt(), reply.toString());
        return reply;
    }

    private static JsonNode storageCall(String method, String path, String body) throws Exception {
        // Goes straight to the storage process, bypassing the agent; the default socket factory
        // and host check set in start() apply.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(storageUrl + path).openConnection();
        conn.setRequestMethod(method);
        if (storageToken != null) {
            conn.setRequestProperty("X-Auth-Token", storageToken);
        }
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read through json(), so an HTTP error status ends in an IOException.
        return json(conn);
    }

    private static JsonNode errorJson(HttpURLConnection conn) throws IOException {
        // For a status of 400 or more, HttpURLConnection gives the body only through
        // getErrorStream, and getInputStream would throw.
        try (InputStream in = conn.getErrorStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 at end of stream; a blocking read into a non-empty buffer
        // does not return 0.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Fills the five parameters in the order of the INSERT; time is the current time in
     * milliseconds, and every task gets the description taskStateOfStoredAndUnknownTasks expects.
     */
    private static void addTask(PreparedStatement insert, String id, String status, String progress) throws Exception {
        insert.setString(1, id);
        insert.setString(2, status);
        insert.setString(3, "Setting permissions");
        insert.setString(4, progress);
        insert.setLong(5, System.currentTimeMillis());
        insert.executeUpdate();
    }

    /** A call to the rest agent with the storage admin's Admin/Password headers. */
    private static HttpURLConnection call(String method, String path, String body) throws IOException {
        // Every call through this form goes to the first agent with the admin headers; the
        // six-argument form changes the target or leaves the headers out.
        return call(agent, method, path, body, "admin", ADMIN_PASSWORD);
    }

    private static HttpURLConnection call(String url, String method, String path, String body, String admin,
        String password) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        conn.setRequestMethod(method);
        // 5 s to connect and up to 60 s for a reply, so a hung request fails the test instead of
        // stalling the run.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "application/json");
        // The agent takes the storage credentials per request from these two headers.
        if (admin != null) {
            conn.setRequestProperty("Admin", admin);
            conn.setRequestProperty("Password", password);
        }
        // Writing the body connects and sends the request; without a body, the request goes out on
        // the first read of the status or a stream.
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return conn;
    }

    private static JsonNode json(HttpURLConnection conn) throws IOException {
        // getInputStream throws for a status of 400 or more, so every json() call also asserts
        // success.
        try (InputStream in = conn.getInputStream()) {
            return new ObjectMapper().readTree(in);
        }
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A refused connection, a TLS handshake that is not ready yet or any other IOException
            // counts as not answering.
            conn.setConnectTimeout(1000);
            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    private static String log(Path file) {
        try (Scanner in = new Scanner(file.toFile(), "UTF-8")) {
            // The \A delimiter makes the whole file one token. An empty file gives "", and so does
            // a missing one, since its FileNotFoundException is caught.
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static int freePort() throws IOException {
        // Binding port 0 on loopback lets the OS pick a free port, which is released on return so
        // the agent or storage process can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Copies the Tomcat base without what earlier runs left in data/, logs/, temp/ and work/. */
    private static void copyTree(Path from, Path to) throws IOException {
        assertTrue(Files.isDirectory(from), from + " is laid out by the build (process-classes)");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a folder before its contents, so each target folder exists before
            // its files are copied.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path relative = from.relativize(p);
                Path target = to.resolve(relative.toString());
                // Folders are always created, the skipped top-level ones included, so logs/ and
                // data/ exist empty for the console log and the database.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else if (!relative.getName(0).toString().matches("data|logs|temp|work")) {
                    Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
