package meldevel.gateway.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GatewayConfiguration read(String... lines) throws Exception {
		File fl = tmp.newFile();
		Files.write(fl.toPath(), String.join("\n", lines).getBytes("UTF-8"));
		String strOld = GatewayManager.SERVER_CONFIG_FILE;
		GatewayManager.SERVER_CONFIG_FILE = fl.getPath();
		try {
			return new GatewayConfiguration();
		} finally {
			GatewayManager.SERVER_CONFIG_FILE = strOld;
		}
	}

	@Test
	public void readsSectionsDottedPathsAndValues() throws Exception {
		GatewayConfiguration cfg;
		try {
			cfg = read("# comment", "AppName = H23", "PortID = 8123", "EnableStatistic = 1", "MaxQueueSize = 7",
					"[SystemProperties]", "\th23.test.prop = a=b = c",
					"[Connection]", "\t[db]", "\t\tUrl = first", "\t[db.backup]", "\t\tUrl = jdbc:x://h/g?a=1&b=2",
					"\t\t[Properties]", "\t\t\tv$session.program = GW");
			assertEquals("a=b = c", System.getProperty("h23.test.prop"));
		} finally {
			System.clearProperty("h23.test.prop");
		}
		assertEquals("H23", cfg.getAppName());
		assertEquals(8123, cfg.getPort());
		assertTrue(cfg.isEnableStatistic());
		assertEquals(7, cfg.getInt("maxqueuesize", 0));
		assertEquals(5, cfg.getInt("Missing", 5));
		assertEquals("DEFAULT", cfg.getCachedGroup());
		assertEquals("first", cfg.getParameter("Connection.db.Url"));
		assertEquals("jdbc:x://h/g?a=1&b=2", cfg.getParameter("connection.DB.BACKUP.url"));
		assertEquals("GW", cfg.getDictionary().getString("Connection.db.backup.Properties.v$session.program"));
		Vector vtRow = new Vector();
		vtRow.add("Connection.db.backup.Url");
		vtRow.add("jdbc:x://h/g?a=1&b=2");
		assertTrue(cfg.getParameterList().contains(vtRow));

		try {
			read("AppName = H23", "PortID = none");
			fail("bad PortID accepted");
		} catch (Exception ex) {
			assertEquals("Error load PortID parameter", ex.getMessage());
		}
	}
}
