/*
 * Writes a RunManager workbook into a temporary directory, runs RunManager in its own JVM with the
 * TestNG suite file, the service's UI address and headless Chromium switches, and reads the
 * results XML that TestNG leaves in test-output there. The monitoring service is started once for
 * the class, and its seed's account decides whether the login succeeds.
 */
package com.huawei.dm.automation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.dm.Programs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RunManager, as a user starts it, drives the TestNG suite in headless Chromium against the
 * monitoring stand-in.
 */
class RunManagerTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void monitor() throws Exception {
		Programs.startMonitor();
	}

	@Test
	void runsTheMarkedCasesInTheBrowser() throws Exception {
		String out = runSuite("PASSWORD_PLACEHOLDER");
		String results = results();
		// Case 100 is marked Yes and passes: login, the links and "(Normal)"; case 101 is marked
		// No, so its body never runs.
		assertTrue(results.contains("name=\"navigateAllLinks\"") && !results.contains("status=\"FAIL\""), results);
		assertTrue(out.contains("Executing : 100") && out.contains("Here"), out);
		assertFalse(out.contains("\ndiskSpace"), out);
	}

	@Test
	void wrongPasswordFailsTheTest() throws Exception {
		runSuite("wrong-password");
		String results = results();
		// A wrong password must fail exactly one test, and the pattern below requires that test to
		// be navigateAllLinks.
		assertTrue(results.contains("failed=\"1\""), results);
		assertTrue(results.matches("(?s).*name=\"navigateAllLinks\"[^>]*status=\"FAIL\".*"), results);
	}

	private String runSuite(String password) throws Exception {
		File book = dir.resolve("RunManager.xls").toFile();
		try (Workbook wb = new HSSFWorkbook()) {
			// Only the WebUI component is marked Required Yes.
			sheet(wb, "ComponentSelection", new String[][] {
					{ "Component", "Required" },
					{ "Installer", "No" },
					{ "WebUI", "Yes" } });
			// Row 0 holds the headers that Excel.getValue finds columns by; the Execute column
			// chooses the cases to run, and UserName and Password feed the login.
			sheet(wb, "WebUI", new String[][] {
					{ "Feature", "TC_ID", "Test_Case", "TC_Description", "Execute", "UserName", "Password" },
					{ "Navigation", "100", "navigateAllLinks", "Links and cluster status", "Yes", "sampleuser", password },
					{ "Disk", "101", "diskSpace", "Disk space", "No", "", "" },
					{ "Disk", "102", "diskReport", "Disk report", "no", "", "" } });
			try (FileOutputStream out = new FileOutputStream(book)) {
				wb.write(out);
			}
		}
		// Headless switches let Chromium run without a display, with its profile inside the
		// temporary directory.
		String chromeArgs = "--headless --no-sandbox --disable-gpu --disable-dev-shm-usage --disable-background-networking"
				+ " --disable-component-update --disable-sync --no-first-run --user-data-dir=" + dir.resolve("profile");
		// The run gets 180 seconds, after which Programs.run ends the JVM and each process it
		// started.
		return Programs.run(dir.toFile(), RunManager.class.getName(), 180,
				"-Ddm.runmanager=" + book,
				"-Ddm.testng.xml=" + new File("src/main/resources/testng.xml").getAbsolutePath(),
				"-Ddm.ui.url=https://127.0.0.1:" + Programs.HTTPS_PORT + "/GMS/",
				"-Ddm.chrome.args=" + chromeArgs);
	}

	private String results() throws Exception {
		return new String(Files.readAllBytes(dir.resolve("test-output/testng-results.xml")), StandardCharsets.UTF_8);
	}

	/**
	 * Writes a grid of strings into a new sheet, one row per inner array from row 0, every cell as
	 * text.
	 */
	private static void sheet(Workbook wb, String name, String[][] cells) {
		Sheet sheet = wb.createSheet(name);
		for (int r = 0; r < cells.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < cells[r].length; c++) {
				row.createCell(c).setCellValue(cells[r][c]);
			}
		}
	}
}
