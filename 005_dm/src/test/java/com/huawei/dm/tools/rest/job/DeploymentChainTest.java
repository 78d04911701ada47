package com.huawei.dm.tools.rest.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.dm.tools.DmTomcat;
import com.huawei.dm.tools.LldWorkbook;
import com.huawei.dm.tools.StorageStandInProcess;
import com.huawei.dm.tools.cms.SignedPackageMaker;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The deployment chain of POST /deployment/deploy (InstallFsOperator, LLDTemplateDeployThread) in
 * a copy of the built Tomcat, against the storage stand-in on the template's float IP (port 8088).
 * The whole chain: the management node is 127.0.0.3 of the local sshd (stubs/node/setup.sh; the
 * test runs as root), which is also the float IP, so the stand-in listens there. The other two
 * paths start where the first two steps leave a deployment (dm/status/) and go on from the
 * storage node step with POST /deployment/deploy and its "step".
 */
class DeploymentChainTest {
    /**
     * Part of the status file name (floatIp_c1_deploy_status.json) and of every request body.
     */
    private static final String CLUSTER = "c1";

    private static final String ADMIN_PASSWORD = "Admin@Storage1";

    /**
     * The six steps of the deployment phase, in order. Index 2 is add_storage_node, 3
     * config_storage_network, 4 deploy_storage_software and 5 create_control_cluster; the tests
     * read the details by these indexes.
     */
    private static final String[] STEPS = {"deploy_precheck", "deploy_manager_node", "add_storage_node",
        "config_storage_network", "deploy_storage_software", "create_control_cluster"};

    @TempDir
    Path tmp;

    private StorageStandInProcess storage;

    private DmTomcat dm;

    private String floatIp;

    /**
     * Either field is null when a test fails before starting it.
     */
    @AfterEach
    void stop() throws Exception {
        if (dm != null) {
            dm.stop();
        }
        if (storage != null) {
            storage.close();
        }
    }

    @Test
    void everyStepEndsInSuccess() throws Exception {
        floatIp = "127.0.0.3";
        // the management node is a server of the cluster too; its admin password is still the initial one
        storage = new StorageStandInProcess(tmp, floatIp, "", seed -> {
            JSONObject node = new JSONObject();
            node.put("id", 10);
            node.put("name", "node-m");
            node.put("management_ip", floatIp);
            node.put("management_internal_ip", floatIp);
            node.put("model", "standin-2u12");
            node.put("serial_number", "SI2U12A0010");
            node.put("role", new JSONArray());
            node.put("action_phase", 0);
            node.put("status", "0");
            node.put("in_cluster", false);
            node.put("added", false);
            node.put("disks", new JSONArray());
            seed.getJSONArray("servers").add(node);
        });
        dm = new DmTomcat(tmp);
        SignedPackageMaker maker = new SignedPackageMaker("dm-chain-ca");
        maker.writeTrustAnchor(dm.base.resolve("dm/webapp/WEB-INF/classes"));
        workbook(dm.base.resolve("dm/sheet/en_sheet.json"), floatIp, floatIp, "127.0.0.11", "127.0.0.12")
            .write(dm.base.resolve("dm/template/lld.xlsx"));
        dm.start();
        uploadPackage(maker);

        JSONObject body = new JSONObject();
        body.put("float_ip", floatIp);
        body.put("cluster_name", CLUSTER);
        body.put("deploy_mode", "lld");
        // Code 0 only means the deployment was accepted; the chain runs on its own, so the task is
        // polled.
        assertEquals(0, code(dm.request("POST", "deployment/deploy", body.toJSONString(), "Accept-Language", "en")));

        List<String> seen = new ArrayList<>();
        List<Integer> percents = new ArrayList<>();
        // Polls are 200 ms apart, so a short step can start and end unseen. Only the four steps
        // listed below must be caught running.
        JSONObject task = waitForTask(t -> {
            // each step is seen running with its progress, the ones before it done
            JSONObject running = step(t, "running");
            if (running != null && !seen.contains(running.getString("step"))) {
                seen.add(running.getString("step"));
            }
            if (running != null) {
                percents.add(running.getIntValue("step_percent"));
            }
            return !"running".equals(t.getString("total_status"));
        });
        assertEquals("success", task.getString("total_status"), task.toJSONString());
        assertEquals(100, task.getIntValue("total_percent"));
        for (Object d : task.getJSONArray("details")) {
            assertEquals("success", ((JSONObject) d).getString("status"), task.toJSONString());
            assertEquals(100, ((JSONObject) d).getIntValue("step_percent"));
            assertFalse(((JSONObject) d).getString("end_time").isEmpty());
        }
        assertTrue(seen.containsAll(List.of("deploy_precheck", "deploy_manager_node", "add_storage_node",
            "deploy_storage_software")), seen.toString());
        // At least one poll must catch a step part way, so progress is reported between 0 and 100.
        assertTrue(percents.stream().anyMatch(p -> p > 0 && p < 100), percents.toString());

        JSONObject cluster = phases().getJSONArray("cluster").getJSONObject(0);
        assertEquals("success", cluster.getJSONArray("details").getJSONObject(0).getString("status"));
        assertEquals("lld", cluster.getString("deploy_mode"));
        // the step file under status/ holds the same
        assertEquals("success", JSON.parseObject(DmTomcat.read(statusFile())).getString("total_status"));

        // on the cluster: the three nodes held with every service, in the cluster
        JSONArray servers = answer("GET", "deploy_manager/servers").getJSONArray("data");
        assertEquals(3, servers.size());
        for (Object s : servers) {
            assertEquals(4, ((JSONObject) s).getIntValue("action_phase"));
        }
        for (Object s : answer("GET", "cluster/servers").getJSONArray("data")) {
            assertTrue(((JSONObject) s).getBooleanValue("in_cluster"));
        }
    }

