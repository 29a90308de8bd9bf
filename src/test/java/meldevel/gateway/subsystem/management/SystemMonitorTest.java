/*
 * Tests the health monitor on one gateway started for the class, where a cluster client node sends
 * ECHO requests and admin management calls return SystemInformation and GatewayInformation
 * snapshots as serialized bytes that are read back and checked. The counter test takes a baseline
 * of GatewayEvent's counts before two requests and compares only the differences, so traffic from
 * other tests drops out. The last test reaches GatewayEvent's private calcAvgTimeList by
 * reflection and runs it on a hand-filled LongQueue. Every helper reads the static manager, so
 * start must have run before any of them.
 */
package meldevel.gateway.subsystem.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import meldevel.gateway.TestGateway;
import meldevel.gateway.TestGateway.Node;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.management.data.DispatcherInfo;
import meldevel.gateway.management.data.GatewayInfo;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.LongQueue;
import meldevel.gateway.management.data.SessionInfo;
import meldevel.gateway.management.data.SystemInformation;

/**
 * The SYSTEM_HEALTH_MONITOR snapshot and GatewayEvent's counters, driven by a cluster client on
 * gateway 201 whose requests EchoDispatcher 101 serves.
 */
public class SystemMonitorTest {
	/**
	 * Set once by start and read by every helper; all tests share this one running gateway.
	 */
	private static GatewayManager mgr;

	/** Sends an ECHO for the server and returns its reply's status. */
	private static String request(Node node, String strServerId) throws Exception {
		// Blocks on the node's reply and returns its status parameter; countersMoveWithRequests
		// expects "0" for a served request and anything else for a refused one.
		return (String) node.call(node.request("ECHO", strServerId, null)).getParameter("status");
	}

	@BeforeClass
	public static void start() throws Exception {
		mgr = TestGateway.start();
	}

	private static GatewayEvent event() throws Exception {
		// The monitor's gatewayEvent may still be null just after startup, so poll for up to 10 s
		// instead of returning null.
		TestGateway.waitFor(() -> monitor().gatewayEvent != null, 10000);
		return monitor().gatewayEvent;
	}

	private static SystemMonitor monitor() {
		// The subsystem is registered under SystemMonitorSS's name but cast to SystemMonitor to
		// reach its gatewayEvent field.
		return (SystemMonitor) mgr.getSubSystem(SystemMonitorSS.SUB_SYSTEM_NAME);
	}

	private static GatewayInfo gateway(GatewayInformation gi) {
		// Null both when the snapshot has no gateway array yet and when no entry has id 201, which
		// lets callers poll until gateway 201 appears.
		return gi.gatewayInfo == null ? null
				: Arrays.stream(gi.gatewayInfo).filter(g -> "201".equals(g.GatewayId)).findFirst().orElse(null);
	}

	private static Object management(TestGateway.Admin adm, String strFunction, String strKey) throws Exception {
		// A missing key fails the assertion with the function name as its message before any
		// deserializing is tried.
		byte[] bt = adm.call(strFunction).getByteArray(strKey);
		assertNotNull(strFunction, bt);
		return new ObjectInputStream(new ByteArrayInputStream(bt)).readObject();
	}

	/** [gateway 201 requested, succeeded, failed, queue attached, detached, dispatcher 101 requested, succeeded, failed] */
	private static long[] counts(GatewayInformation gi) {
		GatewayInfo gw = gateway(gi);
		// A missing dispatcher 101 gives a fresh DispatcherInfo, so its three counters read as
		// that object's defaults; a missing gateway 201 leaves gw null, and the array below then
		// throws.
		DispatcherInfo dsp = Arrays.stream(gi.dispatcherInfo).filter(d -> "101".equals(d.DispatcherId)).findFirst().orElse(new DispatcherInfo());
		// The order matches the javadoc above, and countersMoveWithRequests subtracts position by
		// position, so both must change together.
		return new long[] { gw.TotalCommandRequested, gw.TotalCommandSucceed, gw.TotalCommandFailed, gi.QueueAttached,
				gi.QueueDetached, dsp.TotalCommandRequest, dsp.TotalCommandSucceed, dsp.TotalCommandFailed };
	}

