package com.huawei.dm.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The storage cluster stand-in (stubs/storage/StorageStandIn.java) run as its notes say, on the
 * port the deployment manager calls (8088) of a loopback address of the test's own, with the
 * repository's seed in which the admin's password is the one given.
 */
public final class StorageStandInProcess implements AutoCloseable {
    private final Process process;

    public StorageStandInProcess(Path dir, String host, String adminPassword) throws Exception {
        this(dir, host, adminPassword, seed -> { });
    }

    /** with the seed changed by seedChange before the start */
    public StorageStandInProcess(Path dir, String host, String adminPassword, Consumer<JSONObject> seedChange)
        throws Exception {
        // Resolved against the working directory, so tests must run from a folder with a sibling
        // stubs/storage.
        Path stubs = Paths.get("..", "stubs", "storage").toAbsolutePath().normalize();
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(stubs.resolve("seed.json")),
            StandardCharsets.UTF_8));
        for (Object user : seed.getJSONArray("users")) {
            if ("admin".equals(((JSONObject) user).getString("user_name"))) {
                ((JSONObject) user).put("password", adminPassword);
            }
        }
        // Runs after the password is set, so seedChange can still override it.
        seedChange.accept(seed);
        Path seedFile = dir.resolve("seed-" + host + ".json");
        Files.write(seedFile, seed.toJSONString().getBytes(StandardCharsets.UTF_8));
        Path out = dir.resolve("storage-" + host + ".out");
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstorage.host=" + host,
            "-Dstorage.port=8088", "-Dstorage.seed=" + seedFile, "-Dstorage.task.millis=200",
            stubs.resolve("StorageStandIn.java").toString()).redirectErrorStream(true)
            .redirectOutput(out.toFile()).start();
        // At most 300 polls of 100 ms, about 30 seconds, ending early if the process exits.
        for (int i = 0; i < 300 && process.isAlive(); i++) {
            if (new String(Files.readAllBytes(out), StandardCharsets.UTF_8).contains("listening on")) {
                return;
            }
            Thread.sleep(100);
        }
        close();
        throw new IllegalStateException("storage stand-in did not start: "
            + new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Returns without an exception if the process is still alive after ten seconds.
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
