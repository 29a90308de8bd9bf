package meldevel.gateway.subsystem.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import meldevel.gateway.TestGateway;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.dsp.EchoTranslator;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.management.data.DispatcherInfo;
import meldevel.gateway.management.data.GatewayInfo;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SessionInfo;
import meldevel.gateway.management.data.SystemInformation;
import meldevel.gateway.subsystem.cluster.ClusterMessage;
import meldevel.gateway.subsystem.cluster.TokenGenerator;
import meldevel.gateway.subsystem.cluster.dispatcher.ClusterSocket;
import meldevel.gateway.subsystem.cluster.listener.ClusterSocketChannel;

/**
 * The SYSTEM_HEALTH_MONITOR snapshot and GatewayEvent's counters, driven by a cluster client on
 * gateway 201 whose requests EchoDispatcher 101 serves.
 */
public class SystemMonitorTest {
	private static GatewayManager mgr;

	/** Answers every request (stands in for the dispatcher's translator where none is configured). */
	public static class Reply extends EchoTranslator {
		public Class[] getSupportedChannelClasses() {
			return new Class[] { ClusterSocketChannel.class };
		}

		public GatewayMessage processMessage(MessageContext ctx, Dispatcher dsp) {
			ctx.setStatus("0");
			ClusterMessage msg = new ClusterMessage();
			msg.setParameter("requestid", ctx.getRequestID());
			return msg;
		}
	}

	/** A cluster node logged in to gateway 201. */
	static class Client implements AutoCloseable {
		final ClusterSocket sck = new ClusterSocket();
		final String mstrSession;
		int miRequest;

		Client() throws Exception {
			sck.setHost("127.0.0.1");
			sck.setPort(9100);
			sck.setTimeout(10000);
			sck.setCallback(new ClusterSocket.Callback() {
				public void onReceiptMessage(ClusterMessage msg) {
				}

				public void throwException(Exception ex) {
				}
			});
			sck.Connect();
			ClusterMessage msg = new ClusterMessage();
			msg.setParameter("command", "connect");
			msg.setParameter("node", "H14");
			msg.setParameter("token", new TokenGenerator("H14").getToken());
			msg = sck.sendMessage(msg);
			assertEquals("0", msg.getParameter("status"));
			mstrSession = (String) msg.getParameter("session");
		}

		/** Sends a request for the server and returns its reply's status (status pushes are skipped). */
		String request(String strServerId) throws Exception {
			String strRequestId = "h14-" + (++miRequest);
			ClusterMessage msg = new ClusterMessage();
			msg.setParameter("command", "ECHO");
			msg.setParameter("session", mstrSession);
			msg.setParameter("requestid", strRequestId);
			msg.setParameter("serverid", strServerId);
			msg.setParameter("$server_type", "ECHO");
			sck.postMessage(msg);
			do
				msg = new ClusterMessage(sck.getInputStream());
			while (!strRequestId.equals(msg.getParameter("requestid")));
			return (String) msg.getParameter("status");
		}

		public void close() throws Exception {
			sck.Disconnect();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		mgr = TestGateway.start();
		// thread status 1 comes before the listener is bound; the gateway's state 1 after
		TestGateway.waitFor(() -> ((Gateway) mgr.getThread("201")).getState() == 1, 10000);
	}

	private static GatewayEvent event() throws Exception {
		TestGateway.waitFor(() -> monitor().gatewayEvent != null, 10000);
		return monitor().gatewayEvent;
	}

	private static SystemMonitor monitor() {
		return (SystemMonitor) mgr.getSubSystem(SystemMonitorSS.SUB_SYSTEM_NAME);
	}

	private static GatewayInfo gateway(GatewayInformation gi) {
		return gi.gatewayInfo == null ? null
				: Arrays.stream(gi.gatewayInfo).filter(g -> "201".equals(g.GatewayId)).findFirst().orElse(null);
	}

	private static Object management(TestGateway.Admin adm, String strFunction, String strKey) throws Exception {
		byte[] bt = adm.call(strFunction).getByteArray(strKey);
		assertNotNull(strFunction, bt);
		return new ObjectInputStream(new ByteArrayInputStream(bt)).readObject();
	}

