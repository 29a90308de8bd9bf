/*
 * Checks that the gateway TestGateway starts, the way main starts it, runs its configured threads
 * and serves management requests, and that main exits with code 1 on a missing configuration file.
 * The first test polls up to 20 s for dispatcher 101 to report status 1, then logs in, reads
 * ListThread and the configuration thread's monitor. The second runs main in a child JVM and
 * writes its output to target/missing-config.out for inspection.
 */
package meldevel.gateway.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.meldevel.transport.Packet;

import meldevel.gateway.TestGateway;

/**
 * GatewayManager started as main starts it, on the shipped configuration and the test database.
 */
public class StartupTest {
	@Test
	public void startsDefinedThreadsAndServesManagementPort() throws Exception {
		GatewayManager mgr = TestGateway.start();
		// Thread 101 may be absent or still starting when start returns, so its status is polled.
		TestGateway.waitFor(() -> mgr.getThread("101") != null && mgr.getThread("101").getThreadStatus() == 1, 20000);
		try (TestGateway.Admin adm = new TestGateway.Admin("admin", "admin")) {
			String strList = adm.call("ListThread").getString("ThreadList");
			// id, name, class, startup type, status (1 running), error flag
			assertTrue(strList, strList.contains("CONFIGURATION\tGateway Configuration\tmeldevel.gateway.core.GatewayConfigurationThread\t1\t"));
			assertTrue(strList, strList.contains("101\tEchoDispatcher\tmeldevel.gateway.core.dsp.EchoDispatcher\t1\t1\tN"));
			assertTrue(strList, strList.contains("201\tClusterListener\tmeldevel.gateway.subsystem.cluster.listener.ClusterListener\t1\t1\tN"));
			// (?s) lets .* cross line breaks, so the pattern searches the whole list for any line
			// ending in startup type 1, a digit, and error flag Y.
			assertFalse(strList, strList.matches("(?s).*\t1\t\\d\tY\n.*")); // no thread started at load is in error
			Packet pck = adm.call("GetMonitor", "ThreadID", "CONFIGURATION");
			assertTrue(pck.getString("Monitor"), pck.getString("Monitor").contains("No action"));
		}
		// the dispatcher's split registered its server on queue IN
		TestGateway.waitFor(() -> mgr.getQueueIN().getQueueKey().contains("1"), 10000);
	}

	@Test
	public void missingConfigFileExits1() throws Exception {
		// Runs in a child JVM on this test's class path, so the exit code and output can be
		// observed without ending this JVM.
		Process prc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), GatewayManager.class.getName(), "configuration/none.txt")
				.redirectErrorStream(true).redirectOutput(new File("target/missing-config.out")).start();
		// waitFor returns false if the process has not ended within 30 s.
		assertTrue(prc.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, prc.exitValue());
		assertTrue(new String(Files.readAllBytes(Paths.get("target/missing-config.out"))).contains("doesn't exist"));
	}
}
