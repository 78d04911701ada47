package com.huawei.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.rest.util.net.HttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in of stubs/ (storage, platform) run as "java -D... stubs/x/X.java" from the module
 * folder; ready once it prints its "listening" line. Its output lines are kept for the tests.
 */
final class StandInProcess implements AutoCloseable {
    private static final HttpClient HTTP = new HttpClient();

    /**
     * Appended to by the reader thread while tests read it, hence a copy-on-write list.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    private final Process process;

    StandInProcess(String file, String... properties) throws Exception {
        List<String> command = new ArrayList<>();
        // The same JDK that runs the tests launches the stub as a single source file.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // The -D properties must come before the source file; arguments after it would go to the
        // stub's main.
        Collections.addAll(command, properties);
        // Relative to the working directory: stubs/ sits beside the module folder.
        command.add(Paths.get("..", "stubs", file).toString());
        // stderr is merged into stdout, so the one reader drains both and a full pipe cannot block
        // the stub.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        // Keeps reading after the ready line, so all output stays in lines and the pipe keeps
        // draining.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                    if (line.contains("listening on")) {
                        ready.countDown();
                    }
                }
            } catch (Exception e) {
                lines.add(e.toString());
            }
        });
        // Daemon, so a stub that never ends its output does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // A stub not listening within 60 s is killed, and its output so far goes into the error.
        if (!ready.await(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException(file + " did not start: " + lines);
        }
    }

    /** Lines from index from on that start with the given text. */
    List<String> linesFrom(int from, String start) {
        List<String> found = new ArrayList<>();
        // from must not exceed the number of lines read so far.
        for (String line : lines.subList(from, lines.size())) {
            if (line.startsWith(start)) {
                found.add(line);
            }
        }
        return found;
    }

    @Override
    public void close() throws InterruptedException {
        // Asks the stub to stop and waits at most 10 s for it.
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    /**
     * A storage seed: user ges_user / Storage@123; in the cluster node 1 (ip .11: pooled disks in
     * slots 0 and 14 of 2 GB and 4 GB, 0.5 GB and 1 GB used, an unpooled 4 GB disk in slot 3) and
     * node 2 (ip .12: a pooled 4 GB disk in slot 1), both of the given model; the given number of
     * namespaces ns-1.. (quota i GB, 0.5 GB used).
     */
    static String storageSeed(String ipPrefix, String model, int namespaces) throws Exception {
        // fastjson accepts the single quotes. Only the uppercase IP placeholder is replaced, so
        // keys such as management_ip are left alone.
        JSONObject seed = JSON.parseObject(("{'system': {'esn': 'STANDIN-TEST', 'name': 'test-cluster'},"
            + "'users': [{'user_name': 'ges_user', 'password': 'Storage@123', 'user_id': '2', 'role_id': '2'}],"
            + "'servers': [{'id': 1, 'name': 'node-1', 'management_ip': 'IP.11', 'management_internal_ip': 'IP.11',"
            + " 'role': ['management', 'storage'], 'status': '0', 'in_cluster': true, 'added': true,"
            + " 'service_date': 1700000000, 'disks': ["
            + "  {'slot': 0, 'type': 'SSD', 'capacity_mb': 2048, 'used_mb': 512, 'status': '0', 'pool_id': 1},"
            + "  {'slot': 14, 'type': 'HDD', 'capacity_mb': 4096, 'used_mb': 1024, 'status': '0', 'pool_id': 1},"
            + "  {'slot': 3, 'type': 'HDD', 'capacity_mb': 4096, 'status': '0', 'pool_id': null}]},"
            + " {'id': 2, 'name': 'node-2', 'management_ip': 'IP.12', 'management_internal_ip': 'IP.12',"
            + " 'role': ['storage'], 'status': '0', 'in_cluster': true, 'added': true, 'service_date': 1700000000,"
            + " 'disks': [{'slot': 1, 'type': 'HDD', 'capacity_mb': 4096, 'status': '0', 'pool_id': 1}]}],"
            + "'pools': [{'id': 1, 'name': 'pool-1'}]}").replace("IP", ipPrefix));
        for (Object server : seed.getJSONArray("servers")) {
            ((JSONObject) server).put("model", model);
        }
        List<Object> list = new ArrayList<>();
        for (int i = 1; i <= namespaces; i++) {
            JSONObject ns = new JSONObject(true);
            ns.put("id", i);
            ns.put("name", "ns-" + i);
            // Sizes are in KB: 1048576 KB is 1 GB, so ns-2 has a 2 GB quota, and 524288 KB is 0.5
            // GB.
            ns.put("space_hard_quota", i * 1048576L);
            ns.put("space_used", 524288L);
            list.add(ns);
        }
        seed.put("namespaces", list);
        File file = File.createTempFile("storage-seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toJSONString().getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /** A JSON request with the given headers (name, value pairs). */
    static JSONObject call(String method, String url, String body, String... headers) throws Exception {
        Map<String, String> head = new HashMap<>();
        // Every request is sent as JSON; a Content-Type passed in headers replaces this one.
        head.put("Content-Type", "application/json");
        // Pairs only; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            head.put(headers[i], headers[i + 1]);
        }
        return JSON.parseObject(new String(HTTP.execute(method, url, head, body), StandardCharsets.UTF_8));
    }
}
