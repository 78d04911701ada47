package com.huawei.dm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.common.RestConnect;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deployment manager's requests that it passes on to the storage cluster (the stand-in on the
 * template's float IP), in a copy of the Tomcat that the build lays out. The deployment is where a
 * started deployment leaves it: the LLD template in dm/template/ (cluster c1, float IP and admin
 * password of the stand-in) and the cluster's step files in dm/status/, both read at start-up.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ForwardedStorageRequestsTest {
    private static final String FLOAT_IP = "127.0.10.1";

    /**
     * Query string naming the cluster. The GET requests and the licence upload both use it.
     */
    private static final String CLUSTER = "float_ip=" + FLOAT_IP + "&cluster_name=c1";

    private static final String ADMIN_PASSWORD = "Admin@Storage1";

    @TempDir
    static Path tmp;

    private StorageStandInProcess storage;

    private DmTomcat dm;

    @BeforeAll
    void start() throws Exception {
        storage = new StorageStandInProcess(tmp, FLOAT_IP, ADMIN_PASSWORD);
        dm = new DmTomcat(tmp);
        Path dmData = dm.base.resolve("dm");
        // Sheet names and titles are read from the Tomcat copy's own sheet file, so the template
        // matches what the web app parses.
        workbook(dmData.resolve("sheet/en_sheet.json")).write(dmData.resolve("template/lld.xlsx"));
        // A null phase copies the template's step files unchanged, so the deployment phase is
        // still waiting when the licence test begins. False writes no lldmode file.
        LldWorkbook.deployment(dmData, FLOAT_IP + "_c1_", null, false);
        // Started only now, because the template and the step files are read at start-up.
        dm.start();
    }

    @AfterAll
    void stop() throws Exception {
        dm.stop();
        storage.close();
    }

    @Test
    void esnOfTheCluster() throws Exception {
        assertEquals("STANDIN00000000000001", dm.data("GET", "deployment/esn?" + CLUSTER, null).getString("esn"));
    }

    @Test
    void licenceIsUploadedAndActivatedOnceTheDeploymentPhaseSucceeded() throws Exception {
        // Only the length of this licence is checked back: 38 bytes.
        byte[] licence = "<license>block_service 100TB</license>".getBytes(StandardCharsets.UTF_8);
        String body = "{\"float_ip\":\"" + FLOAT_IP + "\",\"cluster_name\":\"c1\"}";
        // refused while the deployment phase is waiting
        assertEquals(200010L, upload(licence).getLongValue("code"));
        assertEquals(48322169L, dm.answer("PUT", "deployment/license", body).getJSONObject("result")
            .getLongValue("code"));
        // Nothing has been uploaded yet, so the status is "none".
        assertEquals("none", dm.data("GET", "deployment/license?type=inactive_status&" + CLUSTER, null)
            .getString("status"));

        // the user ignores the last step of the deployment phase: the phase has succeeded
        assertEquals(0, dm.answer("POST", "deployment/deploy_ignore", "{\"float_ip\":\"" + FLOAT_IP
            + "\",\"cluster_name\":\"c1\",\"phase\":\"deployment_phase\",\"step\":\"create_control_cluster\"}")
            .getJSONObject("result").getIntValue("code"));
        // The same bytes are accepted once the step is ignored. This state stays in the shared
        // deployment manager for the later tests of the class.
        assertEquals(0L, upload(licence).getLongValue("code"));
        JSONObject status = dm.data("GET", "deployment/license?type=inactive_status&" + CLUSTER, null);
        assertEquals("uploaded", status.getString("status"));
        // The file name is the one given to the multipart upload.
        assertEquals("dm.lic", status.getString("file_name"));
        assertEquals(0, dm.answer("PUT", "deployment/license", body).getJSONObject("result").getIntValue("code"));
        JSONArray active = dm.answer("GET", "deployment/license?type=active&" + CLUSTER, null).getJSONArray("data");
        // The active licence's size is the uploaded byte count, 38.
        assertEquals(licence.length, active.getJSONObject(0).getIntValue("size"));
        JSONArray features = dm.answer("GET", "deployment/license?type=feature&" + CLUSTER, null).getJSONArray("data");
        assertEquals("active", features.getJSONObject(0).getString("status"));
    }

    @Test
    void serversHeldByTheDeployManagerAndInTheCluster() throws Exception {
        // the servers of the stand-in's seed that the deploy manager holds, in the seed's order
        JSONArray held = new JSONArray();
        for (Object server : JSON.parseObject(DmTomcat.read(Paths.get("../stubs/storage/seed.json")))
            .getJSONArray("servers")) {
            // Only servers flagged "added" count as held by the deploy manager.
            if (((JSONObject) server).getBooleanValue("added")) {
                held.add(server);
            }
        }
        // Guards against the comparisons passing with two empty lists.
        assertFalse(held.isEmpty());
        // Compared as joined strings, so both answers must keep the seed's order.
        assertEquals(ipsAndSerialNumbers(held), ipsAndSerialNumbers(dm.answer("GET", "deploy_manager/servers", null)
            .getJSONArray("data")));
        assertEquals(ipsAndSerialNumbers(held), ipsAndSerialNumbers(dm.answer("GET", "cluster/servers", null)
            .getJSONArray("data")));
    }

    /**
     * Joins "ip serial " per server; two servers give "ip1 sn1 ip2 sn2 ". An empty array gives "",
     * and a missing field gives "null".
     */
    private static String ipsAndSerialNumbers(JSONArray servers) {
        StringBuilder list = new StringBuilder();
        for (Object server : servers) {
            list.append(((JSONObject) server).getString("management_internal_ip")).append(' ')
                .append(((JSONObject) server).getString("serial_number")).append(' ');
        }
        return list.toString();
    }

    @Test
    void deployServiceTaskAndItsNodeLogs() throws Exception {
        // no task yet; a node without a log answers the cluster's code
        assertEquals("{}", dm.data("GET", "deploy_manager/deploy_service_task?service_type=agent", null)
            .toJSONString());
        // request() returns the raw status and body, so an error answer can be checked. The
        // unknown node yields HTTP 404 and -404 in the result.
        Object[] noLog = dm.request("GET", "deploy_manager/deploy_service_task_log?management_internal_ip=127.0.0.11",
            null);
        assertEquals(404, noLog[0]);
        JSONObject result = JSON.parseObject((String) noLog[1]).getJSONObject("result");
        assertEquals(-404L, result.getLongValue("code"));
        assertEquals("No deploy task log for node 127.0.0.11.", result.getString("description"));

        // a task started on the cluster, as the deployment chain starts it
        DeploySession session = RestConnect.getInstance().getSession(FLOAT_IP, "admin", ADMIN_PASSWORD);
        assertEquals("0", RestConnect.getInstance().post(FLOAT_IP, "/api/v2/deploy_manager/deploy_service", session,
            "{\"service_type\":\"agent\",\"node_ip_set\":[\"127.0.0.11\",\"127.0.0.13\"]}").getResult().getCode());
        JSONObject task = dm.data("GET", "deploy_manager/deploy_service_task?service_type=agent", null);
        // Polls at most 100 times 100 ms, about 10 s. If the task is still executing after that,
        // the assertion below fails.
        for (int i = 0; i < 100 && "executing".equals(task.getString("task_status")); i++) {
            Thread.sleep(100);
            task = dm.data("GET", "deploy_manager/deploy_service_task?service_type=agent", null);
        }
        // the node that the deploy manager does not hold fails the task
        assertEquals("failure", task.getString("task_status"));
        assertEquals("success", task.getJSONArray("nodes").getJSONObject(0).getString("status"));
        assertEquals("failure", task.getJSONArray("nodes").getJSONObject(1).getString("status"));
        JSONObject log = dm.data("GET", "deploy_manager/deploy_service_task_log?management_internal_ip=127.0.0.11",
            null);
        assertEquals("success", log.getString("status"));
        assertEquals(2, log.getJSONArray("logs").size());
    }

    /**
     * Asserts HTTP 200, with the body as the failure message. Returns the result object, whose
     * code tells acceptance or refusal.
     */
    private JSONObject upload(byte[] licence) throws Exception {
        Object[] answer = dm.upload("deployment/license?" + CLUSTER, "dm.lic", "application/octet-stream", licence);
        assertEquals(200, answer[0], (String) answer[1]);
        return JSON.parseObject((String) answer[1]).getJSONObject("result");
    }

    /**
     * The LLD workbook of one cluster: cluster, management nodes, control cluster and NTP on one
     * sheet, three storage nodes (the stand-in's servers), IP segments, iSCSI ports, one pool.
     * Sheet names and table titles come from the web app's sheet file.
     */
    private static LldWorkbook workbook(Path sheetFile) throws IOException {
        // Width 8 pads every row to eight cells. Only the first control-cluster member names the
        // cluster, because column 0 of the three member rows is merged.
        return new LldWorkbook(sheetFile, 8).cluster("c1", FLOAT_IP, ADMIN_PASSWORD).managementNodes()
            .controlCluster(new String[] {"ctrl1", "node1", "127.0.0.11", "System disk partition", ""},
                new String[] {"", "node2", "127.0.0.12", "SAS", "3"},
                new String[] {"", "node3", "127.0.0.13", "NVMe SSD", "ESN0003"})
            .ntp().nodes("127.0.0.11", "127.0.0.12", "127.0.0.13")
            .ipSegments(new String[] {"Storage front-end plane", "127.0.2.1", "127.0.2.50", "24"},
                new String[] {"Storage back-end plane", "127.0.3.1", "127.0.3.50", "24"})
            .iscsi().pool("EC", "", "4", "2:1");
    }
}