	/** [gateway 201 requested, succeeded, failed, queue attached, detached, dispatcher 101 requested, succeeded, failed] */
	private static long[] counts(GatewayInformation gi) {
		GatewayInfo gw = gateway(gi);
		DispatcherInfo dsp = Arrays.stream(gi.dispatcherInfo).filter(d -> "101".equals(d.DispatcherId)).findFirst().orElse(new DispatcherInfo());
		return new long[] { gw.TotalCommandRequested, gw.TotalCommandSucceed, gw.TotalCommandFailed, gi.QueueAttached,
				gi.QueueDetached, dsp.TotalCommandRequest, dsp.TotalCommandSucceed, dsp.TotalCommandFailed };
	}

	@Test
	public void snapshotHoldsLiveValuesAndRefreshes() throws Exception {
		try (Client cl = new Client(); TestGateway.Admin adm = new TestGateway.Admin("admin", "admin")) {
			cl.request("999");
			SystemInformation si1 = (SystemInformation) management(adm, "getSystemInfo", "SYSTEM");
			SystemInformation[] si2 = new SystemInformation[1];
			TestGateway.waitFor(() -> (si2[0] = (SystemInformation) management(adm, "getSystemInfo", "SYSTEM")).Uptime != si1.Uptime, 15000);
			// UpdateInterval = 10000 ms in server.txt
			assertTrue(si2[0].Uptime - si1.Uptime >= 9900);
			assertTrue(si2[0].HeapMemoryUsage.Used > 0 && si2[0].ThreadCount > 0);
			assertTrue(Arrays.stream(si2[0].threadInfos).anyMatch(t -> t != null && "System Monitor".equals(t.ThreadName)));
			assertEquals("GATEWAY", si2[0].appInfo.vtParameter.get("AppName"));
			assertEquals("**********", si2[0].appInfo.vtParameter.get("Connection.DEFAULT.Password"));

			GatewayInformation[] gi = new GatewayInformation[1];
			TestGateway.waitFor(() -> gateway(gi[0] = (GatewayInformation) management(adm, "getGatewayInfo", "GATEWAY")) != null
					&& gi[0].sessionInfo != null, 15000);
			assertTrue(gateway(gi[0]).TotalCommandRequested >= 1);
			SessionInfo ses = Arrays.stream(gi[0].sessionInfo).filter(s -> cl.mstrSession.equals(s.SessionId)).findFirst().orElse(null);
			assertNotNull(ses);
			assertEquals("Node:H14", ses.Username);
			assertEquals("ClusterListener", ses.Gateway);
		}
	}

	@Test
	public void countersMoveWithRequests() throws Exception {
		DispatcherManager dm = (DispatcherManager) mgr.getThread("101");
		Object objTranslator = dm.getParameter("Translator");
		boolean bStarted = dm.getThreadStatus() != 1;
		if (bStarted) {
			dm.setParameter("Translator", new Vector<>(Arrays.asList(new Vector<>(Arrays.asList(Reply.class.getName(), "")))));
			mgr.startThread(dm);
		}
		try (Client cl = new Client()) {
			TestGateway.waitFor(() -> mgr.getQueueIN().getQueueKeyInfo().stream().anyMatch(k -> "1".equals(k.server_id)), 10000);
			GatewayEvent ev = event();
			long[] before = counts(ev.getSnapshoot());
			assertEquals("0", cl.request("1"));
			assertNotEquals("0", cl.request("999"));
			// a reply is counted just after it is written to the client
			TestGateway.waitFor(() -> counts(ev.getSnapshoot())[2] > before[2] && counts(ev.getSnapshoot())[1] > before[1], 5000);
			long[] after = counts(ev.getSnapshoot());
			for (int i = 0; i < after.length; i++)
				after[i] -= before[i];
			// gateway requested, succeeded, failed; queue attached, detached; dispatcher requested, succeeded, failed
			assertEquals("[2, 1, 1, 1, 1, 1, 1, 0]", Arrays.toString(after));
		} finally {
			if (bStarted)
				try (TestGateway.Admin adm = new TestGateway.Admin("admin", "admin")) {
					adm.call("StopThread", "ThreadID", "101");
					dm.setParameter("Translator", objTranslator);
				}
		}
	}
}
