/*
 * Checks how the converter deals with both outside services. It fills node data from storage,
 * registers the cluster and single nodes with the platform and removes them again, renews a
 * storage token that has gone stale, and admits requests to /cloudapi/system/config only with the
 * token of a live storage session. Both processes start once per class and keep their state across
 * tests, so each test that registers something undoes it before it ends. Each converter() call
 * logs in anew and sends that token, and platformState() shows what the converter sent to the
 * platform.
 */
package com.huawei.rest;

import static com.huawei.rest.StandInProcess.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.config.InitTask;
import com.huawei.rest.model.NodeConfig;
import com.huawei.rest.model.constant.Constant;
import com.huawei.rest.service.ConfigService;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Import;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The REST converter on 127.0.15.1 with the storage stand-in (127.0.15.1:8088, tokens
 * stale after 3 idle seconds) and the platform stand-in (127.0.15.1:18590); CLI auth on, so every
 * /cloudapi/system and /cloudapi/node request carries a token of a storage session.
 */
@SpringBootTest(classes = SpringBootStart.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"server.address=127.0.15.1", "server.cli.auth.switch=1"})
@Import(SpringBootStartTest.TempDatabase.class)
@DirtiesContext
class InterconnectJobsTest {
    private static final String STORAGE = "https://127.0.15.1:8088";
    private static final String PLATFORM = "http://127.0.15.1:18590";

    private static StandInProcess storage;
    private static StandInProcess platform;

    @LocalServerPort
    private int port;

    @Autowired
    private InitTask initTask;

    @Autowired
    private ConfigService configService;

    @BeforeAll
    static void startStandIns() throws Exception {
        // A 3-second session timeout lets staleStorageTokenIsRenewedByLoggingInAgain make the
        // converter's token stale with a 4-second sleep.
        storage = new StandInProcess("storage/StorageStandIn.java", "-Dstorage.host=127.0.15.1",
            "-Dstorage.session.timeout=3",
            "-Dstorage.seed=" + StandInProcess.storageSeed("127.0.15", Constant.SlotType.OCEANSTOR_PACIFIC_9550, 1));
        // The platform gets the same key id and key that configure() stores in the converter.
        // systemRegistersWithPlatformAndUnregisters changes the converter's key to show the
        // platform then refuses.
        platform = new StandInProcess("platform/PlatformStandIn.java", "-Dplatform.host=127.0.15.1",
            "-Dplatform.port=18590", "-Dplatform.key.id=key-15", "-Dplatform.key=secret-15");
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        storage.close();
        platform.close();
    }

    /** A token of a fresh storage session of ges_user. */
    private static String token() throws Exception {
        // Opens a new session on every call, so no request depends on an earlier token still being
        // alive.
        return call("POST", STORAGE + "/api/v2/aa/sessions", "{\"user_name\":\"ges_user\",\"password\":\"Storage@123\"}")
            .getJSONObject("data").getString("x_auth_token");
    }

    private JSONObject converter(String method, String path, String body) throws Exception {
        // The token goes in x-auth-token because CLI auth is switched on for this context.
        return call(method, "http://127.0.15.1:" + port + "/cloudapi" + path, body, "x-auth-token", token());
    }

    private JSONObject systemConfig() throws Exception {
        return converter("GET", "/system/config", null).getJSONObject("systemConfig");
    }

    private void set(String key, String value) throws Exception {
        // Asserting code 0 makes a refused setting fail the test at once instead of in some later
        // assertion.
        assertEquals("0", converter("POST", "/system/config", new JSONObject().fluentPut(key, value).toJSONString())
            .getString("code"));
    }

    private static JSONObject platformState() throws Exception {
        // Gives the platform's registered clouds keyed by cloud id; the object is empty when none
        // is registered.
        return call("GET", PLATFORM + "/platform/state", null).getJSONObject("clouds");
    }

    // The values are set again before every test because one test changes storageKey. The switch
    // goes first because other keys are refused while it is off, as SpringBootStartTest shows.
    @BeforeEach
    void configure() throws Exception {
        set("thirdPartySwitch", "1");
        set("storagePassword", "Storage@123");
        set("storageKeyId", "key-15");
        set("storageKey", "secret-15");
        set("dsmpUrl", PLATFORM);
        set("clusterName", "cluster-15");
        set("areaCode", "area-1");
    }

