/*
 * Drives the converter's cloud, data-unit and disk endpoints end to end over HTTP and checks each
 * reply against the fixed data of a storage process seeded with two nodes and 150 namespaces. The
 * storage process starts once for the class and all tests share it. Its request log
 * (storage.lines) therefore grows across tests, and checks read only the lines added after a
 * recorded index. Each test begins with no cloud registered because the per-test setup deletes any
 * registration left behind. The context runs on a random port with a temporary database and is
 * discarded after the class.
 */
package com.huawei.rest;

import static com.huawei.rest.StandInProcess.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.model.constant.Constant;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Import;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The platform's cloud, data unit and disk requests to the REST converter on 127.0.15.2,
 * with the storage stand-in on 127.0.15.2:8088 (nodes 1 and 2 of the 9550/9350 pair, 150
 * namespaces).
 */
@SpringBootTest(classes = SpringBootStart.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = "server.address=127.0.15.2")
@Import(SpringBootStartTest.TempDatabase.class)
@DirtiesContext
class CloudDataUnitDiskJobsTest {
    /**
     * The test logs in here directly to read the alarm thresholds, so it sees what the converter
     * actually wrote to storage rather than what the converter reports.
     */
    private static final String STORAGE = "https://127.0.15.2:8088";

    private static StandInProcess storage;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void startStorage() throws Exception {
        // The seed takes the address prefix, the slot type of the larger model and the namespace
        // count. The count is 150 so that the namespace listing needs a second page, which
        // clusterControllerPaths checks.
        storage = new StandInProcess("storage/StorageStandIn.java", "-Dstorage.host=127.0.15.2",
            "-Dstorage.seed=" + StandInProcess.storageSeed("127.0.15", Constant.SlotType.OCEANSTOR_PACIFIC_9550, 150));
    }

    @AfterAll
    static void stopStorage() throws Exception {
        storage.close();
    }

    /**
     * Sends no token, because this context does not switch on CLI auth, unlike
     * InterconnectJobsTest.
     */
    private JSONObject converter(String method, String path, String body) throws Exception {
        return call(method, "http://127.0.15.2:" + port + "/cloudapi" + path, body);
    }

    private JSONObject systemConfig() throws Exception {
        return converter("GET", "/system/config", null).getJSONObject("systemConfig");
    }

    private JSONObject node(String nodeId) throws Exception {
        // The node path returns an array, and the node asked for is its first entry.
        return converter("GET", "/node/" + nodeId + "/config", null).getJSONArray("nodeConfigArray").getJSONObject(0);
    }

    private void set(String key, String value) throws Exception {
        // The reply is ignored here, so a refused write shows up only in later assertions.
        converter("POST", "/system/config", new JSONObject().fluentPut(key, value).toJSONString());
    }

    /** Third-party access on, the storage password set, nodes read, the cluster not registered. */
    @BeforeEach
    void unregistered() throws Exception {
        set("thirdPartySwitch", "1");
        set("storagePassword", "Storage@123");
        // Reading the node list before each test makes the nodes known to the converter, and the
        // data-unit registrations look them up by address.
        converter("GET", "/node/config", null);
        JSONObject config = systemConfig();
        // The switch is set on first because cloud requests are refused while it is off.
        // clusterControllerRefusals leaves C16 registered with the switch off, so this order is
        // what lets the delete go through.
        if ("1".equals(config.getString("systemSwitch"))) {
            converter("DELETE", "/cloud/" + config.getString("cloudId"), null);
        }
    }

