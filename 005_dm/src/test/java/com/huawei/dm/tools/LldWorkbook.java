package com.huawei.dm.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * An LLD workbook made with POI, table by table, with the sheet names and table titles of a sheet
 * file of the web app (dm/sheet/*.json); and the step files a deployment leaves in dm/.
 */
public final class LldWorkbook {
    /**
     * Public, so a test can change cells after building the tables.
     */
    public final XSSFWorkbook wb = new XSSFWorkbook();

    /**
     * Keyed by the sheet file's "key". A key missing from the file makes table() fail on a null
     * table.
     */
    private final Map<String, JSONObject> tables = new HashMap<>();

    private final int width;

    /** rows are written with at least width cells */
    public LldWorkbook(Path sheetFile, int width) throws IOException {
        // Each entry needs "key", "name" (the sheet) and "table" (the title). A later duplicate
        // key replaces the earlier one.
        for (Object table : JSON.parseArray(DmTomcat.read(sheetFile))) {
            tables.put(((JSONObject) table).getString("key"), (JSONObject) table);
        }
        this.width = width;
    }

    /** appends the title, the rows and the row kept between tables; answers the title's row */
    public int table(String key, String[]... rows) {
        JSONObject table = tables.get(key);
        // Tables with the same sheet name go onto one sheet, one after another.
        Sheet sheet = wb.getSheet(table.getString("name"));
        if (sheet == null) {
            sheet = wb.createSheet(table.getString("name"));
        }
        // Every row written here is contiguous from row 0, so the count is the next free index. A
        // first table of 2 rows fills rows 0 to 3, so the next title goes on row 4.
        int title = sheet.getPhysicalNumberOfRows();
        sheet.createRow(title).createCell(0).setCellValue(table.getString("table"));
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(title + 1 + i);
            // Short rows are padded with "" up to width; longer rows are kept whole. At width 8, a
            // 2-cell row gets 8 cells and a 27-cell row keeps 27.
            for (int j = 0; j < Math.max(rows[i].length, width); j++) {
                row.createCell(j).setCellValue(j < rows[i].length ? rows[i][j] : "");
            }
        }
        sheet.createRow(title + 1 + rows.length).createCell(0).setCellValue("Leave this row between tables");
        // Returns the row under the title, where rows[0] was written.
        return title + 1;
    }

    /** the cluster table: name, service float IP and admin password, product series Block */
    public LldWorkbook cluster(String name, String floatIp, String adminPassword) {
        // The key must match the sheet file's key exactly, spelling included.
        table("ClUSTER_INFO", new String[][] {{"Cluster name", name}, {"Service float IP", floatIp},
            {"Internal float IP", ""}, {"Password of admin", adminPassword}, {"Confirm password", adminPassword},
            {"Management plane isolated", "N"}, {"Management nodes store data", "Y"}, {"Product series", "Block"},
            {"Scene", ""}, {"Deduplication and compression", "N"}, {"IPv4/IPv6 dual stack", "N"}});
        return this;
    }

    /** management nodes 1 and 2 (BMC IPs 127.0.1.1 and .2), each with the external network's cells given */
    public LldWorkbook managementNodes(String... external) {
        // The two null slots are filled below with the rows of management nodes 1 and 2.
        String[][] rows = {{"Node", "BMC IP", "External port", "", "", "External IP", "External mask",
            "External gateway"}, {"Required", "Y", "N", "", "", "N", "N", "N"}, null, null};
        for (int i = 1; i <= 2; i++) {
            // With no external cells given, the row has two cells and is padded to width.
            rows[i + 1] = new String[2 + external.length];
            rows[i + 1][0] = "Management node " + i;
            rows[i + 1][1] = "127.0.1." + i;
            System.arraycopy(external, 0, rows[i + 1], 2, external.length);
        }
        table("MANAGER_NODE_INFO", rows);
        return this;
    }

    /** the control cluster of the members given (control cluster, node, management IP, ZK disk type, slot) */
    public LldWorkbook controlCluster(String[]... members) {
        // Four fixed rows, then one row per member.
        String[][] rows = new String[4 + members.length][];
        rows[0] = new String[] {"Arbitration type", "Static priority"};
        rows[1] = new String[] {"ZK disk types", "SAS, SATA, SSD, NVMe SSD, SYS"};
        rows[2] = new String[] {"ZK disk", "slot, or ESN of an NVMe SSD"};
        rows[3] = new String[] {"Control cluster", "Node", "Management IP", "ZK disk type", "ZK disk slot or ESN"};
        System.arraycopy(members, 0, rows, 4, members.length);
        int first = table("CONTROL_CLUSTER_INFO", rows);
        // first is the row of rows[0], so the members start at first + 4. The merge spans exactly
        // three member rows: with the title on row 0, rows 5 to 7.
        wb.getSheet(tables.get("CONTROL_CLUSTER_INFO").getString("name"))
            .addMergedRegion(new CellRangeAddress(first + 4, first + 6, 0, 0));
        return this;
    }

    /** NTP server 127.0.0.123 */
    public LldWorkbook ntp() {
        table("NTP_SERVICE_CONFIG", new String[][] {{"NTP server 1", "127.0.0.123"}});
        return this;
    }

    /**
     * The storage nodes node1... with these management IPs, of pool1 and disk pool dp1; the local
     * sshd's 127.0.0.x log in as dmnode, the others as root.
     */
    public LldWorkbook nodes(String... ips) {
        // A header row, then one row per IP.
        String[][] nodes = new String[ips.length + 1][];
        nodes[0] = new String[] {"Model", "", "Cabinet", "Subrack", "Slot", "Name", "SN", "Storage pool", "Disk pool",
            "User", "Password", "New password", "Root password", "New root password", "BMC user", "BMC password",
            "New BMC password", "", "BMC IP", "", "", "Management port", "", "", "Management IP", "Mask", "Gateway"};
        for (int i = 1; i <= ips.length; i++) {
            boolean sshd = ips[i - 1].matches("127\\.0\\.0\\.[1-9]");
            nodes[i] = new String[] {"2288H V5", "", "A01", "1", "" + i, "node" + i, "SN000" + i, "pool1", "dp1",
                sshd ? "dmnode" : "root", sshd ? "dmnode-pw" : "", "", sshd ? "dmroot-pw" : "Root@pass" + i, "",
                "bmcuser", "Bmc@pass" + i, "", "", "127.0.1." + i, "", "", "eth0", "", "", ips[i - 1],
                "255.255.255.0", "127.0.0.1"};
        }
        table("CLUSTE_NODE_INFO", nodes);
        return this;
    }

    /** the IP segments of the planes given (plane, start IP, end IP, subnet prefix) */
    public LldWorkbook ipSegments(String[]... planes) {
        String[][] rows = new String[planes.length + 1][];
        rows[0] = new String[] {"Network plane", "Start IP", "End IP", "Subnet prefix"};
        System.arraycopy(planes, 0, rows, 1, planes.length);
        table("STORAGE_IP_SEGMENT", rows);
        return this;
    }

    /** iSCSI IP 127.0.4.11 on the node of BMC IP 127.0.1.1 */
    public LldWorkbook iscsi() {
        table("ISCSI_NETWORK_INFO", new String[][] {{"BMC IP", "", "", "", "iSCSI IP 1"},
            {"127.0.1.1", "", "", "", "127.0.4.11"}});
        return this;
    }

    /** storage pool pool1 of service type Block with the security level server, no encryption */
    public LldWorkbook pool(String redundancy, String replicas, String dataUnits, String parityUnits) {
        table("STORAGE_POOL_CONFIG_INFO", new String[][] {
            {"Storage pool", "Service type", "Security level", "Encryption", "Redundancy", "Replicas",
                "Data units", "Parity units:fault tolerance"},
            {"pool1", "Block", "server", "None", redundancy, replicas, dataUnits, parityUnits}});
        return this;
    }

    /**
     * Leaves the workbook open, so it can be written again.
     */
    public void write(Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            wb.write(out);
        }
    }

    public byte[] bytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        // Closes the workbook, so this is the last use of it.
        wb.close();
        return out.toByteArray();
    }

    /**
     * The step files of cluster key ("floatIp_name_") in dm/status/: the deployment phase's as the
     * template's, or as phase changes it, the resource phase's as the template's; with lld the deploy
     * mode of the cluster in dm/lldmode/.
     */
    public static void deployment(Path dm, String key, Consumer<JSONObject> phase, boolean lld) throws IOException {
        if (phase == null) {
            // Files.copy without REPLACE_EXISTING throws if the key's file exists. Each key can be
            // laid out only once per dm folder.
            Files.copy(dm.resolve("status/deploy_status.json"), dm.resolve("status/" + key + "deploy_status.json"));
        } else {
            // phase edits the parsed template, and the result is written back as compact JSON.
            JSONObject status = JSON.parseObject(DmTomcat.read(dm.resolve("status/deploy_status.json")));
            phase.accept(status);
            Files.write(dm.resolve("status/" + key + "deploy_status.json"),
                status.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        Files.copy(dm.resolve("status/config_resource_status.json"),
            dm.resolve("status/" + key + "config_resource_status.json"));
        if (lld) {
            // Overwrites deploymode.json with this single entry, so any other cluster's mode is
            // dropped.
            Files.write(dm.resolve("lldmode/deploymode.json"),
                ("[{\"name\":\"" + key + "\",\"mode\":\"lld\"}]").getBytes(StandardCharsets.UTF_8));
        }
    }
}
