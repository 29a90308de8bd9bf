package meldevel.gateway.subsystem.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import meldevel.gateway.TestGateway;
import meldevel.gateway.TestGateway.Node;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;
import meldevel.gateway.subsystem.management.SystemMonitorSS;

/**
 * The example pair configuration/cluster/a.txt and b.txt, each started as a child JVM the way
 * GatewayManager.main runs: a client of A's listener (port 9201) asks for servers 901 (served on A
 * and B) and 902 (served on B only).
 */
public class ClusterTest {
	private static final int PORT_A = 9201, PORT_B = 9202;
	private static Process procA, procB;

	@BeforeClass
	public static void setUp() throws Exception {
		procB = start("b", PORT_B);
		procA = start("a", PORT_A);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		for (Process proc : new Process[] { procA, procB })
			if (proc != null)
				proc.destroyForcibly().waitFor();
	}

	private static Process start(String strNode, int iPort) throws Exception {
		return TestGateway.startChild("configuration/cluster/" + strNode + ".txt", "target/cluster-" + strNode + ".log", iPort);
	}

	/** Sends an ECHO for strServerId to A's listener; returns the reply's status and message. */
	private static String ask(String strServerId) throws Exception {
		try (Node node = new Node("h9", PORT_A)) {
			ClusterMessage reply = node.call(node.request("ECHO", strServerId, null, "cmdid", "1", "msisdn", "84977000001"));
			return reply.getParameter("status") + " " + reply.getParameter("message");
		}
	}

	@Test
	public void requestForBsServerIsForwardedAndAnsweredByB() throws Exception {
		TestGateway.waitFor(() -> ask("902").equals("0 Answered by B"), 30000);
		// the failover balancer leaves to A's own dispatcher what it can take
		assertEquals("0 Answered by A", ask("901"));
	}

	@Test
	public void pushLeavesMonitorSnapshotWhole() throws Exception {
		SystemMonitorSS ss = (SystemMonitorSS) TestGateway.start().getSubSystem(SystemMonitorSS.SUB_SYSTEM_NAME);
		TestGateway.waitFor(() -> ss.getSystemInformation() != null, 10000);
		try (Node node = new Node("h9", 9100)) {
			ClusterMessage msg = node.connected;
			while (!"updateSystemInfo".equals(msg.getParameter("command")))
				msg = new ClusterMessage(node.sck.getInputStream());
			assertNull(((SystemInformation) msg._getSystemParameter("SystemInformation")).appInfo);
			assertNull(((GatewayInformation) msg._getSystemParameter("GatewayInformation")).gatewayInfo);
		}
		assertNotNull(ss.getSystemInformation().appInfo);
		assertNotNull(ss.getGatewayInformation().gatewayInfo);
	}

	@Test
	public void stoppedNodeIsNoLongerChosen() throws Exception {
		TestGateway.waitFor(() -> ask("902").startsWith("0 "), 30000);
		procB.destroy();
		procB.waitFor();
		// the refusal's status is as the status classifier rates it
		TestGateway.waitFor(() -> ask("902").endsWith(" No dispatcher to serve your message"), 10000);
		procB = start("b", PORT_B);
	}
}
