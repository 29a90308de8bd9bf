package meldevel.gateway.subsystem.cluster;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meldevel.queue.Attributable;

import meldevel.gateway.TestGateway;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueInKey;
import meldevel.gateway.core.message.PlainMessage;
import meldevel.gateway.subsystem.cluster.dispatcher.ClusterSocket;

/**
 * A peer node made of the project's ClusterSocket and ClusterMessage, talking to the shipped
 * ClusterListener gateway (thread 201, port 9100) served by the EchoDispatcher (thread 101).
 */
public class ClusterSessionTest {
	static GatewayManager mgr;

	@BeforeClass
	public static void start() throws Exception {
		mgr = TestGateway.start();
		TestGateway.waitFor(() -> mgr.getQueueIN().getQueueKey().contains("1"), 20000);
	}

	static class Node implements ClusterSocket.Callback, AutoCloseable {
		final ClusterSocket sck = new ClusterSocket();
		final BlockingQueue<ClusterMessage> queReply = new LinkedBlockingQueue<>();
		final ClusterMessage msgConnect;
		volatile Exception error;
		int miRequest;

		Node(String strNode, String strToken) throws Exception {
			sck.setHost("127.0.0.1");
			sck.setPort(9100);
			sck.setTimeout(10000);
			sck.setCallback(this);
			sck.Connect();
			ClusterMessage msg = new ClusterMessage();
			msg.setParameter("command", "connect");
			msg.setParameter("node", strNode);
			msg.setParameter("token", strToken);
			msgConnect = sck.sendMessage(msg);
			if ("0".equals(msgConnect.getParameter("status")))
				sck.receiveMessage();
		}

		Node() throws Exception {
			this("GATEWAY2", new TokenGenerator("GATEWAY2").getToken());
		}

		String session() {
			return (String) msgConnect.getParameter("session");
		}

		ClusterMessage request(String strCommand, String strServerId, String... keyValues) throws Exception {
			ClusterMessage msg = new ClusterMessage(new PlainMessage(strCommand + ";MSISDN=849001"));
			msg.setParameter("session", session());
			msg.setParameter("requestid", "R" + (++miRequest));
			msg.setParameter("command", strCommand);
			msg.setParameter("serverid", strServerId);
			msg.setParameter("$server_type", "ECHO");
			for (int i = 0; i < keyValues.length; i += 2)
				msg.setParameter(keyValues[i], keyValues[i + 1]);
			return msg;
		}

		ClusterMessage call(ClusterMessage msg) throws Exception {
			sck.postMessage(msg);
			return reply(10);
		}

		ClusterMessage reply(int iSeconds) throws Exception {
			return queReply.poll(iSeconds, TimeUnit.SECONDS);
		}

		public void onReceiptMessage(ClusterMessage msg) {
			if (!"updateSystemInfo".equals(msg.getParameter("command")))
				queReply.add(msg);
		}

		public void throwException(Exception ex) {
			error = ex;
		}

		public void close() throws Exception {
			sck.Disconnect();
		}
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
		try (Node node = new Node()) {
			assertEquals("0", node.msgConnect.getParameter("status"));
			ClusterMessage res = node.call(node.request("ECHO", "1"));
			assertEquals("0", res.getParameter("status"));
			assertEquals("R1", res.getParameter("requestid"));
			assertEquals("OK ECHO;MSISDN=849001", res.getRawMessage().getContent());
		}
	}

	@Test
	public void connectKeepaliveAndRequestChecks() throws Exception {
		try (Node node = new Node("GATEWAY2", new TokenGenerator("OTHER").getToken())) {
			assertEquals("1", node.msgConnect.getParameter("status"));
			assertEquals("", node.msgConnect.getParameter("session"));
			try {
				new ClusterMessage(node.sck.getInputStream());
				fail("connection left open");
			} catch (Exception ex) {
				// closed by the gateway
			}
		}
		try (Node node = new Node(); Node other = new Node()) {
			// sessions come from the session sequence, one per connection
			assertEquals(Long.parseLong(node.session()) + 1, Long.parseLong(other.session()));
			ClusterMessage msg = new ClusterMessage();
			msg.setParameter("command", "keepalive");
			ClusterMessage res = node.call(msg);
			assertEquals("keepalive", res.getParameter("command"));
			assertEquals("0", res.getParameter("status"));
			res = node.call(node.request("ECHO", "1", "session", other.session()));
			assertEquals("Invalid session id", res.getParameter("message"));
			// no status rule matches: the classifier's fall-back
			assertEquals("-1", res.getParameter("status"));
			res = node.call(node.request("ECHO", "1", "requestid", ""));
			assertEquals("Invalid request id", res.getParameter("message"));
		}
	}

