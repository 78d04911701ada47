/*
 * Runs the storage resource phase end to end against the storage process on the cluster float IP;
 * the ordered tests share one Tomcat, one storage process and the dm data directory. start writes
 * the LLD workbook and a completed deployment status and then starts Tomcat. The tests then see
 * finish refused, watch create_pool fail, retry from create_pool after the storage is reseeded,
 * configure iSCSI, write the docking files and finish. Asynchronous phases are polled through
 * phaseTask until they leave running, and answers are judged by the code in their result object,
 * where zero means success.
 */
package com.huawei.dm.tools.rest.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.DmTomcat;
import com.huawei.dm.tools.LldWorkbook;
import com.huawei.dm.tools.StorageStandInProcess;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.common.RestConnect;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The storage resource phase (POST /deployment/distribute_resource), iSCSI, the docking files and the
 * finish, in a copy of the Tomcat that the build lays out, against the storage stand-in on the
 * template's float IP. The deployment is where a finished deployment chain leaves it: the LLD template
 * in dm/template/, the deploy mode of the cluster in dm/lldmode/, the deployment phase's step file with
 * every step done and the resource phase's step file still waiting in dm/status/. The tests run in
 * order, each on what the one before left.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DistributeResourceTest {
    private static final String FLOAT_IP = "127.0.12.1";

    private static final String KEY = FLOAT_IP + "_c1_";

    /**
     * A JSON fragment without braces, so that requests can wrap it alone or append further fields
     * such as step.
     */
    private static final String CLUSTER = "\"float_ip\":\"" + FLOAT_IP + "\",\"cluster_name\":\"c1\"";

    private static final String ADMIN_PASSWORD = "Admin@Storage1";

    /**
     * The resource phase's steps, each of which must be success after the retry in test 3.
     */
    private static final String[] STEPS = {"import_license", "close_deduplication", "create_pool", "close_ntp",
        "config_data_cluster_modules", "config_eds"};

    /**
     * A single directory shared by the whole class; it holds the storage process's data, the
     * Tomcat copy and the docking output.
     */
    @TempDir
    static Path tmp;

    /**
     * Replaced in test 3, so stop closes whichever storage process is current at the end.
     */
    private StorageStandInProcess storage;

    private DmTomcat dm;

    private Path dmData;

    @BeforeAll
    void start() throws Exception {
        // the repository's seed: the disks of 127.0.0.11 and .12 belong to its pool-1
        storage = new StorageStandInProcess(tmp, FLOAT_IP, ADMIN_PASSWORD);
        dm = new DmTomcat(tmp);
        dmData = dm.base.resolve("dm");
        // The workbook layout comes from the English sheet description and is saved as the
        // deployment's template; finish is later expected to delete this file.
        workbook(dmData.resolve("sheet/en_sheet.json")).write(dmData.resolve("template/lld.xlsx"));
        // Rewrites the deployment phase status so that the total and every step are success at 100
        // percent. The trailing flag is passed to LldWorkbook.deployment as it stands.
        LldWorkbook.deployment(dmData, KEY, deployed -> {
            deployed.put("total_status", "success");
            deployed.put("total_percent", 100);
            for (Object step : deployed.getJSONArray("details")) {
                ((JSONObject) step).put("status", "success");
                ((JSONObject) step).put("step_percent", 100);
            }
        }, true);
        dm.start();
    }

    @AfterAll
    void stop() throws Exception {
        dm.stop();
        storage.close();
    }

    @Test
    @Order(1)
    void finishIsRefusedWhileTheResourcesAreNotConfigured() throws Exception {
        // Finish is rejected with this code while the resource phase is still waiting, and the
        // template must stay, because test 6 shows that a successful finish deletes it.
        assertEquals(48322169L, code(dm.answer("POST", "deployment/finish", "{}")));
        assertTrue(Files.exists(dmData.resolve("template/lld.xlsx")));
    }

    @Test
    @Order(2)
    void poolTaskThatTheClusterFailsStopsTheChain() throws Exception {
        // The POST only starts the task and answers zero; the outcome is read by polling the task.
        assertEquals(0, code(dm.answer("POST", "deployment/distribute_resource", "{" + CLUSTER + "}")));
        JSONObject task = phaseTask("failed");
        // only 127.0.0.13 has a free disk, the pool's three replicas need three servers
        assertEquals("success", step(task, "import_license").getString("status"));
        assertEquals("success", step(task, "close_deduplication").getString("status"));
        // The storage's own error code and reason are carried into the failed step. The next step
        // never runs and stays waiting, and the status file records the whole phase as failed.
        JSONObject pool = step(task, "create_pool");
        assertEquals("failed", pool.getString("status"));
        assertEquals(-400L, pool.getLongValue("error_code"));
        assertEquals("The storage pool pool1 needs 3 servers with free disks, it has 1.",
            pool.getString("failure_reason"));
        assertEquals("waiting", step(task, "close_ntp").getString("status"));
        JSONObject file = JSON.parseObject(DmTomcat.read(dmData.resolve("status/" + KEY
            + "config_resource_status.json")));
        assertEquals("failed", file.getString("total_status"));
    }

    @Test
    @Order(3)
    void distributeResourceConfiguresTheCluster() throws Exception {
        // the cluster with free disks on all three servers; the user retries the failed step
        storage.close();
        storage = new StorageStandInProcess(tmp, FLOAT_IP, ADMIN_PASSWORD, seed -> {
            seed.put("pools", new JSONArray());
            for (Object server : seed.getJSONArray("servers")) {
                for (Object disk : ((JSONObject) server).getJSONArray("disks")) {
                    ((JSONObject) disk).remove("pool_id");
                }
            }
        });
        // Naming step create_pool restarts the chain from the failed step. All six steps ending in
        // success shows it ran through to config_eds.
        assertEquals(0, code(dm.answer("POST", "deployment/distribute_resource", "{" + CLUSTER
            + ",\"step\":\"create_pool\"}")));
        JSONObject task = phaseTask("success");
        for (String step : STEPS) {
            assertEquals("success", step(task, step).getString("status"), step);
        }
        JSONObject file = JSON.parseObject(DmTomcat.read(dmData.resolve("status/" + KEY
            + "config_resource_status.json")));
        assertEquals("success", file.getString("total_status"));
        JSONObject cluster = dm.data("GET", "deployment/deploy_phase", null).getJSONArray("cluster").getJSONObject(0);
        // The cluster's second detail in the deploy phase answer is expected to mirror the
        // resource phase's success.
        assertEquals("success", cluster.getJSONArray("details").getJSONObject(1).getString("status"));
        assertEquals("success", cluster.getString("cluster_status"));

        // what the cluster holds now
        DeploySession session = RestConnect.getInstance().getSession(FLOAT_IP, "admin", ADMIN_PASSWORD);
        JSONObject pools = RestConnect.getInstance().getJSONResp(FLOAT_IP, "/dsware/service/resource/queryStoragePool",
            session);
        assertEquals("pool1", pools.getJSONArray("storagePools").getJSONObject(0).getString("poolName"));
        // The pool id from the first query selects the node disk information. Three nodes match
        // the pool's three replicas.
        JSONObject nodes = RestConnect.getInstance().getJSONResp(FLOAT_IP,
            "/dsware/service/cluster/storagepool/queryNodeDiskInfo?poolId="
                + pools.getJSONArray("storagePools").getJSONObject(0).getString("poolId"), session);
        assertEquals(3, nodes.getJSONArray("nodeInfo").size());
        JSONObject ntp = (JSONObject) RestConnect.getInstance().get(FLOAT_IP,
            "/deviceManager/rest/STANDIN00000000000001/ntp_client_config", session).getData();
        assertEquals("127.0.0.123", ntp.getString("CMO_SYS_NTP_CLNT_CONF_SERVER_IP"));
        assertEquals(1, ntp.getIntValue("CMO_SYS_NTP_CLNT_CONF_SWITCH"));
        assertEquals("Asia/Beijing", ((JSONObject) RestConnect.getInstance().get(FLOAT_IP,
            "/api/v2/common/time_config", session).getData()).getString("time_zone_name"));
        JSONArray planes = (JSONArray) RestConnect.getInstance().get(FLOAT_IP, "/api/v2/hwm/direct_planes", session)
            .getData();
        assertEquals("127.0.5.1", planes.getJSONObject(0).getString("ip"));
        assertEquals("dcuser", planes.getJSONObject(0).getString("user_name"));
    }

    @Test
    @Order(4)
    void configIscsiSetsTheSwitchAndThePortals() throws Exception {
        assertEquals(0, code(dm.answer("POST", "deployment/config_iscsi", "{" + CLUSTER + "}")));
        DeploySession session = RestConnect.getInstance().getSession(FLOAT_IP, "admin", ADMIN_PASSWORD);
        JSONArray nodes = RestConnect.getInstance().postJSONResp(FLOAT_IP,
            "/dsware/service/cluster/dswareclient/queryIscsiPortal", session, "{}").getJSONArray("nodeResultList");
        assertEquals(1, nodes.size());
        assertEquals("127.0.0.11", nodes.getJSONObject(0).getString("nodeMgrIp"));
        assertEquals(0, nodes.getJSONObject(0).getIntValue("iscsiSwitch"));
        assertEquals("127.0.4.11:3260", nodes.getJSONObject(0).getJSONArray("iscsiPortalList").getJSONObject(0)
            .getString("iscsiPortal"));
    }

    @Test
    @Order(5)
    void configClusterInfoWritesTheDockingFiles() throws Exception {
        Path out = tmp.resolve("docking");
        assertEquals(0, code(dm.answer("POST", "deployment/config_cluster_info", "{\"path\":\"" + out + "\"}")));
        // The expected file contents end every line with the platform line separator, not a fixed
        // newline.
        String nl = System.lineSeparator();
        assertEquals("enabled_backends = backend_pool1" + nl, DmTomcat.read(out.resolve("cinder.conf")));
        assertEquals("volume_backend_name = backend_pool1" + nl + "san_ip = " + FLOAT_IP + nl + "san_login = admin"
            + nl + "san_password = " + ADMIN_PASSWORD + nl + "storage_pools = pool1" + nl
            + "dsware_rest_url = https://" + FLOAT_IP + ":8088/dsware/service/" + nl + "dsware_storage_pools = pool1"
            + nl, DmTomcat.read(out.resolve("cinder.conf.backend_pool1")));
    }

    @Test
    @Order(6)
    void finishCompletesTheDeployment() throws Exception {
        // Finish removes the template and both of the cluster's status files, and leaves the
        // deploy mode file as an array holding one empty object.
        assertEquals(0, code(dm.answer("POST", "deployment/finish", "{}")));
        assertFalse(Files.exists(dmData.resolve("template/lld.xlsx")));
        assertFalse(Files.exists(dmData.resolve("status/" + KEY + "config_resource_status.json")));
        assertFalse(Files.exists(dmData.resolve("status/" + KEY + "deploy_status.json")));
        assertEquals("[{}]", DmTomcat.read(dmData.resolve("lldmode/deploymode.json")).trim());
    }

    /** the resource phase through GET /deployment/task once its total status is the given one */
    private JSONObject phaseTask(String totalStatus) throws Exception {
        String uri = "deployment/task?float_ip=" + FLOAT_IP + "&cluster_name=c1&phase=config_storage_resource";
        JSONObject task = dm.data("GET", uri, null);
        // Polls at most 600 times, 100 ms apart (about a minute), while the status is running. On
        // a mismatch the assertion message carries the whole task.
        for (int i = 0; i < 600 && "running".equals(task.getString("total_status")); i++) {
            Thread.sleep(100);
            task = dm.data("GET", uri, null);
        }
        assertEquals(totalStatus, task.getString("total_status"), task.toJSONString());
        return task;
    }

    private static JSONObject step(JSONObject task, String name) {
        for (Object detail : task.getJSONArray("details")) {
            if (name.equals(((JSONObject) detail).getString("step"))) {
                return (JSONObject) detail;
            }
        }
        // A missing step fails the test with the task text rather than returning null to the
        // caller.
        throw new AssertionError("no step " + name + " in " + task);
    }

    private static long code(JSONObject answer) {
        return answer.getJSONObject("result").getLongValue("code");
    }

    /**
     * The LLD workbook of ForwardedStorageRequestsTest (cluster c1 of product series Block on the
     * stand-in's servers, NTP server, iSCSI port of node 1), with storage pool pool1 (three
     * replicas) of disk pool dp1 (one SAS disk a server), a data cluster module, the object service
     * on node 1 and a single object service cluster.
     */
    private static LldWorkbook workbook(Path sheetFile) throws IOException {
        LldWorkbook lld = new LldWorkbook(sheetFile, 12).cluster("c1", FLOAT_IP, ADMIN_PASSWORD).managementNodes()
            .controlCluster(new String[] {"ctrl1", "node1", "127.0.0.11", "System disk partition", ""},
                new String[] {"", "node2", "127.0.0.12", "SAS", "3"},
                new String[] {"", "node3", "127.0.0.13", "NVMe SSD", "ESN0003"})
            .ntp().nodes("127.0.0.11", "127.0.0.12", "127.0.0.13")
            .ipSegments(new String[] {"Storage front-end plane", "127.0.2.1", "127.0.2.50", "24"},
                new String[] {"Storage back-end plane", "127.0.3.1", "127.0.3.50", "24"})
            .iscsi().pool("Replication", "3", "", "");
        // Each table is given as a header row followed by data rows, except
        // OBS_SINGLE_OBS_CLUSTER, which is label and value pairs. dp1 puts one SAS disk from each
        // server into pool1.
        lld.table("DISK_POOL_CONFIG_INFO", new String[][] {
            {"Disk pool", "Storage pool", "Main storage type", "Start slot", "End slot", "Disks", "Tier", "Max OSDs",
                "Cache type", "Cache start slot", "Cache end slot", "Cache disks"},
            {"dp1", "pool1", "SAS", "", "", "1", "warm", "", "none", "", "", ""}});
        lld.table("DATA_CLUSTER_CONFIG", new String[][] {
            {"Module", "", "", "", "IP", "", "", "User", "Password"},
            {"module1", "", "", "", "127.0.5.1", "", "", "dcuser", "Dc@pass1"}});
        lld.table("CONVERGE_NODE_SERVICE_CONFIG", new String[][] {
            {"Management IP", "Node", "Service 2", "Object service", "Service 4"},
            {"127.0.0.11", "node1", "Disable", "Enable", "Disable"}});
        lld.table("OBS_SINGLE_OBS_CLUSTER", new String[][] {
            {"Global domain name", "obs.example.test"}, {"Object service cluster", "obs1"}, {"Authentication", "POE"}});
        return lld;
    }
}
