/*
 * Drives the deployment manager's REST interface in the Tomcat provided by WithDmTomcat (the dm
 * field): it adds and configures management servers, then checks the HA properties file and the
 * account settings file written under /home. Responses are arrays whose second element is the JSON
 * body. result extracts the body's result object, and code reads its code, where zero means
 * success. A failing node check must leave both files unwritten.
 */
package com.huawei.dm.tools.rest.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.DmTomcat;
import com.huawei.dm.tools.WithDmTomcat;
import com.huawei.dm.tools.bean.AccountSetting;
import com.huawei.dm.tools.bean.HaInfo;
import com.huawei.dm.tools.bean.Host;
import com.huawei.dm.tools.rest.RequestInfo;
import com.huawei.dm.tools.rest.service.DeploymentServerService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Pre-checks, deployment settings and the management user, asked of the deployment manager in a
 * copy of the built Tomcat. The nodes are 127.0.0.x addresses of the local sshd set up by
 * stubs/node/setup.sh (127.0.0.8: 32 GB of memory by its DMI data, 127.0.0.9: a Chinese locale);
 * every node is this machine, so the settings files are read from its /home (the test runs as root).
 */
class DeploymentSettingsTest extends WithDmTomcat {
    private static final Path HA_INFO = Paths.get("/home/HAInfoFromInstallTool.properties");

    private static final Path ACCOUNTS = Paths.get("/home/AccountSetting.ini");

    /**
     * Removes every address any test adds, and both files, so that a server or file left by
     * another test cannot change whether a configure call passes or what it writes.
     */
    @BeforeEach
    void noManagementServersNorSettings() throws Exception {
        dm.deleteManagementServers("127.0.0.2", "127.0.0.3", "127.0.0.8", "127.0.0.9");
        Files.deleteIfExists(HA_INFO);
        Files.deleteIfExists(ACCOUNTS);
    }

    @Test
    void oneManagementServer() throws Exception {
        addServers("127.0.0.2");
        assertEquals(0, code(configure("generic", "127.0.0.2")));

        String haInfo = DmTomcat.read(HA_INFO);
        // One server gives single mode with only a primary. twoManagementServers shows that two
        // give double mode with a standby line right after the primary line.
        assertTrue(haInfo.contains("ha_mode=single\n"), haInfo);
        assertTrue(haInfo.contains("primary_ip=127.0.0.2\n"), haInfo);
        assertTrue(haInfo.contains("product_series=pacific\n"), haInfo);
        assertTrue(Pattern.compile("(?m)^pk_b=\\S+$").matcher(haInfo).find(), haInfo);
        String accounts = DmTomcat.read(ACCOUNTS);
        // The whole account file must be the section header and a single admin line whose value is
        // sha256, a four-digit number and a hash; the plain password must not appear.
        assertTrue(Pattern.compile("\\A\\[dm_cli]\nadmin=sha256\\.\\d{4}\\.\\S+\n\\z").matcher(accounts).find(),
            accounts);
        assertFalse(accounts.contains("Good#Pass123"));
        // the servers are the deployment's now: the data pilot product is theirs
        JSONObject product = JSON.parseObject((String) request("GET", "deployment/dataPilot_product_name", null)[1]);
        assertEquals("pacific", product.getJSONObject("data").getString("product_name"));
    }

    @Test
    void twoManagementServers() throws Exception {
        addServers("127.0.0.2", "127.0.0.3");
        assertEquals(0, code(configure("generic", "127.0.0.2", "127.0.0.3")));

        String haInfo = DmTomcat.read(HA_INFO);
        assertTrue(haInfo.contains("ha_mode=double\n"), haInfo);
        assertTrue(haInfo.contains("primary_ip=127.0.0.2\nstandby_ip=127.0.0.3\n"), haInfo);
        assertTrue(DmTomcat.read(ACCOUNTS).startsWith("[dm_cli]\nadmin=sha256."));
    }

