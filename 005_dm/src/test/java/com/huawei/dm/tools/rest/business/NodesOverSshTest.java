/*
 * Tests the manager's SSH-backed node endpoints under deployment/ against 127.0.0.x nodes that are
 * all this machine: the login check of a node, adding, listing and deleting management servers,
 * and reading a node's facts. node and list build the request bodies as text, and the tests make
 * bad inputs by replacing parts of node's output. request checks for HTTP 200 and returns the
 * body; result, code and data then pick the result object, its code or the data array. Before each
 * test the three addresses are deleted, so the shared Tomcat starts without management servers.
 */
package com.huawei.dm.tools.rest.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.WithDmTomcat;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs on nodes over SSH, asked of the deployment manager in a copy of the built Tomcat; the
 * nodes are 127.0.0.x addresses of the local sshd set up by stubs/node/setup.sh.
 */
class NodesOverSshTest extends WithDmTomcat {
    /**
     * Each delete only has to answer HTTP 200 through request; its result code is ignored, so an
     * address that was never added does not stop the setup.
     */
    @BeforeEach
    void noManagementServers() throws Exception {
        for (String ip : new String[] {"127.0.0.2", "127.0.0.3", "127.0.0.4"}) {
            request("DELETE", "management_servers", "{\"server_list\":[{\"management_ip\":\"" + ip + "\"}]}");
        }
    }

    @Test
    void serverConnection() throws Exception {
        assertEquals(0, code(request("POST", "server_connection", node("127.0.0.2", "SN2"))));

        // The replace works only because node writes the password exactly as "dmnode-pw"; the
        // later replaces depend on node's exact text in the same way.
        JSONObject wrongPassword = result(request("POST", "server_connection",
            node("127.0.0.2", "SN2").replace("\"dmnode-pw\"", "\"wrong-pw\"")));
        assertEquals(1000059L, wrongPassword.getLongValue("code"));
        assertEquals("Failed to log in to node 127.0.0.2: the user name or password is incorrect, "
            + "or the node cannot be reached.", wrongPassword.getString("description"));
        // Renaming the key leaves the body without a management_ip field at all.
        assertEquals(48322143L, code(request("POST", "server_connection",
            node("127.0.0.2", "SN2").replace("\"management_ip\"", "\"ip\""))));
        // The replaced text includes the following "user_name" key, so only the
        // authentication_mode value changes and the password key stays as it was.
        JSONObject unknownMode = result(request("POST", "server_connection",
            node("127.0.0.2", "SN2").replace("\"password\",\"user_name\"", "\"kerberos\",\"user_name\"")));
        assertEquals(48322144L, unknownMode.getLongValue("code"));
        assertEquals("The authentication mode is invalid.", unknownMode.getString("description"));
    }

    @Test
    void managementServers() throws Exception {
        assertEquals(0, code(request("POST", "management_servers", list(node("127.0.0.2", "SN2")))));
        JSONArray listed = data(request("GET", "management_servers", null));
        assertEquals("127.0.0.2", listed.getJSONObject(0).getString("management_ip"));
        assertEquals(1, listed.size());

        // a duplicate is checked and left out; a third node is refused
        assertEquals(0, code(request("POST", "management_servers", list(node("127.0.0.2", "SN2")))));
        JSONObject third = result(request("POST", "management_servers",
            list(node("127.0.0.3", "SN3") + "," + node("127.0.0.4", "SN4"))));
        assertEquals(48322153L, third.getLongValue("code"));
        assertEquals("At most two management nodes can be added.", third.getString("description"));
        // Adding one node on its own then gives two, which is accepted.
        assertEquals(0, code(request("POST", "management_servers", list(node("127.0.0.3", "SN3")))));
        assertEquals(2, data(request("GET", "add_management_servers", null)).size());

        assertEquals(0, code(request("DELETE", "management_servers",
            "{\"server_list\":[{\"management_ip\":\"127.0.0.2\"}]}")));
        JSONArray pool = data(request("GET", "add_management_servers", null));
        assertEquals(1, pool.size());
        assertEquals("127.0.0.3", pool.getJSONObject(0).getString("management_ip"));
    }

    @Test
    void serversAreTheFactsReadFromTheNodes() throws Exception {
        assertEquals(0, code(request("POST", "management_servers", list(node("127.0.0.3", "SN3")))));
        // The servers query parameter is a JSON array of the nodes to read, URL-encoded so it can
        // go into the query string.
        JSONArray servers = data(request("GET", "servers?servers=" + URLEncoder.encode(
            "[{\"management_ip\":\"127.0.0.3\"}]", "UTF-8"), null));
        assertEquals(1, servers.size());
        JSONObject server = servers.getJSONObject(0);
        assertEquals("SN3", server.getString("serial_number"));
        // The name is compared with this machine's hostname read from /proc, because the node is
        // this machine.
        assertEquals(new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname")), StandardCharsets.UTF_8).trim(),
            server.getString("name"));
        // each interface of this machine with an IPv4 address, as the node reports it
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                // Skips loopback interfaces and any address whose raw form is not 4 bytes, which
                // leaves only IPv4.
                if (nic.isLoopback() || address.getAddress().getAddress().length != 4) {
                    continue;
                }
                JSONObject port = port(server, nic.getName());
                assertEquals(address.getAddress().getHostAddress(), port.getString("ip_address"), port.toString());
                int mask = (int) (0xffffffffL << (32 - address.getNetworkPrefixLength()));
                assertEquals((mask >>> 24) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255),
                    port.getString("subnet_prefix"));
            }
        }
    }

    /**
     * Returns the ip_address_list entry with the given port_name. If none matches, it fails the
     * test and shows the whole server.
     */
    private static JSONObject port(JSONObject server, String name) {
        JSONArray ports = server.getJSONArray("ip_address_list");
        for (int i = 0; i < ports.size(); i++) {
            if (name.equals(ports.getJSONObject(i).getString("port_name"))) {
                return ports.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not in " + server);
    }

    private static String node(String ip, String sn) {
        return "{\"management_ip\":\"" + ip + "\",\"serial_number\":\"" + sn + "\",\"authentication_mode\":\"password\","
            + "\"user_name\":\"dmnode\",\"password\":\"dmnode-pw\",\"root_password\":\"dmroot-pw\"}";
    }

    private static String list(String nodes) {
        return "{\"server_list\":[" + nodes + "]}";
    }

    private static JSONObject result(String answer) {
        return JSON.parseObject(answer).getJSONObject("result");
    }

    private static long code(String answer) {
        return result(answer).getLongValue("code");
    }

    /**
     * Asserts code 0 before returning data, so a failure shows the whole answer.
     */
    private static JSONArray data(String answer) {
        assertEquals(0, code(answer), answer);
        return JSON.parseObject(answer).getJSONArray("data");
    }

    /**
     * Every uri is prefixed with deployment/ and asks for English, so the description strings
     * compare in English.
     */
    private String request(String method, String uri, String body) throws Exception {
        Object[] answer = dm.request(method, "deployment/" + uri, body, "Accept-Language", "en");
        assertEquals(200, answer[0], (String) answer[1]);
        return (String) answer[1];
    }
}
