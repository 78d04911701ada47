package com.huawei.dm.tools.rest.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.DmTomcat;
import com.huawei.dm.tools.WithDmTomcat;
import com.huawei.dm.tools.StorageStandInProcess;
import com.huawei.dm.tools.cms.SignedPackageMaker;
import com.huawei.dm.tools.cms.SignedPackageMaker.Fault;
import com.huawei.dm.tools.common.RestConnect;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The session of the new management node (GET /deployment/sessions), asked of the deployment manager
 * in a copy of the built Tomcat. The management server is the node 127.0.0.2 of the local sshd set up
 * by stubs/node/setup.sh, set up with POST and PUT /deployment/management_servers: one node and no
 * float IP, so the session is asked of the node's own address, where the storage stand-in runs on the
 * port the code calls. The node is this machine (the test runs as root). The change of the admin's
 * password is done once per process, so the refused login comes first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagementNodeSessionTest extends WithDmTomcat {
    private static final String NODE = "127.0.0.2";

    private static final String PASSWORD = "Good#Pass123";

    @Test
    @Order(1)
    void sessionNeedsTheManagementServersSettings() throws Exception {
        assertEquals(48322141L, code(request("GET", "deployment/sessions", null)));
    }

    @Test
    @Order(2)
    void wrongInitialPasswordAnswersItsCode() throws Exception {
        managementServer();
        try (StorageStandInProcess storage = new StorageStandInProcess(tmp, NODE, "Changed@Before1")) {
            assertEquals(1077949183L, code(request("GET", "deployment/sessions", null)));
        }
    }

    @Test
    @Order(3)
    void newManagementNodeIsLoggedInAfterTheAdminPasswordIsChanged() throws Exception {
        managementServer();
        SignedPackageMaker maker = new SignedPackageMaker("dm-session-ca");
        maker.writeTrustAnchor(dm.base.resolve("dm/webapp/WEB-INF/classes"));
        Path file = maker.makePackage(tmp.resolve("packages"), SignedPackageMaker.BASIC, Fault.NONE);
        assertEquals(0, code(dm.upload("deployment/packages", SignedPackageMaker.BASIC, "application/gzip",
            Files.readAllBytes(file), "Accept-Language", "en")));
        try (StorageStandInProcess storage = new StorageStandInProcess(tmp, NODE, "")) {
            Object[] response = request("GET", "deployment/sessions", null);
            assertEquals(0, code(response), (String) response[1]);
            JSONObject data = JSON.parseObject((String) response[1]).getJSONObject("data");
            assertEquals("admin", data.getString("user_name"));
            assertFalse(data.getString("ticket").isEmpty());
            // the admin's password is the management user's now, no longer the empty initial one
            assertNotNull(RestConnect.getInstance().login(NODE, "admin", PASSWORD));
            assertNull(RestConnect.getInstance().login(NODE, "admin", ""));
            // the session drops the uploaded package, file and item, so the package read names none
            assertFalse(JSON.parseObject((String) request("GET", "deployment/packages_information", null)[1])
                .getJSONObject("data").containsKey("package_name"));
        }
    }

    private void managementServer() throws Exception {
        assertEquals(0, code(dm.addManagementServers(NODE)));
        Object[] response = dm.configureManagementServers("generic", false, DmTomcat.DM_CLI_ADMIN, NODE);
        assertEquals(0, code(response), (String) response[1]);
        assertEquals(0, code(request("PUT", "initialization/management_user",
            "{\"user_name\":\"admin\",\"password\":\"" + PASSWORD + "\"}")));
        // a refused weak password leaves the stored account as it was
        assertEquals(33606145L, code(request("PUT", "initialization/management_user",
            "{\"user_name\":\"other\",\"password\":\"Admin@123\"}")));
    }

    private Object[] request(String method, String uri, String body) throws Exception {
        return dm.request(method, uri, body, "Accept-Language", "en");
    }

    private static long code(Object[] response) {
        return JSON.parseObject((String) response[1]).getJSONObject("result").getLongValue("code");
    }
}