    @Test
    void clusterControllerPaths() throws Exception {
        // totalspace 10.00, dataunitnum 2 and subspacenum 150 all come from the seed, and
        // registration also stores the id as cloudId.
        JSONObject added = converter("GET", "/cloud/add/C16", null);
        assertEquals("200", added.getString("code"));
        JSONObject cloud = added.getJSONObject("clouds").getJSONArray("cloud").getJSONObject(0);
        assertEquals("C16", cloud.getString("cloudid"));
        assertEquals(Constant.SlotType.OCEANSTOR_PACIFIC_9550, cloud.getString("productmodel"));
        assertEquals("10.00", cloud.getString("totalspace"));
        assertEquals("2", cloud.getString("dataunitnum"));
        assertEquals("150", cloud.getString("subspacenum"));
        assertEquals("C16", systemConfig().getString("cloudId"));

        cloud = converter("GET", "/cloud/C16", null).getJSONObject("clouds").getJSONArray("cloud").getJSONObject(0);
        assertEquals("1.50", cloud.getString("usedspace"));
        assertEquals("0", cloud.getString("dataunitbroken"));
        assertEquals("1", cloud.getString("status"));

        // The new name is the last path segment and is stored as clusterName in the system config.
        converter("PUT", "/cloud/C16/renamed", null);
        assertEquals("renamed", systemConfig().getString("clusterName"));

        // 150 namespaces: read in pages of 100, kept in order
        int from = storage.lines.size();
        // from marks the log size just before this call, so only the storage requests this listing
        // caused are searched.
        JSONObject subSpaces = converter("GET", "/cloud/subspace/C16", null);
        assertEquals("150", subSpaces.getString("totalnum"));
        JSONArray subSpace = subSpaces.getJSONObject("subspaces").getJSONArray("subspace");
        for (int i = 0; i < 150; i++) {
            // Ids 1 to 150 in order show that the second page is appended after the first.
            assertEquals(String.valueOf(i + 1), subSpace.getJSONObject(i).getString("subspaceid"));
        }
        assertEquals("1.00", subSpace.getJSONObject(0).getString("subspacesize"));
        assertEquals("0.50", subSpace.getJSONObject(0).getString("usedspace"));
        // %22offset%22%3A100 is the URL-encoded form of "offset":100 in the range parameter, that
        // is, the request for the second page.
        assertTrue(storage.lines.subList(from, storage.lines.size()).stream()
            .anyMatch(line -> line.startsWith("GET /api/v2/converged_service/namespaces?range=")
                && line.contains("%22offset%22%3A100")));

        // The last path segment is the data-unit type: 2 lists both nodes, 1 lists none on this
        // seed, and 7 is refused with code -1 and a message naming the value.
        JSONObject dataUnits = converter("GET", "/cloud/dataunit/C16/2", null);
        assertEquals("2", dataUnits.getString("dataunitnum"));
        JSONObject dataUnit = dataUnits.getJSONObject("dataunitlist").getJSONArray("dataunit").getJSONObject(0);
        assertEquals("127.0.15.11", dataUnit.getString("dataunitip"));
        assertEquals("6.00", dataUnit.getString("totalspace"));
        assertEquals("1.50", dataUnit.getString("usedspace"));
        assertEquals("2", dataUnit.getString("disknumber"));
        assertEquals("0", converter("GET", "/cloud/dataunit/C16/1", null).getString("dataunitnum"));
        JSONObject refused = converter("GET", "/cloud/dataunit/C16/7", null);
        assertEquals("-1", refused.getString("code"));
        assertEquals("Param dataunittype: 7 is invalid.", refused.getString("message"));

        // The thresholds go as numbers except setiowait, which is sent as a string that must parse
        // as a number; clusterControllerRefusals shows that "x" is refused.
        converter("PUT", "/cloud/setalarmvalue",
            "{\"cloudid\":\"C16\",\"setcpuusage\":80,\"setmemoryusage\":70,\"setbytesin\":100,\"setiowait\":\"1.5\"}");
        // A separate session of the test's own reads the storage, so the check does not depend on
        // the converter's token.
        String token = call("POST", STORAGE + "/api/v2/aa/sessions",
            "{\"user_name\":\"ges_user\",\"password\":\"Storage@123\"}").getJSONObject("data").getString("x_auth_token");
        JSONObject alarm = call("GET", STORAGE + "/api/v2/data_service/alarm_threshold", null, "X-Auth-Token", token)
            .getJSONObject("data");
        assertEquals(80, alarm.getIntValue("cpu_utilization_threshold"));
        assertEquals(70, alarm.getIntValue("mem_utilization_threshold"));
        // Two monitor thresholds are expected, and they are checked by position in the returned
        // array.
        JSONArray monitor = call("GET", STORAGE + "/api/v2/pms/threshold", null, "X-Auth-Token", token)
            .getJSONArray("data");
        assertEquals(2, monitor.size());
        assertEquals("1236", monitor.getJSONObject(0).getString("indicator"));
        assertEquals(50.0, monitor.getJSONObject(0).getDoubleValue("recoverValue"));
        assertEquals(0.75, monitor.getJSONObject(1).getDoubleValue("recoverValue"));

        // Stop and start toggle alarmOn. A second stop gets a message instead and leaves the value
        // off.
        converter("PUT", "/cloud/stop/C16", null);
        assertEquals("0", systemConfig().getString("alarmOn"));
        assertEquals("current alarm state is already off!", converter("PUT", "/cloud/stop/C16", null).getString("message"));
        converter("PUT", "/cloud/start/C16", null);
        assertEquals("1", systemConfig().getString("alarmOn"));

        // Deleting the cloud resets systemSwitch to 0 and cloudId to the "--" marker, which is the
        // state the per-test setup restores.
        converter("DELETE", "/cloud/C16", null);
        assertEquals("0", systemConfig().getString("systemSwitch"));
        assertEquals("--", systemConfig().getString("cloudId"));
    }