    @Test
    void initTaskFillsNodeConfigFromStorage() throws Exception {
        // Both seeded nodes are stored with their address, name, slot model and live figures such
        // as CPU and memory.
        initTask.init();
        List<NodeConfig> nodes = configService.getAllNodeConfig();
        assertEquals(2, nodes.size());
        NodeConfig node1 = configService.getNodeConfig("1");
        assertEquals("127.0.15.11", node1.getNodeIp());
        assertEquals("node-1", node1.getName());
        assertEquals(Constant.SlotType.OCEANSTOR_PACIFIC_9550, node1.getSlotModel());
        assertNotNull(node1.getCpuUsage());
        // Total memory above free memory checks that both figures were read as numbers and in the
        // right fields.
        assertTrue(Integer.parseInt(node1.getTotalMemory()) > Integer.parseInt(node1.getFreeMemory()));

        JSONArray listed = converter("GET", "/node/config", null).getJSONArray("nodeConfigArray");
        assertEquals(2, listed.size());
        assertEquals("127.0.15.12", listed.getJSONObject(1).getString("nodeIp"));

        // Posting a node config changes only the fields given: slotType changes while name stays
        // as read from storage.
        assertEquals("0", converter("POST", "/node/config", "{\"nodeId\":\"2\",\"slotType\":\"slot-x\"}").getString("code"));
        JSONObject node2 = converter("GET", "/node/2/config", null).getJSONArray("nodeConfigArray").getJSONObject(0);
        assertEquals("slot-x", node2.getString("slotType"));
        assertEquals("node-2", node2.getString("name"));
    }

    @Test
    void systemRegistersWithPlatformAndUnregisters() throws Exception {
        // Registration turns on systemSwitch and alarmOn. The cloud then appears in the platform
        // under the cloudId the converter stored, with its name, address, capacity and counts.
        assertEquals("0", converter("PUT", "/system/add", null).getString("code"));
        JSONObject config = systemConfig();
        assertEquals("1", config.getString("systemSwitch"));
        assertEquals("1", config.getString("alarmOn"));
        JSONObject cloud = platformState().getJSONObject(config.getString("cloudId"));
        assertEquals("cluster-15", cloud.getString("cloudname"));
        assertEquals("127.0.15.1", cloud.getString("cloudip"));
        assertEquals("10.00", cloud.getString("totalspace"));
        assertEquals("2", cloud.getString("dataunitnum"));
        assertEquals("1", cloud.getString("subspacenum"));
        assertEquals(Constant.SlotType.OCEANSTOR_PACIFIC_9550, cloud.getString("productmodel"));
        // A second registration while one is active returns this code instead of 0.
        assertEquals("33605924", converter("PUT", "/system/add", null).getString("code"));

        // Removal clears cloudId to "--", turns the switch off and leaves the platform empty.
        assertEquals("0", converter("DELETE", "/system/delete", null).getString("code"));
        assertEquals("--", systemConfig().getString("cloudId"));
        assertEquals("0", systemConfig().getString("systemSwitch"));
        assertTrue(platformState().isEmpty());

        // a key the platform does not share: refused there, the switches back off
        set("storageKey", "other-key");
        // With a storageKey the platform does not share, the platform refuses. The converter then
        // answers -1 and leaves both switches off and the platform empty.
        JSONObject refused = converter("PUT", "/system/add", null);
        assertEquals("-1", refused.getString("code"));
        assertEquals("Failed to Register Cloud", refused.getString("message"));
        assertEquals("0", systemConfig().getString("systemSwitch"));
        assertEquals("0", systemConfig().getString("alarmOn"));
        assertTrue(platformState().isEmpty());
    }

