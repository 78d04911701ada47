/*
 * Tests the deployment template upload against a running deployment manager, over HTTP. workbook
 * builds a small workbook from a sheet definition file of the deployed web app, applies a change
 * to it, and returns its bytes. upload posts those bytes as a form upload and keeps the result
 * object in lastResult, which assertError then checks. templateRead and answer issue GET requests
 * on the same path and return what was parsed and stored. The tests expect nothing to be kept
 * after a refused upload, and expect a stored template to survive a restart of the server.
 */
package com.huawei.dm.tools.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.WithDmTomcat;
import com.huawei.dm.tools.LldWorkbook;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * The deployment template (LLD workbook) uploaded to and read back from the deployment manager
 * running in a copy of the Tomcat that the build lays out. The workbooks are made here with POI,
 * with the sheet names and table titles of dm/sheet/*.json.
 */
class DeployTemplateServiceTest extends WithDmTomcat {
    @Test
    void uploadedWorkbookIsParsedAndReadBack() throws Exception {
        // The empty change leaves the workbook as built, and a result code of 0 is what every
        // accepted upload in these tests answers.
        assertEquals(0L, upload("lld.xlsx", workbook("en_sheet.json", wb -> { })));
        JSONObject template = templateRead();
        // The stored path ends in the upload's own file name under template, so a second name
        // would be a second file.
        assertTrue(template.getString("path").endsWith("template/lld.xlsx"), template.toJSONString());
        JSONObject cluster = template.getJSONArray("fusionStorage").getJSONObject(0);
        assertEquals("c1", cluster.getString("cluster_name"));
        assertEquals("127.0.0.10", cluster.getString("float_ip"));
        assertEquals("127.0.0.11", cluster.getString("firstNodeIp"));
        assertEquals("127.0.0.12", cluster.getString("secondNodeIp"));
        assertEquals("double", cluster.getString("haMode"));
        assertEquals("atlantic", cluster.getString("productSeries"));
        assertTrue(cluster.getBooleanValue("combineDeploy"));
        // This segment is the "Storage front-end plane" row of ipSegments, with its prefix read as
        // the text "24".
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
        // sheet.json gives the same tables under Chinese sheet names and titles; the same data
        // must still yield cluster c1, although the request language stays en.
        assertEquals(0L, upload("lld.xlsx", workbook("sheet.json", wb -> { })));
        assertEquals("c1", templateRead().getJSONArray("fusionStorage").getJSONObject(0).getString("cluster_name"));
    }

    @Test
    void workbookBreakingARuleAnswersItsCodeAndReason() throws Exception {
        // POI rows and cells count from 0, so this is the second cell of the third row of the
        // Cluster sheet; an octet of 300 is out of range.
        byte[] badIp = workbook("en_sheet.json", wb -> wb.getSheet("Cluster").getRow(2).getCell(1)
            .setCellValue("127.0.0.300"));
        assertError(48322132L, "The IP address is invalid.", upload("lld.xlsx", badIp));
        // Emptying this cell must be refused with the management account message, not accepted as
        // a blank value.
        byte[] noPassword = workbook("en_sheet.json", wb -> wb.getSheet("Cluster").getRow(4).getCell(1)
            .setCellValue(""));
        assertError(48322058L, "The management account in the template failed the security check.",
            upload("lld.xlsx", noPassword));
        // Overwriting the title cell of this row leaves no "Control Cluster" title in the sheet,
        // which the answer names by table and sheet.
        byte[] noTable = workbook("en_sheet.json", wb -> wb.getSheet("Cluster").getRow(19).getCell(0)
            .setCellValue("Control"));
        assertError(48322174L, "Table Control Cluster was not found in sheet Cluster of the template.",
            upload("lld.xlsx", noTable));
        // nothing half parsed is kept, in memory or on disk
        assertFalse(answer("GET", null, null).containsKey("data"));
        // File.list() gives null when the directory is missing, so this check needs dm/template to
        // exist under dm.base.
        assertEquals(0, dm.base.resolve("dm/template").toFile().list().length);
    }

    @Test
    void fileThatIsNoWorkbookIsRefused() throws Exception {
        byte[] text = "cluster c1".getBytes(StandardCharsets.UTF_8);
        // A .txt name is refused for its format before the content counts.
        assertError(48322173L, "The file format is invalid.", upload("lld.txt", text));
        // The same bytes under an .xlsx name get a different code; only the code is checked, since
        // the description is not fixed by this test.
        assertEquals(48322127L, upload("lld.xlsx", text));
        assertEquals(0, dm.base.resolve("dm/template").toFile().list().length);
    }

