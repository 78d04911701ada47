/*
 * Checks end to end that Demo2, started in a separate JVM, fills the ${...} placeholders of a
 * shell script from the Variables sheet of a workbook, copies the script to the SSH account's
 * directory and runs it there. The test first collects the local sshd's host keys into a temporary
 * home, then builds the workbook and script, and passes every location and login to the run as
 * system properties. It then checks the rewritten local script and the file the remote run wrote.
 * Files left in the account's home are removed after each test.
 */
package com.huawei.dm.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.dm.Programs;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Demo2 against the local sshd, with the account .ci/run creates (dmtest, password dmtest-pw).
 */
class Demo2Test {

	/**
	 * The sshd runs on this machine, so the test reads and deletes the remote files through the
	 * local file system at this path.
	 */
	private static final Path REMOTE_HOME = Paths.get("/home/dmtest");

	@TempDir
	Path dir;

	/**
	 * deleteIfExists lets cleanup pass when the run failed before copying the script or before the
	 * script wrote its output.
	 */
	@AfterEach
	void removeRemoteFiles() throws Exception {
		Files.deleteIfExists(REMOTE_HOME.resolve("user.sh"));
		Files.deleteIfExists(REMOTE_HOME.resolve("dm-demo2.txt"));
	}

	@Test
	void fillsCopiesAndRunsTheScript() throws Exception {
		// Host keys of the local sshd go into the known_hosts of the home the run is given.
		Path ssh = Files.createDirectories(dir.resolve("home/.ssh"));
		// Host keys go into known_hosts under the temporary home that user.home points the run at
		// below.
		Process scan = new ProcessBuilder("ssh-keyscan", "127.0.0.1")
				.redirectOutput(ssh.resolve("known_hosts").toFile()).start();
		// A non-zero exit of ssh-keyscan fails the test here, before the run starts.
		assertEquals(0, scan.waitFor());

		Path data = dir.resolve("Installer_Test_Data.xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(data.toFile())) {
			Sheet sheet = wb.createSheet("Variables");
			// Row 0 is the header, and each later row is one placeholder name with its value.
			String[][] rows = { { "Variable", "Value" }, { "greeting", "installed by Demo2" }, { "target", "dm-demo2.txt" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				row.createCell(0).setCellValue(rows[r][0]);
				row.createCell(1).setCellValue(rows[r][1]);
			}
			wb.write(out);
		}
		Path script = dir.resolve("user.sh");
		// The script uses ${greeting} and ${target}, the two names defined in the sheet.
		Files.write(script, "echo \"${greeting}\" > ${target}\n".getBytes(StandardCharsets.UTF_8));

		// user.home is the temporary home, so the run reads the known_hosts written above.
		Programs.run(dir.toFile(), Demo2.class.getName(), 60,
				"-Duser.home=" + dir.resolve("home"),
				"-Ddm.ssh.host=127.0.0.1", "-Ddm.ssh.user=dmtest", "-Ddm.ssh.password=dmtest-pw",
				"-Ddm.ssh.dir=" + REMOTE_HOME,
				"-Ddm.installer.data=" + data, "-Ddm.installer.script=" + script);

		// The local script is rewritten in place, with ${greeting} becoming "installed by Demo2"
		// and ${target} becoming dm-demo2.txt.
		assertEquals("echo \"installed by Demo2\" > dm-demo2.txt\n", new String(Files.readAllBytes(script), StandardCharsets.UTF_8));
		// The target is a relative name yet appears in REMOTE_HOME, which shows the script ran
		// with that directory as its working directory.
		assertEquals("installed by Demo2\n",
				new String(Files.readAllBytes(REMOTE_HOME.resolve("dm-demo2.txt")), StandardCharsets.UTF_8));
	}
}