	@Test
	public void noDispatcherForTheServer() throws Exception {
		try (Node node = new Node()) {
			// unknown server id; server 1 asked of a dispatcher that does not serve it
			for (ClusterMessage msg : new ClusterMessage[] { node.request("ECHO", "77"), node.request("ECHO", "1", "$DSP_ID", "102") }) {
				ClusterMessage res = node.call(msg);
				assertEquals("[GW]No dispatcher available to serve your request", res.getParameter("message"));
				// classified by the sample rule '[GW]' -> 1
				assertEquals("1", res.getParameter("status"));
			}
		}
	}

	/** A dispatcher of server 9 that never takes its messages: its queue holds one and times out in 1 s. */
	@Test
	public void fullQueueAndMessageTimeOut() throws Exception {
		QueueIN queIn = mgr.getQueueIN();
		QueueInKey key = new QueueInKey() {
			public Map getAttributes() {
				return Collections.emptyMap();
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
		int iTimeOut = queIn.getTimeOut();
		queIn.setMaxQueueSize(Collections.singletonMap("9", "1"));
		queIn.setTimeOut(1000);
		queIn.addQueueKey(key);
		queIn.setMaxQueueSize(new HashMap());
		queIn.setTimeOut(iTimeOut);
		try (Node node = new Node()) {
			node.sck.postMessage(node.request("ECHO", "9"));
			ClusterMessage res = node.call(node.request("ECHO", "9"));
			assertEquals("R2", res.getParameter("requestid"));
			assertEquals("Maximum queue element (1) exceeded", res.getParameter("message"));
			res = node.reply(10);
			assertEquals("R1", res.getParameter("requestid"));
			assertEquals("[GW]Message time out", res.getParameter("message"));
			assertEquals("1", res.getParameter("status"));
		} finally {
			queIn.removeQueueKey(key);
		}
	}

	@Test
	public void gatewaySpeedPacesCommands() throws Exception {
		Map<String, Object> mapOld = setGateway(Collections.singletonMap("GatewaySpeed", "300"));
		try (Node node = new Node()) {
			long lStart = System.currentTimeMillis();
			for (int i = 0; i < 4; i++)
				assertEquals("0", node.call(node.request("ECHO", "1")).getParameter("status"));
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
		try (Node node = new Node()) {
			List<String> vtMessage = new ArrayList<>();
			for (int i = 0; i < 6; i++)
				vtMessage.add(String.valueOf(node.call(node.request("ECHO", "1")).getParameter("message")));
			// the 4th call still sees 3 calls in the last second (not above 3); the rest are refused
			assertEquals("[null, null, null, null, Gateway ClusterListener is overloaded, "
					+ "Gateway ClusterListener is overloaded]", vtMessage.toString());
			assertTrue(monitor().contains("Gateway's TPS reached warning value:"));
			setGateway(Collections.singletonMap("OverloadAction", "CLOSE"));
			node.sck.postMessage(node.request("ECHO", "1"));
			waitMonitor("[" + node.session() + "] User \"Node:GATEWAY2\" disconnected(6):Gateway's TPS reached maximum value:");
		} finally {
			setGateway(mapOld);
		}
	}

	@Test
	public void closeReasonsOnDisconnectAndExpiry() throws Exception {
		String strSession;
		try (Node node = new Node()) {
			strSession = node.session();
		}
		waitMonitor("[" + strSession + "] User \"Node:GATEWAY2\" disconnected(1):");
		Map<String, Object> mapOld = setGateway(Collections.singletonMap("ExpireDuration", "1"));
		try (Node node = new Node()) {
			waitMonitor("[" + node.session() + "] User \"Node:GATEWAY2\" disconnected(2):");
		} finally {
			setGateway(mapOld);
		}
	}

	/** The reply is marked and notified while the caller is about to wait: it must not wait on. */
	@Test
	public void waitResponseSeesEarlyReply() throws Exception {
		try (Node node = new Node()) {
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