    @Test
    void aRefusedNodeStopsTheChainAndIgnoringTheStepGoesOn() throws Exception {
        // a fourth node that is not in the cluster's network
        start("127.0.11.2", 4);
        assertEquals(0, code(dm.request("POST", "deployment/deploy", deployBody(), "Accept-Language", "en")));

        JSONObject task = waitForTask(t -> !"running".equals(t.getString("total_status")));
        assertEquals("failed", task.getString("total_status"), task.toJSONString());
        // add_storage_node, the step the request resumes from.
        JSONObject failed = task.getJSONArray("details").getJSONObject(2);
        assertEquals("failed", failed.getString("status"), task.toJSONString());
        assertEquals(-404, failed.getLongValue("error_code"));
        assertEquals("Failed to connect to node 127.0.0.14: no such server in the cluster's network.",
            failed.getString("failure_reason"));
        // A failed step stops the chain: config_storage_network is never started.
        assertEquals("waiting", task.getJSONArray("details").getJSONObject(3).getString("status"));

        // Marks add_storage_node as ignored and lets the chain go on from the next step.
        JSONObject ignore = new JSONObject();
        ignore.put("float_ip", floatIp);
        ignore.put("cluster_name", CLUSTER);
        ignore.put("phase", "deployment_phase");
        ignore.put("step", "add_storage_node");
        assertEquals(0, code(dm.request("POST", "deployment/deploy_ignore", ignore.toJSONString(),
            "Accept-Language", "en")));

        // the chain goes on with the storage network, which then finds no node added
        task = waitForTask(t -> !"running".equals(t.getString("total_status")));
        assertEquals("ignore", task.getJSONArray("details").getJSONObject(2).getString("status"), task.toJSONString());
        JSONObject network = task.getJSONArray("details").getJSONObject(3);
        assertEquals("failed", network.getString("status"), task.toJSONString());
        assertFalse(network.getString("start_time").isEmpty());
        // Any of the four node IPs may be the one named.
        assertTrue(network.getString("failure_reason")
            .matches("The deploy manager holds no server 127\\.0\\.0\\.1[1-4]\\."), network.toJSONString());
        assertEquals("waiting", task.getJSONArray("details").getJSONObject(4).getString("status"));
    }

