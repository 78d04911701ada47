/*
 * Starts one deployment manager in a private Tomcat copy for the whole class and checks the first
 * answers a browser gets over HTTPS. The PER_CLASS lifecycle lets the @BeforeAll and @AfterAll
 * methods be instance methods, so the running DmTomcat and the collected start log are fields that
 * every test shares. All tests talk to the same running server, so a test that changes server
 * state, such as the finish call rewriting deploymode.json, changes it for any test that runs
 * after it. The private answer and data helpers assert HTTP 200 and result code 0 before handing
 * back parsed JSON.
 */
package com.huawei.dm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deployment manager in a copy of the Tomcat 9 that the build lays out, started as the README
 * says (key set-up, then catalina.sh run from bin/), and asked what a user's browser asks first.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeploymentManagerTomcatTest {
    /**
     * One temporary directory for the whole class; the copy lives in tmp/tomcat, so the
     * runningFlag that Tomcat reaches as ../../runningFlag from tmp/tomcat/bin is tmp/runningFlag.
     */
    @TempDir
    static Path tmp;

    private DmTomcat dm;

    private String startLog;

    @BeforeAll
    void startTomcat() throws Exception {
        // The copy is made here but not started, so the mode file below can still be written into
        // it before Tomcat reads it.
        dm = new DmTomcat(tmp);
        // a deployment mode left by an earlier run, for PUT /deployment/finish to reset
        Files.write(dm.base.resolve("dm/lldmode/deploymode.json"), "[{\"name\":\"c1\",\"mode\":\"lld\"}]".getBytes());
        dm.start();
        // DmTomcat.read gives "" for a missing file, so an absent log adds nothing to startLog
        // instead of failing the set-up.
        startLog = DmTomcat.read(dm.base.resolve("logs/run.out")) + DmTomcat.read(dm.base.resolve("logs/dm.log"));
        try (Stream<Path> logs = Files.list(dm.base.resolve("logs"))) {
            for (Path log : (Iterable<Path>) logs::iterator) {
                // Tomcat's per-host logs are named localhost.<suffix>, so the prefix test picks
                // them up whatever their suffix.
                if (log.getFileName().toString().startsWith("localhost.")) {
                    startLog += DmTomcat.read(log);
                }
            }
        }
    }

    @AfterAll
    void stopTomcat() throws Exception {
        dm.stop();
    }

    @Test
    void everyStartStepRunsAndTheRunningFlagIsLocked() throws Exception {
        // Each assertion passes the whole start log as its message, so a failure prints what
        // Tomcat wrote.
        assertTrue(startLog.contains("ZH SHEET content [{\""), startLog);
        assertTrue(startLog.contains("root/ThreadPool/CoreSize = 25"), startLog);
        assertTrue(startLog.contains("requestFileLock ok."), startLog);
        // Any text "Exception" anywhere in the collected logs fails the test, even inside a logged
        // message.
        assertFalse(startLog.contains("Exception"), startLog);
        assertFalse(startLog.contains("SEVERE"), startLog);
        assertFalse(startLog.contains("FileLock is occupied"), startLog);
        // catalina.sh runs in bin/, so ../../runningFlag lies beside the Tomcat folder; the lock
        // outlasts a garbage collection in Tomcat
        Process gc = new ProcessBuilder(System.getProperty("java.home") + "/bin/jcmd", String.valueOf(dm.pid()),
            "GC.run").start();
        // jcmd GC.run asks Tomcat's JVM, found by its pid, for a full collection; exit code 0
        // shows the command reached it.
        assertEquals(0, gc.waitFor());
        try (FileChannel flag = FileChannel.open(tmp.resolve("runningFlag"), StandardOpenOption.WRITE)) {
            // tryLock returns null when another process holds an overlapping lock, which is the
            // case only while Tomcat keeps its lock after the collection; opening with WRITE needs
            // the flag file to exist.
            assertNull(flag.tryLock());
        }
    }

    @Test
    void modeComesFromTheModeFile() throws Exception {
        assertEquals("double", data("GET", "deployment/mode").getString("mode"));
    }

    @Test
    void productDeliveryMethod() throws Exception {
        assertEquals("sds", data("GET", "deployment/product_delivery_method").getString("delivery_method"));
    }

    @Test
    void noProductNameBeforeTheNodesAreKnown() throws Exception {
        // The whole data object is compared as text, so the answer must hold exactly the one key
        // with an empty value.
        assertEquals("{\"product_name\":\"\"}", data("GET", "deployment/dataPilot_product_name").toJSONString());
    }

    @Test
    void noManagementServersAddedYet() throws Exception {
        JSONObject answer = answer("GET", "deployment/add_management_servers", null);
        assertEquals(0, answer.getJSONObject("result").getIntValue("code"));
        assertEquals("[]", answer.getString("data"));
    }

    @Test
    void noDeployPhaseWithoutTemplate() throws Exception {
        JSONObject answer = answer("GET", "deployment/deploy_phase", null);
        assertEquals(0, answer.getJSONObject("result").getIntValue("code"));
        assertFalse(answer.containsKey("data"));
    }

    @Test
    void taskNeedsTheTemplate() throws Exception {
        // The q-weighted header has to resolve to English for the description to match.
        JSONObject result = answer("GET", "deployment/task?cluster_name=c1&float_ip=127.0.0.1&phase=deployment_phase",
            null, "Accept-Language", "en-US,en;q=0.9").getJSONObject("result");
        assertEquals(48322177L, result.getLongValue("code"));
        assertEquals("No template has been uploaded.", result.getString("description"));
    }

    @Test
    void finishResetsTheDeployModeForTheNextRun() throws Exception {
        assertEquals(0, answer("PUT", "deployment/finish", "{}").getJSONObject("result").getIntValue("code"));
        // The single c1 entry written in startTomcat must be replaced by an empty object.
        assertEquals("[{}]", DmTomcat.read(dm.base.resolve("dm/lldmode/deploymode.json")));
    }

    @Test
    void unknownUriIsNotFound() throws Exception {
        // dm.request is called directly because the answer helper would fail on the 404 status.
        Object[] answer = dm.request("GET", "deployment/no_such_resource", null, "Accept-Language", "en");
        assertEquals(404, answer[0]);
        JSONObject result = JSON.parseObject((String) answer[1]).getJSONObject("result");
        assertEquals(-404L, result.getLongValue("code"));
        assertEquals("The requested resource does not exist.", result.getString("description"));
    }

    @Test
    void failedCheckAnswersInTheRequestLanguage() throws Exception {
        // The body has no authentication mode, so the server check rejects it with code 48322142.
        String body = "{\"management_ip\":\"127.0.0.1\"}";
        JSONObject en = answer("POST", "deployment/server_connection", body, "Accept-Language", "en")
            .getJSONObject("result");
        assertEquals(48322142L, en.getLongValue("code"));
        assertEquals("The authentication mode is empty.", en.getString("description"));
        assertEquals("Set the authentication mode to password, public_key or production_preinstall.",
            en.getString("suggestion"));
        JSONObject zh = answer("POST", "deployment/server_connection", body, "Accept-Language", "zh-CN,zh;q=0.9")
            .getJSONObject("result");
        assertEquals("认证方式为空。", zh.getString("description"));
        assertEquals("请将认证方式设为password、public_key或production_preinstall。", zh.getString("suggestion"));
        // the language header wins over Accept-Language
        JSONObject language = answer("POST", "deployment/server_connection", body, "language", "zh",
            "Accept-Language", "en").getJSONObject("result");
        assertEquals("认证方式为空。", language.getString("description"));
    }

    private JSONObject data(String method, String uri) throws Exception {
        JSONObject answer = answer(method, uri, null);
        assertEquals(0, answer.getJSONObject("result").getIntValue("code"), answer.toJSONString());
        return answer.getJSONObject("data");
    }

    /**
     * Headers are name, value pairs passed through to DmTomcat.request; a non-200 status fails
     * with the body as the message.
     */
    private JSONObject answer(String method, String uri, String body, String... headers) throws Exception {
        Object[] answer = dm.request(method, uri, body, headers);
        assertEquals(200, answer[0], (String) answer[1]);
        return JSON.parseObject((String) answer[1]);
    }
}