    @Test
    void clusterControllerRefusals() throws Exception {
        // Before any registration, a query for a cloud is refused with this message.
        assertEquals("cluster is not registered", converter("GET", "/cloud/C16", null).getString("message"));
        converter("GET", "/cloud/add/C16", null);
        // Only one cloud can be registered, so a second id is refused and C16 is kept.
        assertEquals("cluster is already registered!", converter("GET", "/cloud/add/C17", null).getString("message"));
        // Asking for an id other than the registered one gives code -1.
        JSONObject wrong = converter("GET", "/cloud/C17", null);
        assertEquals("-1", wrong.getString("code"));
        assertEquals("cloudid:C17 is invalid", wrong.getString("message"));
        assertEquals("cloudid is not exist!",
            converter("PUT", "/cloud/setalarmvalue", "{\"cloudid\":\"C17\",\"setcpuusage\":80}").getString("message"));
        // A setiowait that is not numeric is refused even for the registered cloud.
        assertEquals("param setiowait is invalid",
            converter("PUT", "/cloud/setalarmvalue", "{\"cloudid\":\"C16\",\"setiowait\":\"x\"}").getString("message"));

        set("thirdPartySwitch", "0");
        // With the switch off, read requests are refused as well as writes.
        assertEquals("thirdPartySwitch is off", converter("GET", "/cloud/C16", null).getString("message"));
        assertEquals("thirdPartySwitch is off", converter("PUT", "/cloud/stop/C16", null).getString("message"));
        // alarmOn is still 1, which shows the refused stop changed nothing. C16 stays registered
        // for the next setup to remove.
        assertEquals("1", systemConfig().getString("alarmOn"));
    }

    @Test
    void dataUnitControllerPaths() throws Exception {
        converter("GET", "/cloud/add/C16", null);
        // The path carries the node address and the id to give the data unit. The reply names the
        // unit after the node's name in storage.
        JSONObject added = converter("POST", "/dataunit/add/127.0.15.11/DU1", null);
        assertEquals("200", added.getString("code"));
        JSONObject dataUnit = added.getJSONObject("dataunits").getJSONArray("dataunit").getJSONObject(0);
        assertEquals("C16", dataUnit.getString("cloudid"));
        assertEquals("node-1", dataUnit.getString("dataunitname"));
        assertEquals("6.00", dataUnit.getString("totalspace"));
        // availablespace is the total less the used space: 6.00 − 1.50 = 4.50.
        assertEquals("4.50", dataUnit.getString("availablespace"));
        assertEquals("2", dataUnit.getString("disknumber"));
        // Registering sets isExitPlatform on the node to 1, and the delete below sets it back to
        // 0.
        assertEquals("1", node("1").getString("isExitPlatform"));
        assertEquals("DU1", converter("GET", "/cloud/dataunit/C16/2", null).getJSONObject("dataunitlist")
            .getJSONArray("dataunit").getJSONObject(0).getString("dataunitid"));
        // A node can back only one data unit, so a second id for the same address is refused, and
        // so is an address with no node behind it.
        assertEquals("node is repeatedly registered",
            converter("POST", "/dataunit/add/127.0.15.11/DU9", null).getString("message"));
        assertEquals("dataunitip is invalid, cannot find corresponding node",
            converter("POST", "/dataunit/add/127.0.15.99/DU9", null).getString("message"));

        dataUnit = converter("GET", "/dataunit/DU1", null).getJSONObject("dataunits").getJSONArray("dataunit")
            .getJSONObject(0);
        assertEquals("127.0.15.11", dataUnit.getString("dataunitip"));
        // uptime must equal the node's stored startTime, so both sides are read through the
        // converter rather than fixed in the test.
        assertEquals(node("1").getString("startTime"), dataUnit.getString("uptime"));
        assertEquals("6.00", dataUnit.getString("getdisktotal"));
        assertEquals("1.50", dataUnit.getString("getdiskusage"));
        assertEquals("0", dataUnit.getString("brokendowndisk"));

        converter("DELETE", "/dataunit/DU1", null);
        assertEquals("0", node("1").getString("isExitPlatform"));
        // Once deleted, the id no longer resolves to a node.
        assertEquals("dataunitid is invalid, cannot find corresponding node",
            converter("GET", "/dataunit/DU1", null).getString("message"));
    }

    @Test
    void diskQueryControllerPath() throws Exception {
        converter("GET", "/cloud/add/C16", null);
        // Both nodes are registered so that each model of the pair can be queried.
        converter("POST", "/dataunit/add/127.0.15.11/DU1", null);
        converter("POST", "/dataunit/add/127.0.15.12/DU2", null);

        // The path is the cloud id followed by the data-unit id, and the reply lists the disks of
        // that unit's node.
        JSONObject disks = converter("POST", "/disk/C16/DU1", null);
        assertEquals("3", disks.getString("disktotalnum"));
        assertEquals(Constant.SlotType.OCEANSTOR_PACIFIC_9550, disks.getString("slottype"));
        // Index 1 is the second disk in reply order.
        JSONObject disk = disks.getJSONObject("disks").getJSONArray("disk").getJSONObject(1);
        assertEquals("14", disk.getString("slotnumber"));
        assertEquals("1", disk.getString("diskstatus"));
        assertEquals("4", disk.getString("disksize"));
        assertEquals("3", disk.getString("diskavailableuse"));

        // node 2 uses slot 1 only: the smaller model of the pair, kept on the node
        assertEquals(Constant.SlotType.OCEANSTOR_PACIFIC_9350, converter("POST", "/disk/C16/DU2", null).getString("slottype"));
        assertEquals(Constant.SlotType.OCEANSTOR_PACIFIC_9350, node("2").getString("slotType"));
        // An unknown data-unit id returns a reply without disktotalnum.
        assertNull(converter("POST", "/disk/C16/DU9", null).getString("disktotalnum"));
    }
}
