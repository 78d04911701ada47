/*
 * Runs DMServices, Check and Demo in their own JVMs through Programs against the monitoring
 * service started from a seed file, and checks what they leave behind: the result file for
 * DMServices, the console output for Check and Demo. The seed decides which logins the service
 * accepts, so a changed seed changes which cases pass.
 */
package com.huawei.dm.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.dm.Programs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DMServices, Check and Demo as a user runs them, against the monitoring stand-in's REST API.
 */
class DMServicesTest {

	@TempDir
	Path dir;

	@Test
	void smokeSuitePassesAndRecordsEachCase() throws Exception {
		Programs.startMonitor();
		// The result file gets one line per case run, in run order; create_Database_to_monitor_3
		// is recorded twice.
		assertEquals(Arrays.asList(
				"SDV_WS_GMC_get_cluster_details_1 Passed ",
				"SDV_WS_GMC_create_Database_to_monitor_3 Passed ",
				"SDV_WS_GMC_cluster_get_DB_details_2 Passed ",
				"SDV_WS_GMC_create_Database_to_monitor_3 Passed ",
				"SDV_WS_GMC_unused_idx_count_5 Passed ",
				"SDV_WS_GMC_unused_idx_details_6 Passed ",
				"SDV_WS_GMC_stop_database_monitor_4 Passed ",
				"SDV_WS_GMC_vcuum_tbl_details_7 Passed "), runDMServices());
	}

	@Test
	void refusedLoginFailsTheCases() throws Exception {
		Path seed = dir.resolve("seed.properties");
		List<String> lines = Files.readAllLines(Path.of(Programs.SEED));
		// Gives sampleuser another password in a copy of the seed; startMonitor restarts the
		// service because the seed path differs from the running one.
		lines.replaceAll(l -> l.startsWith("user.sampleuser=") ? "user.sampleuser=another-password,Administrator,90" : l);
		Files.write(seed, lines);
		Programs.startMonitor(seed.toString());
		// With the login refused, only these two lines are recorded, both Failed.
		assertEquals(Arrays.asList(
				"SDV_WS_GMC_create_Database_to_monitor_3 Failed ",
				"SDV_WS_GMC_stop_database_monitor_4 Failed "), runDMServices());
	}

	@Test
	void checkCallsAnswerFromTheService() throws Exception {
		Programs.startMonitor();
		String out = Programs.run(dir.toFile(), Check.class.getName(), 60,
				"-Ddm.check.baseurl=https://127.0.0.1:" + Programs.HTTPS_PORT);
		assertEquals(true, out.contains("Password Expired         : false"), out);
		assertEquals(true, out.contains("Response Content         : {\"TOTAL_CLUSTERS\":1,\"NORMAL\":1}"), out);
		assertEquals(true, out.contains("Response Content         : {\"cpuUsage\":"), out);
	}

	@Test
	void demoParsesItsSample() throws Exception {
		String out = Programs.run(dir.toFile(), Demo.class.getName(), 60);
		assertEquals(true, out.replace("\r", "").contains("postgres\nauto\n13764\n17243\n"), out);
	}

	/**
	 * DMServices is pointed at the service's HTTPS port and told where to write its results, which
	 * are then read back line by line.
	 */
	private List<String> runDMServices() throws Exception {
		Path result = dir.resolve("GMC_Smoke_Test_Result.txt");
		Programs.run(dir.toFile(), DMServices.class.getName(), 60,
				"-Ddm.api.baseurl=https://127.0.0.1:" + Programs.HTTPS_PORT, "-Ddm.api.resultfile=" + result);
		return Files.readAllLines(result, StandardCharsets.UTF_8);
	}
}