    @Test
    void aRestartedTomcatResumesTheRunningChain() throws Exception {
        start("127.0.11.3", 3);
        assertEquals(0, code(dm.request("POST", "deployment/deploy", deployBody(), "Accept-Language", "en")));
        // Returns once deploy_storage_software is running, or once no step is running.
        JSONObject task = waitForTask(t -> step(t, "running") == null
            || "deploy_storage_software".equals(step(t, "running").getString("step")));
        assertEquals("running", step(task, "running").getString("status"), task.toJSONString());
        // Stops Tomcat while the step runs. The status file must still say running, which is what
        // the next start resumes from.
        dm.stop();
        JSONObject left = JSON.parseObject(DmTomcat.read(statusFile()));
        assertEquals("running", left.getString("total_status"));
        assertEquals("running", left.getJSONArray("details").getJSONObject(4).getString("status"));

        dm.start();
        task = waitForTask(t -> !"running".equals(t.getString("total_status")));
        assertEquals("success", task.getString("total_status"), task.toJSONString());
        // create_control_cluster, the last step.
        assertEquals("success", task.getJSONArray("details").getJSONObject(5).getString("status"));
    }

    /**
     * The stand-in on floatIp:8088 and a Tomcat copy holding the LLD template of cluster c1 with
     * that float IP and the given number of nodes (127.0.0.11 up; the stand-in has .11 to .13),
     * the deploy mode stored and the step file of a deployment whose pre-check and management node
     * steps are done and whose storage node step failed.
     */
    private void start(String floatIp, int count) throws Exception {
        this.floatIp = floatIp;
        storage = new StorageStandInProcess(tmp, floatIp, ADMIN_PASSWORD);
        dm = new DmTomcat(tmp);
        Path data = dm.base.resolve("dm");
        String[] nodes = new String[count];
        for (int i = 0; i < count; i++) {
            nodes[i] = "127.0.0.1" + (i + 1);
        }
        workbook(data.resolve("sheet/en_sheet.json"), floatIp, nodes).write(data.resolve("template/lld.xlsx"));
        // The prefix matches statusFile(). Steps 0 and 1 are marked done, step 2 failed, and the
        // total failed, so a deploy with step add_storage_node picks up from there.
        LldWorkbook.deployment(data, floatIp + "_" + CLUSTER + "_", status -> {
            JSONArray details = status.getJSONArray("details");
            for (int i = 0; i < 2; i++) {
                details.getJSONObject(i).put("status", "success");
                details.getJSONObject(i).put("step_percent", 100);
            }
            details.getJSONObject(2).put("status", "failed");
            status.put("total_status", "failed");
        }, true);
        dm.start();
    }

    private String deployBody() {
        JSONObject body = new JSONObject();
        body.put("float_ip", floatIp);
        body.put("cluster_name", CLUSTER);
        body.put("deploy_mode", "lld");
        body.put("step", "add_storage_node");
        return body.toJSONString();
    }

    private Path statusFile() {
        return dm.base.resolve("dm/status/" + floatIp + "_" + CLUSTER + "_deploy_status.json");
    }

