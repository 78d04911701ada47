/*
 * Runs GaussConnection and ProfileManager against a local PostgreSQL database. The same three
 * connection settings are passed two ways: as -D options to a child JVM that runs
 * GaussConnection's main, and as system properties of the test JVM for the in-process calls. The
 * second test uploads a five-byte file, reads the row back over a GaussConnection connection, then
 * lets reduceDiskSize empty the table.
 */
package com.huawei.dm.webui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.dm.Programs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GaussConnection and ProfileManager on the local PostgreSQL, with the role and table .ci/run
 * creates (dmtest / dmtest-pw, qa_cstore_bytea_table in database postgres).
 */
class GaussConnectionTest {

	/**
	 * Key and value pairs: even indexes hold property names and the index after each holds its
	 * value.
	 */
	private static final String[] SETTINGS = { "dm.gauss.url", "jdbc:postgresql://127.0.0.1:5432/postgres",
			"dm.gauss.user", "dmtest", "dm.gauss.password", "dmtest-pw" };

	@TempDir
	Path dir;

	@Test
	void mainPrintsTheDatabaseSize() throws Exception {
		String out = Programs.run(dir.toFile(), GaussConnection.class.getName(), 60,
				"-D" + SETTINGS[0] + "=" + SETTINGS[1], "-D" + SETTINGS[2] + "=" + SETTINGS[3], "-D" + SETTINGS[4] + "=" + SETTINGS[5]);
		// (?s) lets .* span lines. The size must be two or more digits without a leading zero and
		// be followed by a line break.
		assertTrue(out.matches("(?s).*Disk Memory Before File Upload : [1-9][0-9]+\\R.*"), out);
	}

	@Test
	void uploadInsertsTheFileAndReduceTruncates() throws Exception {
		// These properties stay set in the test JVM after the test ends.
		for (int i = 0; i < SETTINGS.length; i += 2) {
			System.setProperty(SETTINGS[i], SETTINGS[i + 1]);
		}
		Path file = dir.resolve("upload.bin");
		Files.write(file, new byte[] { 1, 2, 3, 4, 5 });
		ProfileManager pm = new ProfileManager();
		pm.uploadFile(file.toString());
		try (Connection con = GaussConnection.getConnection()) {
			ResultSet rs = con.createStatement().executeQuery("SELECT id, length(data) FROM qa_cstore_bytea_table");
			// The first row read is taken as the upload, so the table must start empty.
			assertTrue(rs.next());
			// Each upload is stored under id 100. The length of 5 matches the five bytes written
			// above.
			assertEquals(100, rs.getInt(1));
			assertEquals(5, rs.getInt(2));
			// reduceDiskSize runs on its own, while this connection stays open for the count that
			// follows.
			pm.reduceDiskSize();
			rs = con.createStatement().executeQuery("SELECT count(*) FROM qa_cstore_bytea_table");
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