    @Test
    void nodeRegistersWithPlatformAndUnregisters() throws Exception {
        // The node list is read first so the nodes are known, because this test does not call
        // InitTask.
        converter("GET", "/node/config", null);
        assertEquals("0", converter("PUT", "/system/add", null).getString("code"));
        String cloudId = systemConfig().getString("cloudId");

        // Registering node 1 sets isExitPlatform and a dataUnitId, and that id keys the data unit
        // in the platform state.
        assertEquals("0", converter("POST", "/node/add", "{\"nodeId\":\"1\"}").getString("code"));
        JSONObject node = converter("GET", "/node/1/config", null).getJSONArray("nodeConfigArray").getJSONObject(0);
        assertEquals("1", node.getString("isExitPlatform"));
        JSONObject dataUnit = platformState().getJSONObject(cloudId).getJSONObject("dataunits")
            .getJSONObject(node.getString("dataUnitId"));
        assertEquals("127.0.15.11", dataUnit.getString("dataunitip"));
        assertEquals("2", dataUnit.getString("disknumber"));
        assertEquals("6.00", dataUnit.getString("totalspace"));
        assertEquals("4.50", dataUnit.getString("availablespace"));
        // Registering the same node again and registering an unknown node each return their own
        // code instead of 0.
        assertEquals("33605920", converter("POST", "/node/add", "{\"nodeId\":\"1\"}").getString("code"));
        assertEquals("33605922", converter("POST", "/node/add", "{\"nodeId\":\"9\"}").getString("code"));

        // Removal resets dataUnitId to "--" and empties the platform's data units, and a second
        // removal returns its own code.
        assertEquals("0", converter("DELETE", "/node/delete", "{\"nodeId\":\"1\"}").getString("code"));
        node = converter("GET", "/node/1/config", null).getJSONArray("nodeConfigArray").getJSONObject(0);
        assertEquals("0", node.getString("isExitPlatform"));
        assertEquals("--", node.getString("dataUnitId"));
        assertTrue(platformState().getJSONObject(cloudId).getJSONObject("dataunits").isEmpty());
        assertEquals("33605921", converter("DELETE", "/node/delete", "{\"nodeId\":\"1\"}").getString("code"));

        // The cloud is removed at the end because no setup in this class unregisters it, and
        // systemRegistersWithPlatformAndUnregisters expects its first registration to succeed.
        assertEquals("0", converter("DELETE", "/system/delete", null).getString("code"));
    }

    @Test
    void staleStorageTokenIsRenewedByLoggingInAgain() throws Exception {
        initTask.init();
        // Sleeping past the 3-second timeout leaves the converter holding a token the storage no
        // longer accepts.
        Thread.sleep(4000);
        // from limits the checks to the requests made by the second init.
        int from = storage.lines.size();
        initTask.init();
        // Exactly one rejected servers call, a fresh login, then exactly one successful servers
        // call and one node-info query show the call is retried once after logging in.
        assertEquals(1, storage.linesFrom(from, "GET /api/v2/cluster/servers -> 200 {code=-401").size());
        assertFalse(storage.linesFrom(from, "POST /api/v2/aa/sessions -> 200 {code=0").isEmpty());
        assertEquals(1, storage.linesFrom(from, "GET /api/v2/cluster/servers -> 200 {code=0").size());
        assertEquals(1, storage.linesFrom(from, "GET /dsware/service/v2.0/queryAgentNodeInfo -> 200 0").size());
    }

    @Test
    void cliAuthLetsOnlyTokensOfStorageSessionsThrough() throws Exception {
        String url = "http://127.0.15.1:" + port + "/cloudapi/system/config";
        // A request with no token and one with an unknown token are both refused with Permission
        // Deny.
        assertEquals("Permission Deny", call("GET", url, null).getString("message"));
        assertEquals("Permission Deny", call("GET", url, null, "x-auth-token", "no-such-token").getString("message"));

        String token = token();
        assertEquals("0", call("GET", url, null, "x-auth-token", token).getString("code"));
        // After the session is deleted at storage, the same token is refused, so the converter
        // stops accepting a token once its storage session is gone.
        call("DELETE", STORAGE + "/api/v2/aa/sessions", null, "X-Auth-Token", token);
        assertEquals("Permission Deny", call("GET", url, null, "x-auth-token", token).getString("message"));
    }
}
