package com.huawei.dm;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the monitoring stand-in and runs the module's mains in their own JVM, as a user would.
 */
public final class Programs {

	public static final int HTTPS_PORT = 17443;
	public static final int HTTP_PORT = 17080;
	/**
	 * Relative to the module directory the tests run from.
	 */
	public static final String SEED = "../stubs/monitor/seed.properties";
	private static Process monitor;
	private static String monitorSeed;

	private Programs() {
	}

	/** Starts stubs/monitor with its own seed; later calls reuse it. */
	public static void startMonitor() throws Exception {
		startMonitor(SEED);
	}

	/** Starts stubs/monitor on the given seed file, restarting it when it runs on another seed. */
	public static synchronized void startMonitor(String seed) throws Exception {
		if (monitor != null && seed.equals(monitorSeed)) {
			return;
		}
		if (monitor != null) {
			monitor.destroy();
			monitor.waitFor();
		} else {
			Runtime.getRuntime().addShutdownHook(new Thread(() -> monitor.destroy()));
		}
		String java = System.getProperty("java.home") + "/bin/java";
		// Launches the single source file directly. Its arguments are seed file, HTTPS port and
		// HTTP port.
		monitor = new ProcessBuilder(java, "../stubs/monitor/Monitor.java", seed,
				String.valueOf(HTTPS_PORT), String.valueOf(HTTP_PORT)).redirectErrorStream(true).start();
		monitorSeed = seed;
		BufferedReader out = new BufferedReader(new InputStreamReader(monitor.getInputStream(), StandardCharsets.UTF_8));
		String line;
		// Blocks until the ready line and echoes the lines before it. End of stream first means
		// the process exited.
		while ((line = out.readLine()) != null && !line.startsWith("Monitor stand-in listening")) {
			System.out.println(line);
		}
		if (line == null) {
			throw new IllegalStateException("monitor stand-in did not start");
		}
	}

	/**
	 * Runs a main class with the given -D settings in dir and returns what it printed; the run and
	 * anything it started (chromedriver, chromium) are ended after the timeout.
	 */
	public static String run(File dir, String mainClass, long timeoutSeconds, String... settings) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(Arrays.asList(settings));
		cmd.add(mainClass);
		// Named after the main class, so a second run of the same class in dir overwrites the log.
		Path log = dir.toPath().resolve(mainClass + ".log");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		boolean ended = p.waitFor(timeoutSeconds, TimeUnit.SECONDS);
		// Descendants go first; once the parent is dead they can no longer be found through it.
		p.descendants().forEach(ProcessHandle::destroyForcibly);
		p.destroyForcibly();
		// Read even after a timeout, so the error shows how far the run got.
		String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		if (!ended) {
			throw new IllegalStateException(mainClass + " did not end in " + timeoutSeconds + "s:\n" + output);
		}
		return output;
	}
}
