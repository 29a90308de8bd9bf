package meldevel.gateway.subsystem.cluster;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meldevel.queue.Attributable;

import meldevel.gateway.TestGateway;
import meldevel.gateway.TestGateway.Node;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueInKey;
import meldevel.gateway.core.message.PlainMessage;

/**
 * A peer node (TestGateway.Node) talking to the shipped ClusterListener gateway (thread 201, port
 * 9100) served by the EchoDispatcher (thread 101).
 */
public class ClusterSessionTest {
	static GatewayManager mgr;

	@BeforeClass
	public static void start() throws Exception {
		mgr = TestGateway.start();
		TestGateway.waitFor(() -> mgr.getQueueIN().getQueueKey().contains("1"), 20000);
	}

	static Node node() throws Exception {
		return new Node("GATEWAY2", 9100);
	}

	/** Sets parameters of gateway 201 as the management port would, returning the old values. */
	static Map<String, Object> setGateway(Map<String, Object> mapValue) throws Exception {
		Gateway gw = (Gateway) mgr.getThread("201");
		Map<String, Object> mapOld = new HashMap<>();
		for (Map.Entry<String, Object> ent : mapValue.entrySet()) {
			mapOld.put(ent.getKey(), gw.getParameter(ent.getKey()));
			gw.setParameter(ent.getKey(), ent.getValue());
		}
		gw.fillParameter();
		return mapOld;
	}

	static String monitor() throws Exception {
		try (TestGateway.Admin adm = new TestGateway.Admin("admin", "admin")) {
			return adm.call("GetMonitor", "ThreadID", "201").getString("Monitor");
		}
	}

	static void waitMonitor(String strText) throws Exception {
		TestGateway.waitFor(() -> monitor().contains(strText), 10000);
	}

	@Test
	public void commandReturnsDispatcherAnswer() throws Exception {
		try (Node node = node()) {
			ClusterMessage res = node.call(node.request("ECHO", "1", new PlainMessage("ECHO;MSISDN=849001")));
			assertEquals("0", res.getParameter("status"));
			assertEquals("1", res.getParameter("requestid"));
			assertEquals("OK ECHO;MSISDN=849001", res.getRawMessage().getContent());
		}
	}

	@Test
	public void connectKeepaliveAndRequestChecks() throws Exception {
		try (Node node = new Node("GATEWAY2", 9100, new TokenGenerator("OTHER").getToken())) {
			assertEquals("1", node.connected.getParameter("status"));
			assertEquals("", node.connected.getParameter("session"));
			node.assertClosed();
		}
		try (Node node = node(); Node other = node()) {
			// sessions come from the session sequence, one per connection
			assertEquals(Long.parseLong(node.session()) + 1, Long.parseLong(other.session()));
			ClusterMessage res = node.call(Node.message(null, "command", "keepalive"));
			assertEquals("keepalive", res.getParameter("command"));
			assertEquals("0", res.getParameter("status"));
			res = node.call(node.request("ECHO", "1", null, "session", other.session()));
			assertEquals("Invalid session id", res.getParameter("message"));
			// no status rule matches: the classifier's fall-back
			assertEquals("-1", res.getParameter("status"));
			res = node.call(node.request("ECHO", "1", null, "requestid", ""));
			assertEquals("Invalid request id", res.getParameter("message"));
		}
	}

	@Test
	public void noDispatcherForTheServer() throws Exception {
		try (Node node = node()) {
			// unknown server id; server 1 asked of a dispatcher that does not serve it
			for (ClusterMessage msg : new ClusterMessage[] { node.request("ECHO", "77", null), node.request("ECHO", "1", null, "$DSP_ID", "102") }) {
				ClusterMessage res = node.call(msg);
				assertEquals("[GW]No dispatcher available to serve your request", res.getParameter("message"));
				// classified by the sample rule '[GW]' -> 1
				assertEquals("1", res.getParameter("status"));
			}
		}
	}

	/** A dispatcher of server 9 that never takes its messages: its queue holds one, kept for iTimeOut ms. */
	static QueueInKey serverNine(QueueIN queIn, int iTimeOut) {
		return serverNine(queIn, iTimeOut, Collections.emptyMap());
	}

	/** The same, taking only the messages that match mapAttr. */
	static QueueInKey serverNine(QueueIN queIn, int iTimeOut, Map mapAttr) {
		QueueInKey key = new QueueInKey() {
			public Map getAttributes() {
				return mapAttr;
			}

			public boolean validate(Attributable msg) {
				return true;
			}

			public List getKeysId() {
				return Collections.singletonList("9");
			}

			public List<INConnectionInfo> getKeysInfo() {
				return new Vector<>();
			}

			public boolean shouldNotify() {
				return false;
			}
		};
		int iOld = queIn.getTimeOut();
		queIn.setMaxQueueSize(Collections.singletonMap("9", "1"));
		queIn.setTimeOut(iTimeOut);
		queIn.addQueueKey(key);
		queIn.setMaxQueueSize(new HashMap());
		queIn.setTimeOut(iOld);
		return key;
	}

