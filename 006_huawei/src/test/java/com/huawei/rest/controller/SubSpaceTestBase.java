package com.huawei.rest.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.SpringBootStart;
import com.huawei.rest.model.Params;
import com.huawei.rest.service.StorageRestService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.sqlite.SQLiteDataSource;

/**
 * The REST converter as SpringBootStart wires it, on 127.0.17.1 (random port, a temporary
 * restconvert.db), with the storage stand-in (stubs/storage) on 127.0.17.1:8088, where InitTask
 * points the storage URL; the stand-in's seed gets the converter's storage user ges_user.
 */
@SpringBootTest(classes = SpringBootStart.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "server.address=" + SubSpaceTestBase.HOST)
@Import(SubSpaceTestBase.TempDatabase.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class SubSpaceTestBase {
    static final String HOST = "127.0.17.1";

    private static final String STORAGE_PASSWORD = "Storage@123";

    private static final Path STORAGE_LOG;

    static {
        // Started here, before the context loads, and stopped when the JVM ends.
        try {
            JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("../stubs/storage/seed.json")),
                StandardCharsets.UTF_8));
            JSONObject user = new JSONObject();
            user.put("user_name", "ges_user");
            user.put("password", STORAGE_PASSWORD);
            user.put("user_id", "2");
            seed.getJSONArray("users").add(user);
            // Seed and log are temporary files removed when the JVM exits.
            Path seedFile = Files.createTempFile("storage-seed", ".json");
            Files.write(seedFile, seed.toJSONString().getBytes(StandardCharsets.UTF_8));
            STORAGE_LOG = Files.createTempFile("storage", ".log");
            seedFile.toFile().deleteOnExit();
            STORAGE_LOG.toFile().deleteOnExit();
            Process storage = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstorage.host=" + HOST, "-Dstorage.port=8088", "-Dstorage.seed=" + seedFile,
                "../stubs/storage/StorageStandIn.java").redirectErrorStream(true)
                .redirectOutput(STORAGE_LOG.toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(storage::destroy));
        } catch (IOException e) {
            // An IOException here makes loading the class fail, so no test of any subclass runs.
            throw new ExceptionInInitializerError(e);
        }
    }

    @TestConfiguration
    static class TempDatabase {
        /**
         * Marked primary so this data source is chosen over any other DataSource bean; each time
         * the bean is made it points at a new, empty database file.
         */
        @Bean
        @Primary
        DataSource tempDataSource() throws IOException {
            File db = File.createTempFile("restconvert", ".db");
            db.deleteOnExit();
            SQLiteDataSource dataSource = new SQLiteDataSource();
            dataSource.setUrl("jdbc:sqlite:" + db.getAbsolutePath());
            return dataSource;
        }
    }

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    /**
     * The converter's own storage client, to see what the storage holds.
     */
    @Autowired
    private StorageRestService storageRestService;

    @BeforeAll
    void storageUserPassword() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!new String(Files.readAllBytes(STORAGE_LOG), StandardCharsets.UTF_8).contains("listening")) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("storage stand-in did not start: "
                    + new String(Files.readAllBytes(STORAGE_LOG), StandardCharsets.UTF_8));
            }
            Thread.sleep(200);
        }
        // Both settings must be accepted with code 0: thirdPartySwitch 1 first, then the storage
        // password.
        assertEquals("0", call(HttpMethod.POST, "/system/config", "{\"thirdPartySwitch\":\"1\"}").getString("code"));
        assertEquals("0", call(HttpMethod.POST, "/system/config",
            JSON.toJSONString(Collections.singletonMap("storagePassword", STORAGE_PASSWORD))).getString("code"));
    }

    /**
     * A request to /cloudapi + path with a JSON body (or none), and the converter's JSON answer.
     */
    JSONObject call(HttpMethod method, String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body may be null for GET and DELETE. TestRestTemplate does not throw on error
        // statuses, so the answer body is parsed as JSON whatever the status.
        return JSON.parseObject(rest.exchange("http://" + HOST + ":" + port + "/cloudapi" + path, method,
            new HttpEntity<>(body, headers), String.class).getBody());
    }

    JSONObject post(String path, String body) {
        return call(HttpMethod.POST, path, body);
    }

    JSONObject get(String path) {
        return call(HttpMethod.GET, path, null);
    }

    /**
     * Creates a subspace: type 2 (NFS), or 5 (CIFS) with the group; returns its id.
     */
    String addSubSpace(String name, int type, String group) {
        // Every subspace goes into cloud17 with size 10, and a failed assertion shows the whole
        // answer.
        JSONObject request = new JSONObject();
        request.put("cloudid", "cloud17");
        request.put("subspacename", name);
        request.put("subspacesize", 10);
        request.put("type", type);
        // A null group stays null in the map; fastjson leaves null fields out by default, so NFS
        // requests carry no group key.
        request.put("cifsusergroupname", group);
        JSONObject added = post("/subspace/add", request.toJSONString());
        assertEquals("200", added.getString("code"), added.toJSONString());
        return added.getString("subspaceid");
    }

    /**
     * The storage's successful answer to a GET.
     */
    JSONObject storage(String path, Params params) {
        // Fails the test unless result.code in the storage's reply is 0.
        JSONObject reply = storageRestService.get(path, params);
        assertEquals(0, reply.getJSONObject("result").getIntValue("code"), reply.toJSONString());
        return reply;
    }

    /**
     * The storage's list at path (a GET ..._list route) for one filter object.
     */
    JSONArray storageList(String path, JSONObject filter) {
        // The filter is sent as the text of a one-element JSON array with account_id 0; for fs_id
        // "7" it is [{"fs_id":"7"}].
        return storage(path, Params.create().param("account_id", "0").param("filter", "[" + filter.toJSONString() + "]"))
            .getJSONArray("data");
    }

    /**
     * Builds an insertion-ordered object from alternating keys and values. Each key must be a
     * String, and an odd number of arguments throws on the last key.
     */
    static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }
}