	@Test
	public void snapshotHoldsLiveValuesAndRefreshes() throws Exception {
		try (Node cl = new Node("H14", 9100); TestGateway.Admin adm = new TestGateway.Admin("admin", "admin")) {
			// One request first, so gateway 201 has at least one command counted when
			// TotalCommandRequested is checked further down.
			request(cl, "999");
			SystemInformation si1 = (SystemInformation) management(adm, "getSystemInfo", "SYSTEM");
			SystemInformation[] si2 = new SystemInformation[1];
			// The one-cell array lets the lambda keep the last snapshot it read; polling stops
			// when Uptime changes, e.g. reads 10000 ms apart differ by about 10000, which passes
			// the 9900 bound.
			TestGateway.waitFor(() -> (si2[0] = (SystemInformation) management(adm, "getSystemInfo", "SYSTEM")).Uptime != si1.Uptime, 15000);
			// UpdateInterval = 10000 ms in server.txt
			assertTrue(si2[0].Uptime - si1.Uptime >= 9900);
			assertTrue(si2[0].HeapMemoryUsage.Used > 0 && si2[0].ThreadCount > 0);
			// Entries of threadInfos may be null, so each is checked before its name is compared.
			assertTrue(Arrays.stream(si2[0].threadInfos).anyMatch(t -> t != null && "System Monitor".equals(t.ThreadName)));
			assertEquals("GATEWAY", si2[0].appInfo.vtParameter.get("AppName"));
			// The password parameter comes back masked, not with its configured value.
			assertEquals("**********", si2[0].appInfo.vtParameter.get("Connection.DEFAULT.Password"));

			GatewayInformation[] gi = new GatewayInformation[1];
			// Both the gateway 201 entry and the session list must be present before their fields
			// are read.
			TestGateway.waitFor(() -> gateway(gi[0] = (GatewayInformation) management(adm, "getGatewayInfo", "GATEWAY")) != null
					&& gi[0].sessionInfo != null, 15000);
			assertTrue(gateway(gi[0]).TotalCommandRequested >= 1);
			// The session is found by this client's own session id, so sessions of other tests
			// don't match.
			SessionInfo ses = Arrays.stream(gi[0].sessionInfo).filter(s -> cl.session().equals(s.SessionId)).findFirst().orElse(null);
			assertNotNull(ses);
			assertEquals("Node:H14", ses.Username);
			assertEquals("ClusterListener", ses.Gateway);
		}
	}

	@Test
	public void countersMoveWithRequests() throws Exception {
		try (Node cl = new Node("H14", 9100)) {
			// Wait until the input queue holds a key for server 1, so the request for "1" below
			// can be served.
			TestGateway.waitFor(() -> mgr.getQueueIN().getQueueKeyInfo().stream().anyMatch(k -> "1".equals(k.server_id)), 10000);
			GatewayEvent ev = event();
			// Baseline taken before the two requests, so only their effect is measured.
			long[] before = counts(ev.getSnapshoot());
			// One served request and one refused one give the expected one success and one
			// failure.
			assertEquals("0", request(cl, "1"));
			assertNotEquals("0", request(cl, "999"));
			// a reply is counted just after it is written to the client
			TestGateway.waitFor(() -> counts(ev.getSnapshoot())[2] > before[2] && counts(ev.getSnapshoot())[1] > before[1], 5000);
			long[] after = counts(ev.getSnapshoot());
			// Turns after into differences, e.g. 7 requested before and 9 after gives 2.
			for (int i = 0; i < after.length; i++)
				after[i] -= before[i];
			// gateway requested, succeeded, failed; queue attached, detached; dispatcher requested, succeeded, failed
			assertEquals("[2, 1, 1, 1, 1, 1, 1, 0]", Arrays.toString(after));
		}
	}

	@Test
	public void speedDropsEveryTimeOlderThanItsWindow() throws Exception {
		// The method is private and static: setAccessible opens it and invoke takes null as
		// target.
		Method calc = GatewayEvent.class.getDeclaredMethod("calcAvgTimeList", LongQueue.class, long.class);
		calc.setAccessible(true);
		long lNow = System.currentTimeMillis();
		LongQueue times = new LongQueue(10);
		// Three times fall outside a 60000 ms window and one lies within it.
		for (long l : new long[] { lNow - 90000, lNow - 80000, lNow - 70000, lNow - 1000 })
			times.add(l, 10);
		// The queue is changed in place; the return value is not used.
		calc.invoke(null, times, 60000L);
		// the three times older than the minute go, the recent one stays
		assertArrayEquals(new long[] { lNow - 1000 }, times.toArray());
	}
}