	@Test
	public void fullQueueAndMessageTimeOut() throws Exception {
		QueueIN queIn = mgr.getQueueIN();
		QueueInKey key = serverNine(queIn, 600000);
		try (Node node = node()) {
			node.sck.postMessage(node.request("ECHO", "9", null));
			TestGateway.waitFor(() -> ("\n" + queIn.getQueueInfo(true)).contains("\n9:1\r\n"), 20000);
			ClusterMessage res = node.call(node.request("ECHO", "9", null));
			assertEquals("2", res.getParameter("requestid"));
			assertEquals("Maximum queue element (1) exceeded", res.getParameter("message"));
			// the held request is answered as its dispatcher leaves; a new one times out in 1 s
			queIn.removeQueueKey(key);
			assertEquals("1", node.reply().getParameter("requestid"));
			key = serverNine(queIn, 1000);
			res = node.call(node.request("ECHO", "9", null));
			assertEquals("3", res.getParameter("requestid"));
			assertEquals("[GW]Message time out", res.getParameter("message"));
			assertEquals("1", res.getParameter("status"));
		} finally {
			queIn.removeQueueKey(key);
		}
	}

	@Test(timeout = 30000)
	public void lastDispatcherLeavingAnswersEveryHeldRequest() throws Exception {
		QueueIN queIn = mgr.getQueueIN();
		// the request matches only the first of server 9's two dispatchers, which leaves first
		QueueInKey key = serverNine(queIn, 600000), other = serverNine(queIn, 600000, Collections.singletonMap("$DSP_ID", "B"));
		try (Node node = node()) {
			node.sck.postMessage(node.request("ECHO", "9", null));
			TestGateway.waitFor(() -> ("\n" + queIn.getQueueInfo(true)).contains("\n9:1\r\n"), 20000);
			queIn.removeQueueKey(key);
			queIn.removeQueueKey(other);
			assertEquals("[GW]No dispatcher available to serve your request", node.reply().getParameter("message"));
		} finally {
			queIn.removeQueueKey(key);
			queIn.removeQueueKey(other);
		}
	}

	@Test
	public void gatewaySpeedPacesCommands() throws Exception {
		Map<String, Object> mapOld = setGateway(Collections.singletonMap("GatewaySpeed", "300"));
		try (Node node = node()) {
			long lStart = System.currentTimeMillis();
			for (int i = 0; i < 4; i++)
				assertEquals("0", node.call(node.request("ECHO", "1", null)).getParameter("status"));
			assertTrue(System.currentTimeMillis() - lStart >= 900);
		} finally {
			setGateway(mapOld);
		}
	}

	@Test
	public void tpsOverloadRejectsThenCloses() throws Exception {
		Map<String, Object> mapValue = new HashMap<>();
		mapValue.put("TPSChecking", "GATEWAY");
		mapValue.put("TPS", "3");
		mapValue.put("WarningTPS", "1");
		mapValue.put("OverloadAction", "REJECT");
		Map<String, Object> mapOld = setGateway(mapValue);
		try (Node node = node()) {
			List<String> vtMessage = new ArrayList<>();
			// the rate counts the calls before this one over at least a second: the first 4 pass
			// however fast they come, and the calls go on until the rate is above 3
			do
				vtMessage.add(String.valueOf(node.call(node.request("ECHO", "1", null)).getParameter("message")));
			while (vtMessage.size() < 100 && vtMessage.get(vtMessage.size() - 1).equals("null"));
			assertEquals("[null, null, null, null]", vtMessage.subList(0, 4).toString());
			assertEquals("Gateway ClusterListener is overloaded", vtMessage.get(vtMessage.size() - 1));
			// the call before the refusal saw a rate above 3 * 3 / 4, above the warning value
			assertTrue(monitor().contains("Gateway's TPS reached warning value:"));
			setGateway(Collections.singletonMap("OverloadAction", "CLOSE"));
			// calls go on until the rate is above 3 again: the gateway then closes the session
			try {
				for (int i = 0; i < 100; i++)
					node.call(node.request("ECHO", "1", null));
			} catch (IOException e) {
				// the connection is closed
			}
			waitMonitor("[" + node.session() + "] User \"Node:GATEWAY2\" disconnected(6):Gateway's TPS reached maximum value:");
		} finally {
			setGateway(mapOld);
		}
	}

	@Test
	public void closeReasonsOnDisconnectAndExpiry() throws Exception {
		String strSession;
		try (Node node = node()) {
			strSession = node.session();
		}
		waitMonitor("[" + strSession + "] User \"Node:GATEWAY2\" disconnected(1):");
		Map<String, Object> mapOld = setGateway(Collections.singletonMap("ExpireDuration", "1"));
		try (Node node = node()) {
			waitMonitor("[" + node.session() + "] User \"Node:GATEWAY2\" disconnected(2):");
		} finally {
			setGateway(mapOld);
		}
	}

	/** The reply is marked and notified while the caller is about to wait: it must not wait on. */
	@Test
	public void waitResponseSeesEarlyReply() throws Exception {
		try (Node node = node()) {
			MessageChannel channel = ((Gateway) mgr.getThread("201")).getChannel(node.session());
			MessageContext ctx = MessageContext.createMessageContext();
			Object lock = new Object();
			long[] lWaited = new long[1];
			Thread thr;
			synchronized (lock) {
				thr = new Thread(() -> {
					long lStart = System.currentTimeMillis();
					try {
						channel.waitResponse(ctx, 5000, lock);
					} catch (Exception ex) {
						lWaited[0] = -1;
						return;
					}
					lWaited[0] = System.currentTimeMillis() - lStart;
				});
				thr.start();
				Thread.sleep(300);
				// as the channel's receiver does: mark processed, then notify under the lock
				ctx.setProcessed(true);
				lock.notifyAll();
			}
			thr.join(10000);
			assertTrue("waited " + lWaited[0] + " ms", lWaited[0] >= 0 && lWaited[0] < 2000);
		}
	}
}
