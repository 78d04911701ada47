package com.huawei.dm.tools.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
 * The deployment template (LLD workbook) uploaded to and read back from the deployment manager
 * running in a copy of the Tomcat that the build lays out. The workbooks are made here with POI,
 * with the sheet names and table titles of dm/sheet/*.json.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeployTemplateServiceTest {
    @TempDir
    static Path tmp;

    private Path base;

    private Process tomcat;

    private int port;

    @BeforeAll
    void startTomcat() throws Exception {
        base = tmp.resolve("tomcat");
        Path source = Paths.get(System.getProperty("dm.tomcat"));
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = source.relativize(file).toString();
                Path target = base.resolve(name);
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (!name.startsWith("logs/") && !name.startsWith("work/")
                    && !name.startsWith("dm/template/")) {
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        Process setup = new ProcessBuilder("bin/dm-https-setup.sh").directory(base.toFile()).inheritIO().start();
        assertEquals(0, setup.waitFor());
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        start();
    }

    @AfterAll
    void stopTomcat() throws Exception {
        stop();
    }

    @Test
    void uploadedWorkbookIsParsedAndReadBack() throws Exception {
        assertEquals(0L, upload("lld.xlsx", write(workbook("en_sheet.json", wb -> { }))));
        JSONObject template = templateRead();
        assertTrue(template.getString("path").endsWith("template/lld.xlsx"), template.toJSONString());
        JSONObject cluster = template.getJSONArray("fusionStorage").getJSONObject(0);
        assertEquals("c1", cluster.getString("cluster_name"));
        assertEquals("127.0.0.10", cluster.getString("float_ip"));
        assertEquals("127.0.0.11", cluster.getString("firstNodeIp"));
        assertEquals("127.0.0.12", cluster.getString("secondNodeIp"));
        assertEquals("double", cluster.getString("haMode"));
        assertEquals("atlantic", cluster.getString("productSeries"));
        assertTrue(cluster.getBooleanValue("combineDeploy"));
        JSONObject front = cluster.getJSONObject("ipSegmentInfo").getJSONArray("storage_front").getJSONObject(0);
        assertEquals("127.0.2.1", front.getJSONObject("ip_segment").getString("begin_ip"));
        assertEquals("127.0.2.50", front.getJSONObject("ip_segment").getString("end_ip"));
        assertEquals("24", front.getString("subnet_prefix"));
        JSONArray iscsi = cluster.getJSONObject("iscsiInfo").getJSONArray("127.0.1.1");
        assertEquals(2, iscsi.size());
        assertEquals("127.0.4.12", iscsi.getJSONObject(1).getString("iscsiIp"));
        assertEquals("[\"127.0.0.11\"]", iscsi.getJSONObject(1).getJSONArray("nodeMgrIps").toJSONString());
    }

    @Test
    void chineseSheetNamesAreReadInChinese() throws Exception {
        assertEquals(0L, upload("lld.xlsx", write(workbook("sheet.json", wb -> { }))));
        assertEquals("c1", templateRead().getJSONArray("fusionStorage").getJSONObject(0).getString("cluster_name"));
    }

    @Test
    void workbookBreakingARuleAnswersItsCodeAndReason() throws Exception {
        byte[] badIp = write(workbook("en_sheet.json", wb -> wb.getSheet("Cluster").getRow(2).getCell(1)
            .setCellValue("127.0.0.300")));
        assertError(48322132L, "The IP address is invalid.", upload("lld.xlsx", badIp));
        byte[] noPassword = write(workbook("en_sheet.json", wb -> wb.getSheet("Cluster").getRow(4).getCell(1)
            .setCellValue("")));
        assertError(48322058L, "The management account in the template failed the security check.",
            upload("lld.xlsx", noPassword));
        byte[] noTable = write(workbook("en_sheet.json", wb -> wb.getSheet("Cluster").getRow(19).getCell(0)
            .setCellValue("Control")));
        assertError(48322174L, "Table Control Cluster was not found in sheet Cluster of the template.",
            upload("lld.xlsx", noTable));
        // nothing half parsed is kept, in memory or on disk
        assertFalse(answer("GET", null, null).containsKey("data"));
        assertEquals(0, base.resolve("dm/template").toFile().list().length);
    }

    @Test
    void fileThatIsNoWorkbookIsRefused() throws Exception {
        byte[] text = "cluster c1".getBytes(StandardCharsets.UTF_8);
        assertError(48322173L, "The file format is invalid.", upload("lld.txt", text));
        assertEquals(48322127L, upload("lld.xlsx", text));
        assertEquals(0, base.resolve("dm/template").toFile().list().length);
    }

    @Test
    void templateIsStillThereAfterARestart() throws Exception {
        assertEquals(0L, upload("restart.xlsx", write(workbook("en_sheet.json", wb -> wb.getSheet("Cluster")
            .getRow(1).getCell(1).setCellValue("c2")))));
        stop();
        start();
        JSONObject template = templateRead();
        assertEquals("restart.xlsx", template.getString("name"));
        assertEquals("c2", template.getJSONArray("fusionStorage").getJSONObject(0).getString("cluster_name"));
    }

    private void assertError(long code, String description, long answered) {
        assertEquals(code, answered);
        assertEquals(description, lastResult.getString("description"));
    }

    /**
     * A small workbook with the tables the upload parses: cluster, management nodes, control
     * cluster and NTP on one sheet, three storage nodes, IP segments and iSCSI ports, one storage
     * pool. Sheet names and table titles come from the sheet file of the running web app.
     */
    private XSSFWorkbook workbook(String sheetFile, Consumer<XSSFWorkbook> change) throws IOException {
        Map<String, JSONObject> tables = new HashMap<>();
        for (Object table : JSON.parseArray(read(base.resolve("dm/sheet/" + sheetFile)))) {
            tables.put(((JSONObject) table).getString("key"), (JSONObject) table);
        }
        XSSFWorkbook wb = new XSSFWorkbook();
        table(wb, tables.get("ClUSTER_INFO"), new String[][] {{"Cluster name", "c1"},
            {"Service float IP", "127.0.0.10"}, {"Internal float IP", ""}, {"Password of admin", "Admin@Storage1"},
            {"Confirm password", "Admin@Storage1"}, {"Management plane isolated", "N"},
            {"Management nodes store data", "Y"}, {"Product series", "Block"}, {"Scene", ""},
            {"Deduplication and compression", "N"}, {"IPv4/IPv6 dual stack", "N"}});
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
        List<String[]> nodes = new ArrayList<>();
        nodes.add(new String[] {"Model", "", "Cabinet", "Subrack", "Slot", "Name", "SN", "Storage pool",
            "Disk pool", "User", "Password", "New password", "Root password", "New root password", "BMC user",
            "BMC password", "New BMC password", "", "BMC IP", "", "", "Management port", "", "",
            "Management IP", "Mask", "Gateway"});
        for (int i = 1; i <= 3; i++) {
            nodes.add(new String[] {"2288H V5", "", "A01", "1", "" + i, "node" + i, "SN000" + i, "pool1", "dp1",
                "root", "", "", "Root@pass" + i, "", "bmcuser", "Bmc@pass" + i, "", "", "127.0.1." + i, "", "",
                "eth0", "", "", "127.0.0.1" + i, "255.255.255.0", "127.0.0.1"});
        }
        table(wb, tables.get("CLUSTE_NODE_INFO"), nodes.toArray(new String[0][]));
        table(wb, tables.get("STORAGE_IP_SEGMENT"), new String[][] {
            {"Network plane", "Start IP", "End IP", "Subnet prefix"},
            {"Storage front-end plane", "127.0.2.1", "127.0.2.50", "24"},
            {"Storage back-end plane", "127.0.3.1", "127.0.3.50", "24"}});
        table(wb, tables.get("ISCSI_NETWORK_INFO"), new String[][] {
            {"BMC IP", "", "", "", "iSCSI IP 1", "", "", "", "", "iSCSI IP 2"},
            {"127.0.1.1", "", "", "", "127.0.4.11", "", "", "", "", "127.0.4.12"},
            {"127.0.1.2", "", "", "", "127.0.4.21"}});
        table(wb, tables.get("STORAGE_POOL_CONFIG_INFO"), new String[][] {
            {"Storage pool", "Service type", "Security level", "Encryption", "Redundancy", "Replicas",
                "Data units", "Parity units:fault tolerance"},
            {"pool1", "Block", "server", "None", "EC", "", "4", "2:1"}});
        change.accept(wb);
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

    private static byte[] write(XSSFWorkbook wb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        wb.close();
        return out.toByteArray();
    }

    private JSONObject lastResult;

    /** POST /deployment/template as a browser's form upload; answers the result code */
    private long upload(String fileName, byte[] content) throws Exception {
        String boundary = "----dm" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        lastResult = answer("POST", "multipart/form-data; boundary=" + boundary, body.toByteArray())
            .getJSONObject("result");
        return lastResult.getLongValue("code");
    }

    private JSONObject templateRead() throws Exception {
        JSONObject answer = answer("GET", null, null);
        assertEquals(0, answer.getJSONObject("result").getIntValue("code"), answer.toJSONString());
        return answer.getJSONObject("data");
    }

    private JSONObject answer(String method, String contentType, byte[] body) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
            "https://127.0.0.1:" + port + "/api/v2/deployment/template").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept-Language", "en");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return JSON.parseObject(bytes.toString("UTF-8"));
        }
    }

    private void start() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("./catalina.sh", "run").directory(base.resolve("bin").toFile())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(base.resolve("logs/run.out")
                .toFile()));
        builder.environment().put("CATALINA_HOME", base.toString());
        builder.environment().put("CATALINA_BASE", base.toString());
        builder.environment().put("CATALINA_OPTS", "-Ddm.https.port=" + port + " -Ddm.shutdown.port=-1");
        tomcat = builder.start();
        for (int i = 0; i < 120; i++) {
            try {
                answer("GET", null, null);
                return;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
    }

    private void stop() throws Exception {
        tomcat.destroy();
        tomcat.waitFor(30, TimeUnit.SECONDS);
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