    /** GET /deployment/task of the deployment phase until done says so (at most 3 minutes) */
    private JSONObject waitForTask(Predicate<JSONObject> done) throws Exception {
        JSONObject task = null;
        // 900 polls 200 ms apart, about 3 minutes plus request time. Every answer must hold all
        // six steps.
        for (int i = 0; i < 900; i++) {
            task = answer("GET", "deployment/task?float_ip=" + floatIp + "&cluster_name=" + CLUSTER
                + "&phase=deployment_phase").getJSONObject("data");
            assertEquals(STEPS.length, task.getJSONArray("details").size());
            if (done.test(task)) {
                return task;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("the chain did not get there: " + task);
    }

    /**
     * The first detail with that status, or null if none has it.
     */
    private static JSONObject step(JSONObject task, String status) {
        for (Object d : task.getJSONArray("details")) {
            if (status.equals(((JSONObject) d).getString("status"))) {
                return (JSONObject) d;
            }
        }
        return null;
    }

    private JSONObject phases() throws Exception {
        return answer("GET", "deployment/deploy_phase").getJSONObject("data");
    }

    /**
     * Requires HTTP 200 and result code 0.
     */
    private JSONObject answer(String method, String uri) throws Exception {
        Object[] answer = dm.request(method, uri, null, "Accept-Language", "en");
        assertEquals(200, answer[0], (String) answer[1]);
        JSONObject json = JSON.parseObject((String) answer[1]);
        assertEquals(0, json.getJSONObject("result").getIntValue("code"), json.toJSONString());
        return json;
    }

    /**
     * Reads only the result code; the HTTP status is not checked.
     */
    private static long code(Object[] answer) {
        return JSON.parseObject((String) answer[1]).getJSONObject("result").getLongValue("code");
    }

    private void uploadPackage(SignedPackageMaker maker) throws Exception {
        // The package carries the node stub's install.sh, read relative to the working directory.
        Path file = maker.makePackage(tmp.resolve("packages"), SignedPackageMaker.BASIC, SignedPackageMaker.Fault.NONE,
            Collections.singletonMap("install.sh", Files.readAllBytes(Paths.get("..", "stubs", "node", "package",
            "install.sh"))));
        assertEquals(0, code(dm.upload("deployment/packages", SignedPackageMaker.BASIC, "application/gzip",
            Files.readAllBytes(file), "Accept-Language", "en")));
    }

    /**
     * The LLD workbook of cluster c1: cluster, management node(s) (the first node, and the second
     * unless the float IP is the first node's), control cluster and NTP on one sheet; the nodes
     * (the sshd's 127.0.0.x log in as dmnode); IP segments, network plan, pools. The management
     * node's external network is this machine's default-route interface, as its pre-check reads it.
     */
    private static LldWorkbook workbook(Path sheetFile, String floatIp, String... nodeIps) throws IOException {
        String[] external = externalNetwork();
        // At most three control cluster rows; only the first gets the name ctrl1. With four node
        // IPs there are still three rows.
        String[][] control = new String[Math.min(3, nodeIps.length)][];
        for (int i = 0; i < control.length; i++) {
            control[i] = new String[] {i == 0 ? "ctrl1" : "", "node" + (i + 1), nodeIps[i], "System disk partition",
                ""};
        }
        LldWorkbook lld = new LldWorkbook(sheetFile, 8).cluster(CLUSTER, floatIp, ADMIN_PASSWORD)
            .managementNodes(external[0], "", "", external[1], external[2], external[3]).controlCluster(control).ntp()
            .nodes(nodeIps);
        lld.table("NETWORK_PLAN", new String[][] {{"Front-end and back-end isolated", "N"},
            {"Front-end protocol", "TCP"}, {"Front-end MTU", ""}, {"Front-end traffic classification", ""},
            {"Front-end VLAN", ""}, {"Front-end multiple IP addresses", "N"}, {"Back-end protocol", "TCP"},
            {"Back-end MTU", ""}, {"Back-end traffic classification", ""}, {"Back-end VLAN", ""},
            {"Back-end multiple IP addresses", "N"}});
        lld.ipSegments(new String[] {"Storage front-end plane", "127.0.2.1", "127.0.2.50", "24"}).iscsi()
            .pool("EC", "", "4", "2:1");
        lld.table("DISK_POOL_CONFIG_INFO", new String[][] {
            {"Disk pool", "Storage pool", "Main storage", "Start slot", "End slot", "Disks"},
            {"dp1", "pool1", "SSD", "0", "11", "2"}});
        return lld;
    }

    /** port, IPv4 address, mask and gateway of this machine's default route (/proc/net/route) */
    private static String[] externalNetwork() throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
            String[] f = line.trim().split("\\s+");
            // The destination 00000000 marks the default route. The header line and short lines
            // never match.
            if (f.length > 2 && "00000000".equals(f[1])) {
                // The gateway is hex with its lowest byte as the first octet: "0102A8C0" gives
                // 192.168.2.1.
                long gw = Long.parseLong(f[2], 16);
                String gateway = (gw & 255) + "." + (gw >> 8 & 255) + "." + (gw >> 16 & 255) + "." + (gw >> 24 & 255);
                // The first IPv4 address of the route's interface. An interface with none falls
                // through to the next route line, and in the end to the AssertionError.
                for (InterfaceAddress a : NetworkInterface.getByName(f[0]).getInterfaceAddresses()) {
                    if (a.getAddress() instanceof Inet4Address) {
                        long mask = 0xffffffffL << (32 - a.getNetworkPrefixLength()) & 0xffffffffL;
                        return new String[] {f[0], a.getAddress().getHostAddress(),
                            (mask >> 24) + "." + (mask >> 16 & 255) + "." + (mask >> 8 & 255) + "." + (mask & 255),
                            gateway};
                    }
                }
            }
        }
        throw new AssertionError("the pre-check needs an IPv4 default route on this machine");
    }
}
