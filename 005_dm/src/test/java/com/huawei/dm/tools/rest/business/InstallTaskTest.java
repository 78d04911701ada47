/*
 * Runs the deployment manager's install task end to end in a copy of the built Tomcat. Each test
 * builds and uploads a signed package that carries the stub install script, or places one in the
 * node's repository, and makes one node the only management server. It then POSTs an install task
 * and polls it with follow until it stops executing, checking its status, progress, error info and
 * action list. The Tomcat, its trust anchor and the management user are set up once for the whole
 * class, so every test shares one running manager and relies on configure to clear the nodes
 * earlier tests added.
 */
package com.huawei.dm.tools.rest.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.DmTomcat;
import com.huawei.dm.tools.cms.SignedPackageMaker;
import com.huawei.dm.tools.cms.SignedPackageMaker.Fault;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The install task (POST/GET /deployment/deploy_service_task) of the deployment manager in a copy of
 * the built Tomcat, onto nodes that are 127.0.0.x addresses of the local sshd set up by
 * stubs/node/setup.sh (127.0.0.6: too little free space in /home, 127.0.0.7: its install script
 * fails). The package is made here and carries the install script of stubs/node/package; the node
 * tools (stubs/node/dm-tools) lie in the Tomcat's dm/unzip and dm/precheck as the build lays them out.
 * Every node is this machine (the test runs as root).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class InstallTaskTest {
    /**
     * Root of the node-side files that the preinstall case creates and the cleanup removes; the
     * test can write here directly because every node is this machine.
     */
    private static final Path FUSIONSTORAGE = Paths.get("/opt/fusionstorage");

    /**
     * Static and shared by the whole class, because the single Tomcat copy built in startTomcat
     * and every generated package live under it.
     */
    @TempDir
    static Path tmp;

    private DmTomcat dm;

    private SignedPackageMaker maker;

    /**
     * Runs once because of PER_CLASS. The trust anchor is written into the webapp's classes before
     * start, and the management user is created before any deployment request is sent.
     */
    @BeforeAll
    void startTomcat() throws Exception {
        dm = new DmTomcat(tmp);
        maker = new SignedPackageMaker("dm-install-ca");
        maker.writeTrustAnchor(dm.base.resolve("dm/webapp/WEB-INF/classes"));
        dm.start();
        assertEquals(0, code(request("PUT", "initialization/management_user",
            "{\"user_name\":\"admin\",\"password\":\"Good#Pass123\"}")));
    }

    @AfterAll
    void stopTomcat() throws Exception {
        dm.stop();
    }

    @AfterEach
    void noPreinstalledNode() throws Exception {
        // deleteIfExists makes this a no-op after the tests that never created the marker files.
        Files.deleteIfExists(FUSIONSTORAGE.resolve(".production_preinstall"));
        Files.deleteIfExists(FUSIONSTORAGE.resolve("deploy.ini"));
    }

    @Test
    void installRunsToItsEnd() throws Exception {
        uploadPackage();
        configure(false, "127.0.0.2");
        assertEquals(0, code(request("POST", "deployment/deploy_service_task", "{\"task_type\":\"install\"}")));

        List<Integer> progress = new ArrayList<>();
        JSONObject task = follow(progress);
        assertEquals("success", task.getString("task_status"), task.toJSONString());
        assertEquals(100, task.getIntValue("progress"));
        // The first poll must still show an unfinished task, which proves the progress was
        // followed while the task ran and not only read at its end.
        assertTrue(progress.get(0) < 100, progress.toString());
        // the node's own progress (its process.log) shows between the install start (15) and done
        assertTrue(progress.stream().anyMatch(value -> value > 15 && value < 100), progress.toString());
        assertTrue(hasAction(task, "127.0.0.2", "Deploy Manager", 1, 3), task.toJSONString());
        assertTrue(hasAction(task, "127.0.0.2", "Micro Package", 1, 3), task.toJSONString());
        assertFalse(task.containsKey("error_info"));
        // the package record of this port is taken off once the install is done
        assertEquals("[]", DmTomcat.read(dm.base.resolve("dm/package/package.json")).trim());
        // a refused upload leaves no package: another install is refused, the finished task stays as it was
        assertEquals(1000073, code(dm.upload("deployment/packages", SignedPackageMaker.BASIC, "application/gzip",
            Files.readAllBytes(maker.makePackage(tmp.resolve("packages"), SignedPackageMaker.BASIC, Fault.NO_SIGNATURE)),
            "Accept-Language", "en")));
        assertEquals(48322183, code(request("POST", "deployment/deploy_service_task", "{\"task_type\":\"install\"}")));
        // follow returns on its first poll because the earlier task has already ended; its status
        // must still be success after the refused request.
        assertEquals("success", follow(new ArrayList<>()).getString("task_status"));
    }

    @Test
    void nodesWhoseCheckOrInstallFails() throws Exception {
        uploadPackage();
        configure(false, "127.0.0.6");
        assertEquals(0, code(request("POST", "deployment/deploy_service_task", "{\"task_type\":\"install\"}")));
        JSONObject task = follow(new ArrayList<>());
        assertEquals("failure", task.getString("task_status"), task.toJSONString());
        JSONObject error = task.getJSONObject("error_info");
        assertEquals("48322101", error.getString("error_code"));
        assertEquals("The free space of /home on node 127.0.0.6 is less than 1 GB.", error.getString("reason"));
        assertEquals("Free up space in /home on the node.", error.getString("suggestion"));
        assertTrue(hasAction(task, "127.0.0.6", "Deploy Host", 6, 4), task.toJSONString());

        // The package is uploaded again before the second node, because the first test shows that
        // the package record is taken off once a task ends.
        uploadPackage();
        configure(false, "127.0.0.7");
        assertEquals(0, code(request("POST", "deployment/deploy_service_task", "{\"task_type\":\"install\"}")));
        task = follow(new ArrayList<>());
        assertEquals("failure", task.getString("task_status"), task.toJSONString());
        assertTrue(hasAction(task, "127.0.0.7", "Micro Package", 1, 4), task.toJSONString());
        // Requiring status 4 and ruling out status 3 for the same component shows that the install
        // step ended failed and did not also record the finished status.
        assertFalse(hasAction(task, "127.0.0.7", "Micro Package", 1, 3), task.toJSONString());
        // The failing install script leaves an empty error code, unlike the pre-check failure
        // above, which reports its own code, reason and suggestion.
        assertEquals("", task.getJSONObject("error_info").getString("error_code"));
    }

    @Test
    void preinstalledNode() throws Exception {
        // a production-preinstalled node: the marker, its deploy.ini and the package in its repository
        Files.createDirectories(FUSIONSTORAGE.resolve("repository/deploymanager_pkg"));
        Files.write(FUSIONSTORAGE.resolve(".production_preinstall"), new byte[0]);
        Files.write(FUSIONSTORAGE.resolve("deploy.ini"),
            "product_series=pacific\nrelease_time=2024.01.05 12:00:00\n".getBytes(StandardCharsets.UTF_8));
        // The package gets its own file name and is copied into the node's repository instead of
        // being uploaded, so the manager has to take it from the node.
        Path made = makePackage("OceanStor_1.0.0.tar.gz");
        Files.copy(made, FUSIONSTORAGE.resolve("repository/deploymanager_pkg/OceanStor_1.0.0.tar.gz"),
            StandardCopyOption.REPLACE_EXISTING);
        configure(true, "127.0.0.3");
        assertEquals(0, code(request("POST", "deployment/deploy_service_task", "{\"task_type\":\"install\"}")));

        List<Integer> progress = new ArrayList<>();
        JSONObject task = follow(progress);
        assertEquals("success", task.getString("task_status"), task.toJSONString());
        assertEquals(100, task.getIntValue("progress"));
        assertTrue(progress.stream().anyMatch(value -> value > 15 && value < 100), progress.toString());
        // the package copied from the node's repository and unpacked there, then installed
        assertTrue(hasAction(task, "127.0.0.3", "Deploy Host", 0, 3), task.toJSONString());
        assertTrue(hasAction(task, "127.0.0.3", "Micro Package", 1, 3), task.toJSONString());
    }

    /** GETs the task every second until it is no longer executing; the progress seen is added */
    private JSONObject follow(List<Integer> progress) throws Exception {
        // 240 polls one second apart limit the wait to about four minutes. Every poll, including
        // the last one, adds one entry to progress.
        for (int i = 0; i < 240; i++) {
            Object[] response = request("GET", "deployment/deploy_service_task", null);
            assertEquals(200, response[0], (String) response[1]);
            JSONObject task = JSON.parseObject((String) response[1]).getJSONObject("data");
            progress.add(task.getInteger("progress"));
            // Any status other than executing ends the loop, so both success and failure return
            // the task to the caller.
            if (!"executing".equals(task.getString("task_status"))) {
                return task;
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("the task did not end: " + progress);
    }

    /**
     * Scans action_list for one entry that matches all four fields at once. It returns false when
     * nothing matches, which includes an empty list.
     */
    private static boolean hasAction(JSONObject task, String ip, String component, int type, int status) {
        JSONArray actions = task.getJSONArray("action_list");
        for (int i = 0; i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            if (ip.equals(action.getString("management_ip")) && component.equals(action.getString("component_name"))
                && action.getIntValue("action_type") == type && action.getIntValue("action_status") == status) {
                return true;
            }
        }
        return false;
    }

    private Path makePackage(String name) throws Exception {
        // The path is resolved against the parent of user.dir, so the test depends on being run
        // from a directory that has a sibling stubs directory.
        byte[] install = Files.readAllBytes(Paths.get(System.getProperty("user.dir")).resolve(
            "../stubs/node/package/install.sh"));
        // Fault.NONE yields a correctly signed package; the map adds the stub install.sh to the
        // package under that name.
        return maker.makePackage(tmp.resolve("packages"), name, Fault.NONE,
            Collections.singletonMap("install.sh", install));
    }

    private void uploadPackage() throws Exception {
        Path file = makePackage(SignedPackageMaker.BASIC);
        assertEquals(0, code(dm.upload("deployment/packages", SignedPackageMaker.BASIC, "application/gzip",
            Files.readAllBytes(file), "Accept-Language", "en")));
    }

    /** adds the node (alone) and makes it the deployment's management server */
    private void configure(boolean preinstall, String ip) throws Exception {
        // All four addresses used by the tests are deleted first. This way each test starts with
        // only its own node, whatever an earlier test left in the shared Tomcat.
        dm.deleteManagementServers("127.0.0.2", "127.0.0.3", "127.0.0.6", "127.0.0.7");
        assertEquals(0, code(dm.addManagementServers(ip)));
        Object[] response = dm.configureManagementServers("generic", preinstall, DmTomcat.DM_CLI_ADMIN, ip);
        assertEquals(0, code(response), (String) response[1]);
    }

    /**
     * Every request asks for English, so the reason and suggestion strings the tests compare come
     * back in English.
     */
    private Object[] request(String method, String uri, String body) throws Exception {
        return dm.request(method, uri, body, "Accept-Language", "en");
    }

    /**
     * Reads result.code from the body in response[1]. getLongValue yields 0 when the code is
     * absent, so a missing code reads the same as success.
     */
    private static long code(Object[] response) {
        return JSON.parseObject((String) response[1]).getJSONObject("result").getLongValue("code");
    }
}