    @Test
    void templateIsStillThereAfterARestart() throws Exception {
        // The cluster name is changed to c2 so the template read after the restart can be told
        // apart from the default one.
        assertEquals(0L, upload("restart.xlsx", workbook("en_sheet.json", wb -> wb.getSheet("Cluster")
            .getRow(1).getCell(1).setCellValue("c2"))));
        // Stopping and starting the server in between means the read must reflect what the upload
        // stored, not what the earlier run held.
        dm.stop();
        dm.start();
        JSONObject template = templateRead();
        assertEquals("restart.xlsx", template.getString("name"));
        assertEquals("c2", template.getJSONArray("fusionStorage").getJSONObject(0).getString("cluster_name"));
    }

    /**
     * The upload call is an argument, so it runs before this body, and lastResult belongs to that
     * upload.
     */
    private void assertError(long code, String description, long answered) {
        assertEquals(code, answered);
        assertEquals(description, lastResult.getString("description"));
    }

    /**
     * A small workbook with the tables the upload parses: cluster, management nodes, control
     * cluster and NTP on one sheet, three storage nodes, IP segments and iSCSI ports, one storage
     * pool. Sheet names and table titles come from the sheet file of the running web app.
     */
    private byte[] workbook(String sheetFile, Consumer<XSSFWorkbook> change) throws IOException {
        // Tables are added in the order chained: cluster, management nodes, three control cluster
        // rows, NTP, the three storage nodes and two IP segment rows.
        LldWorkbook lld = new LldWorkbook(dm.base.resolve("dm/sheet/" + sheetFile), 8)
            .cluster("c1", "127.0.0.10", "Admin@Storage1").managementNodes()
            .controlCluster(new String[] {"ctrl1", "node1", "127.0.0.11", "System disk partition", ""},
                new String[] {"", "node2", "127.0.0.12", "SAS", "3"},
                new String[] {"", "node3", "127.0.0.13", "NVMe SSD", "ESN0003"})
            .ntp().nodes("127.0.0.11", "127.0.0.12", "127.0.0.13")
            .ipSegments(new String[] {"Storage front-end plane", "127.0.2.1", "127.0.2.50", "24"},
                new String[] {"Storage back-end plane", "127.0.3.1", "127.0.3.50", "24"});
        // The raw rows put the BMC IP in column 0 and the two iSCSI IPs in columns 4 and 9; the
        // second BMC row fills only the first of these.
        lld.table("ISCSI_NETWORK_INFO", new String[][] {
            {"BMC IP", "", "", "", "iSCSI IP 1", "", "", "", "", "iSCSI IP 2"},
            {"127.0.1.1", "", "", "", "127.0.4.11", "", "", "", "", "127.0.4.12"},
            {"127.0.1.2", "", "", "", "127.0.4.21"}});
        lld.pool("EC", "", "4", "2:1");
        // The change runs after every table is written, so it can overwrite any cell, and before
        // bytes(), so it reaches the upload.
        change.accept(lld.wb);
        return lld.bytes();
    }

    /**
     * The result object of the most recent upload in the running test, read by assertError.
     */
    private JSONObject lastResult;

    /** POST /deployment/template as a browser's form upload; answers the result code */
    private long upload(String fileName, byte[] content) throws Exception {
        // English is asked for because the expected descriptions are English text.
        Object[] answer = dm.upload("deployment/template", fileName, "application/octet-stream", content,
            "Accept-Language", "en");
        // Refused uploads also answer HTTP 200; the outcome travels in result.code, so only a
        // non-200 status fails here, with the body as message.
        assertEquals(200, answer[0], (String) answer[1]);
        lastResult = JSON.parseObject((String) answer[1]).getJSONObject("result");
        return lastResult.getLongValue("code");
    }

    /**
     * Fails the test unless the result code is 0, then returns the data object of the answer.
     */
    private JSONObject templateRead() throws Exception {
        JSONObject answer = answer("GET", null, null);
        assertEquals(0, answer.getJSONObject("result").getIntValue("code"), answer.toJSONString());
        return answer.getJSONObject("data");
    }

    private JSONObject answer(String method, String contentType, byte[] body) throws Exception {
        Object[] answer = dm.request(method, "deployment/template", contentType, body, "Accept-Language", "en");
        assertEquals(200, answer[0], (String) answer[1]);
        return JSON.parseObject((String) answer[1]);
    }
}
