package com.huawei.dm.tools.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.StorageStandInProcess;
import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.InstallServers;
import com.huawei.dm.tools.common.RestConnect;
import com.huawei.dm.tools.exception.CustomException;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The session GET /deployment/sessions answers, against the storage stand-in as the new
 * management node. The management servers' HA settings are put in place as the management
 * servers' configuration leaves them (one node: its external IP), the management user
 * as PUT /initialization/management_user takes it; the service is called as the operator calls it
 * (the operator first clears the uploaded packages beside the class path, here the checkout).
 */
class DeploySessionServiceTest {
    private static final String FLOAT_IP = "127.0.10.2";

    @TempDir
    Path tmp;

    @AfterEach
    void freshProcessState() {
        InstallServers.setHaInfo(null);
        InstallServers.setIsLogin(false);
    }

    @Test
    void newManagementNodeIsLoggedInAfterTheAdminPasswordIsChanged() throws Exception {
        try (StorageStandInProcess storage = new StorageStandInProcess(tmp, FLOAT_IP, "")) {
            managementNode();
            JSONObject data = new DeploySessionService().modifyAndGetSession().getJSONObject("data");
            assertEquals("admin", data.getString("user_name"));
            assertFalse(data.getString("ticket").isEmpty());
            // the admin's password is the management user's now, no longer the empty initial one
            assertNotNull(RestConnect.getInstance().login(FLOAT_IP, "admin", "Admin@Storage1"));
            assertNull(RestConnect.getInstance().login(FLOAT_IP, "admin", ""));
        }
    }

    @Test
    void wrongInitialPasswordAnswersItsCode() throws Exception {
        try (StorageStandInProcess storage = new StorageStandInProcess(tmp, FLOAT_IP, "Changed@Before1")) {
            managementNode();
            CustomException e = assertThrows(CustomException.class,
                () -> new DeploySessionService().modifyAndGetSession());
            assertEquals(1077949183L, e.getErrorId());
            assertFalse(InstallServers.isIsLogin());
        }
    }

    private static void managementNode() {
        HaInfo haInfo = new HaInfo();
        haInfo.getNetworkPlatformExternal().getPortPrimary().setIp(FLOAT_IP);
        InstallServers.setHaInfo(haInfo);
        JSONObject user = new JSONObject();
        user.put("user_name", "admin");
        user.put("password", "Admin@Storage1");
        new AddManagementUserService().addManagementUser(user);
    }
}
