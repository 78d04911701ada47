package com.huawei.dm.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.bean.deploymanager.DeploySession;
import com.huawei.dm.tools.common.RestConnect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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
        try (OutputStream out = Files.newOutputStream(dmData.resolve("template/lld.xlsx"))) {
            workbook(dmData.resolve("sheet/en_sheet.json")).write(out);
        }
        String key = FLOAT_IP + "_c1_";
        Files.copy(dmData.resolve("status/deploy_status.json"), dmData.resolve("status/" + key + "deploy_status.json"));
        Files.copy(dmData.resolve("status/config_resource_status.json"),
            dmData.resolve("status/" + key + "config_resource_status.json"));
        dm.start();
    }

    @AfterAll
    void stop() throws Exception {
        dm.stop();
        storage.close();
    }

    @Test
    void esnOfTheCluster() throws Exception {
        assertEquals("STANDIN00000000000001", data("GET", "deployment/esn?" + CLUSTER, null).getString("esn"));
    }

    @Test
    void licenceIsUploadedAndActivatedOnceTheDeploymentPhaseSucceeded() throws Exception {
        byte[] licence = "<license>block_service 100TB</license>".getBytes(StandardCharsets.UTF_8);
        String body = "{\"float_ip\":\"" + FLOAT_IP + "\",\"cluster_name\":\"c1\"}";
        // refused while the deployment phase is waiting
        assertEquals(200010L, upload(licence).getLongValue("code"));
        assertEquals(48322169L, answer("PUT", "deployment/license", body).getJSONObject("result").getLongValue("code"));
        assertEquals("none", data("GET", "deployment/license?type=inactive_status&" + CLUSTER, null)
            .getString("status"));

        // the user ignores the last step of the deployment phase: the phase has succeeded
        assertEquals(0, answer("POST", "deployment/deploy_ignore", "{\"float_ip\":\"" + FLOAT_IP
            + "\",\"cluster_name\":\"c1\",\"phase\":\"deployment_phase\",\"step\":\"create_control_cluster\"}")
            .getJSONObject("result").getIntValue("code"));
        assertEquals(0L, upload(licence).getLongValue("code"));
        JSONObject status = data("GET", "deployment/license?type=inactive_status&" + CLUSTER, null);
        assertEquals("uploaded", status.getString("status"));
        assertEquals("dm.lic", status.getString("file_name"));
        assertEquals(0, answer("PUT", "deployment/license", body).getJSONObject("result").getIntValue("code"));
        JSONArray active = answer("GET", "deployment/license?type=active&" + CLUSTER, null).getJSONArray("data");
        assertEquals(licence.length, active.getJSONObject(0).getIntValue("size"));
        JSONArray features = answer("GET", "deployment/license?type=feature&" + CLUSTER, null).getJSONArray("data");
        assertEquals("active", features.getJSONObject(0).getString("status"));
    }

    @Test
    void serversHeldByTheDeployManagerAndInTheCluster() throws Exception {
        // the servers of the stand-in's seed that the deploy manager holds, in the seed's order
        JSONArray held = new JSONArray();
        for (Object server : JSON.parseObject(DmTomcat.read(Paths.get("../stubs/storage/seed.json")))
            .getJSONArray("servers")) {
            if (((JSONObject) server).getBooleanValue("added")) {
                held.add(server);
            }
        }
        assertFalse(held.isEmpty());
        assertEquals(ipsAndSerialNumbers(held), ipsAndSerialNumbers(answer("GET", "deploy_manager/servers", null)
            .getJSONArray("data")));
        assertEquals(ipsAndSerialNumbers(held), ipsAndSerialNumbers(answer("GET", "cluster/servers", null)
            .getJSONArray("data")));
    }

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
        assertEquals("{}", data("GET", "deploy_manager/deploy_service_task?service_type=agent", null)
            .toJSONString());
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
        JSONObject task = data("GET", "deploy_manager/deploy_service_task?service_type=agent", null);
        for (int i = 0; i < 100 && "executing".equals(task.getString("task_status")); i++) {
            Thread.sleep(100);
            task = data("GET", "deploy_manager/deploy_service_task?service_type=agent", null);
        }
        // the node that the deploy manager does not hold fails the task
        assertEquals("failure", task.getString("task_status"));
        assertEquals("success", task.getJSONArray("nodes").getJSONObject(0).getString("status"));
        assertEquals("failure", task.getJSONArray("nodes").getJSONObject(1).getString("status"));
        JSONObject log = data("GET", "deploy_manager/deploy_service_task_log?management_internal_ip=127.0.0.11", null);
        assertEquals("success", log.getString("status"));
        assertEquals(2, log.getJSONArray("logs").size());
    }

    private JSONObject upload(byte[] licence) throws Exception {
        String boundary = "----dm" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"dm.lic\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(licence);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Object[] answer = dm.request("POST", "deployment/license?" + CLUSTER, "multipart/form-data; boundary="
            + boundary, body.toByteArray());
        assertEquals(200, answer[0], (String) answer[1]);
        return JSON.parseObject((String) answer[1]).getJSONObject("result");
    }

    private JSONObject data(String method, String uri, String body) throws Exception {
        JSONObject answer = answer(method, uri, body);
        assertEquals(0, answer.getJSONObject("result").getIntValue("code"), answer.toJSONString());
        return answer.getJSONObject("data");
    }

    private JSONObject answer(String method, String uri, String body) throws Exception {
        Object[] answer = dm.request(method, uri, body, "Accept-Language", "en");
        assertEquals(200, answer[0], (String) answer[1]);
        return JSON.parseObject((String) answer[1]);
    }

    /**
     * The LLD workbook of one cluster: cluster, management nodes, control cluster and NTP on one
     * sheet, three storage nodes (the stand-in's servers), IP segments, iSCSI ports, one pool.
     * Sheet names and table titles come from the web app's sheet file.
     */
    private static XSSFWorkbook workbook(Path sheetFile) throws IOException {
        Map<String, JSONObject> tables = new HashMap<>();
        for (Object table : JSON.parseArray(DmTomcat.read(sheetFile))) {
            tables.put(((JSONObject) table).getString("key"), (JSONObject) table);
        }
        XSSFWorkbook wb = new XSSFWorkbook();
        table(wb, tables.get("ClUSTER_INFO"), new String[][] {{"Cluster name", "c1"}, {"Service float IP", FLOAT_IP},
            {"Internal float IP", ""}, {"Password of admin", ADMIN_PASSWORD}, {"Confirm password", ADMIN_PASSWORD},
            {"Management plane isolated", "N"}, {"Management nodes store data", "Y"}, {"Product series", "Block"},
            {"Scene", ""}, {"Deduplication and compression", "N"}, {"IPv4/IPv6 dual stack", "N"}});
        table(wb, tables.get("MANAGER_NODE_INFO"), new String[][] {
            {"Node", "BMC IP", "External port", "", "", "External IP", "External mask", "External gateway"},
            {"Required", "Y", "N", "", "", "N", "N", "N"}, {"Management node 1", "127.0.1.1"},
            {"Management node 2", "127.0.1.2"}});
        int first = table(wb, tables.get("CONTROL_CLUSTER_INFO"), new String[][] {
            {"Arbitration type", "Static priority"}, {"ZK disk types", "SAS, SATA, SSD, NVMe SSD, SYS"},
            {"ZK disk", "slot, or ESN of an NVMe SSD"}, {"Control cluster", "Node", "Management IP", "ZK disk type",
            "ZK disk slot or ESN"}, {"ctrl1", "node1", "127.0.0.11", "System disk partition", ""},
            {"", "node2", "127.0.0.12", "SAS", "3"}, {"", "node3", "127.0.0.13", "NVMe SSD", "ESN0003"}});
        wb.getSheet(tables.get("CONTROL_CLUSTER_INFO").getString("name"))
            .addMergedRegion(new CellRangeAddress(first + 4, first + 6, 0, 0));
        table(wb, tables.get("NTP_SERVICE_CONFIG"), new String[][] {{"NTP server 1", "127.0.0.123"}});
        String[][] nodes = new String[4][];
        nodes[0] = new String[] {"Model", "", "Cabinet", "Subrack", "Slot", "Name", "SN", "Storage pool", "Disk pool",
            "User", "Password", "New password", "Root password", "New root password", "BMC user", "BMC password",
            "New BMC password", "", "BMC IP", "", "", "Management port", "", "", "Management IP", "Mask", "Gateway"};
        for (int i = 1; i <= 3; i++) {
            nodes[i] = new String[] {"2288H V5", "", "A01", "1", "" + i, "node" + i, "SN000" + i, "pool1", "dp1",
                "root", "", "", "Root@pass" + i, "", "bmcuser", "Bmc@pass" + i, "", "", "127.0.1." + i, "", "",
                "eth0", "", "", "127.0.0.1" + i, "255.255.255.0", "127.0.0.1"};
        }
        table(wb, tables.get("CLUSTE_NODE_INFO"), nodes);
        table(wb, tables.get("STORAGE_IP_SEGMENT"), new String[][] {
            {"Network plane", "Start IP", "End IP", "Subnet prefix"},
            {"Storage front-end plane", "127.0.2.1", "127.0.2.50", "24"},
            {"Storage back-end plane", "127.0.3.1", "127.0.3.50", "24"}});
        table(wb, tables.get("ISCSI_NETWORK_INFO"), new String[][] {
            {"BMC IP", "", "", "", "iSCSI IP 1"}, {"127.0.1.1", "", "", "", "127.0.4.11"}});
        table(wb, tables.get("STORAGE_POOL_CONFIG_INFO"), new String[][] {
            {"Storage pool", "Service type", "Security level", "Encryption", "Redundancy", "Replicas",
                "Data units", "Parity units:fault tolerance"},
            {"pool1", "Block", "server", "None", "EC", "", "4", "2:1"}});
        return wb;
    }

    /** appends the title, the rows and the row kept between tables; answers the title's row */
    private static int table(XSSFWorkbook wb, JSONObject table, String[][] rows) {
        Sheet sheet = wb.getSheet(table.getString("name"));
        if (sheet == null) {
            sheet = wb.createSheet(table.getString("name"));
        }
        int title = sheet.getPhysicalNumberOfRows();
        sheet.createRow(title).createCell(0).setCellValue(table.getString("table"));
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(title + 1 + i);
            for (int j = 0; j < Math.max(rows[i].length, 8); j++) {
                row.createCell(j).setCellValue(j < rows[i].length ? rows[i][j] : "");
            }
        }
        sheet.createRow(title + 1 + rows.length).createCell(0).setCellValue("Leave this row between tables");
        return title + 1;
    }
}