    @Test
    void accountSettingsWrittenAgainAsRefreshProgressDoes() throws Exception {
        addServers("127.0.0.2");
        assertEquals(0, code(configure("generic", "127.0.0.2")));
        // Keeps only the captured pk_b value. Because the pattern needs a newline after the value,
        // a pk_b line without one would leave the text unchanged.
        String pkb = DmTomcat.read(HA_INFO).replaceAll("(?s).*\npk_b=(\\S+)\n.*", "$1");
        Host host = new Host();
        host.setNodeMgrIp("127.0.0.2");
        host.setLoginUsername("dmnode");
        host.setLoginPassword("dmnode-pw");
        host.setRootPassword("dmroot-pw");
        HaInfo haInfo = new HaInfo();
        haInfo.setHostPrimary(host);
        AccountSetting account = new AccountSetting();
        account.setType("fsm");
        account.setName("cmdadmin");
        account.setPassword("Other#Pass456");
        try {
            // Runs in-process with a Host built from the test node's login and root credentials
            // and with the key read back. Afterwards the file holds only the fsm section, so the
            // earlier dm_cli content is replaced rather than added to.
            new DeploymentServerService().reGeneralAccountSetting(haInfo, new RequestInfo(),
                Collections.singletonList(account), pkb);
        } finally {
            // In finally, so the SSH connections opened through the host are closed even when the
            // call throws.
            host.disconnectAllSocket();
        }
        String accounts = DmTomcat.read(ACCOUNTS);
        assertTrue(Pattern.compile("\\A\\[fsm]\ncmdadmin=sha256\\.\\d{4}\\.\\S+\n\\z").matcher(accounts).find(),
            accounts);
    }

    @Test
    void nodeFailingACheck() throws Exception {
        addServers("127.0.0.8", "127.0.0.9");
        JSONObject memory = result(configure("video_scenes", "127.0.0.8"));
        assertEquals(1356944904L, memory.getLongValue("code"));
        assertEquals("Node 127.0.0.8 does not have enough memory for the selected scenario: 64GB is needed.",
            memory.getString("description"));

        JSONObject language = result(configure("generic", "127.0.0.8", "127.0.0.9"));
        assertEquals(48322163L, language.getLongValue("code"));
        assertEquals("The language of node 127.0.0.9 differs from the language of the management node.",
            language.getString("description"));
        assertFalse(Files.exists(HA_INFO));
        assertFalse(Files.exists(ACCOUNTS));
    }

    @Test
    void managementUser() throws Exception {
        // A strong password is accepted. A dictionary password, an empty password and a body
        // without user_name are each rejected with their own code.
        assertEquals(0, code(request("PUT", "initialization/management_user",
            "{\"user_name\":\"admin\",\"password\":\"Good#Pass123\"}")));
        JSONObject weak = result(request("PUT", "initialization/management_user",
            "{\"user_name\":\"admin\",\"password\":\"Admin@123\"}"));
        assertEquals(33606145L, weak.getLongValue("code"));
        assertEquals("The password is in the weak password dictionary.", weak.getString("description"));
        assertEquals(48322206L, code(request("PUT", "initialization/management_user",
            "{\"user_name\":\"admin\",\"password\":\"\"}")));
        assertEquals(100006L, code(request("PUT", "initialization/management_user",
            "{\"password\":\"Good#Pass123\"}")));
    }

    private void addServers(String... ips) throws Exception {
        // A non-zero code fails the test at once, so configure never runs on a partly added server
        // list.
        assertEquals(0, code(dm.addManagementServers(ips)));
    }

    private Object[] configure(String scenario, String... ips) throws Exception {
        return dm.configureManagementServers(scenario, false, DmTomcat.DM_CLI_ADMIN, ips);
    }

    private Object[] request(String method, String uri, String body) throws Exception {
        // Every request asks for English, which the assertions on description texts depend on.
        return dm.request(method, uri, body, "Accept-Language", "en");
    }

    private static JSONObject result(Object[] response) {
        return JSON.parseObject((String) response[1]).getJSONObject("result");
    }

    private static long code(Object[] response) {
        return result(response).getLongValue("code");
    }
}
