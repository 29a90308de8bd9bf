package meldevel.gateway.core.gw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meldevel.util.AppException;

import meldevel.gateway.TestGateway;
import meldevel.gateway.TestGateway.Admin;
import meldevel.gateway.TestGateway.Node;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.replication.MessageChannelInformation;
import meldevel.gateway.core.gw.replication.ReplicableGateway;
import meldevel.gateway.core.message.PlainMessage;
import meldevel.gateway.commons.MutableParameter;
import meldevel.gateway.subsystem.cluster.ClusterMessage;
import meldevel.gateway.subsystem.cluster.listener.ClusterSocketChannel;

/**
 * The NIO, servlet and replicated receptionists of the sample data (gateways 221-224), each through
 * a real socket or HTTP request to the gateway TestGateway starts or, for 224, to its own process.
 */
public class ReceptionistTest {
	private static GatewayManager mgr;

	@BeforeClass
	public static void start() throws Exception {
		mgr = TestGateway.start();
		for (String strID : new String[] { "221", "222" })
			TestGateway.waitFor(() -> mgr.getThread(strID) != null && ((Gateway) mgr.getThread(strID)).getState() == Gateway.STATE_RUNNING, 20000);
	}

	private static String text(ClusterMessage rsp) {
		return rsp.getParameter("command") + "|" + rsp.getParameter("status") + "|" + rsp.getParameter("requestid") + "|" + rsp.getParameter("message")
				+ (rsp.getRawMessage() == null ? "" : "|" + rsp.getRawMessage().getContent());
	}

	// one cluster node conversation; the answers without the session ids
	private static List<String> conversation(int iPort, String[] strSession) throws Exception {
		List<String> lst = new ArrayList<>();
		try (Node node = new Node("GATEWAY", iPort)) {
			strSession[0] = node.session();
			lst.add(text(node.connected));
			lst.add(text(node.call(Node.message(null, "command", "keepalive"))));
			lst.add(text(node.call(Node.message(null, "command", "ECHO", "session", "0", "requestid", "1"))));
			lst.add(text(node.call(Node.message(null, "command", "ECHO", "session", strSession[0], "requestid", ""))));
			lst.add(text(node.call(node.request("ECHO", "1", new PlainMessage("ECHO;MSISDN=84912345678")))));
		}
		return lst;
	}

	@Test
	public void nioReceptionist() throws Exception {
		String[] strSession = new String[1];
		List<String> lst = conversation(9120, strSession);
		// (the NIO session ends once its poll of MessageTimeout finds the transport closed)
		TestGateway.waitFor(() -> ((Gateway) mgr.getThread("221")).getChannel(strSession[0]) == null, 60000);
		// unclassified refusals get the status classifier's fall-back, -1
		assertEquals("[connect|0|null|null, keepalive|0|null|null, ECHO|-1|1|Invalid session id, "
				+ "ECHO|-1||Invalid request id, echo|0|1|null|OK ECHO;MSISDN=84912345678]", lst.toString());
	}

	/** A cluster channel whose own parameters fail to load. */
	public static class FailingChannel extends ClusterSocketChannel implements MutableParameter {
		public FailingChannel(Gateway gateway, GatewaySocket sck) throws Exception {
			super(gateway, sck);
		}

		public void fillParameter() throws AppException {
			throw new AppException("no parameter", "fillParameter", "Test");
		}

		public Vector getParameterDefinition() {
			return new Vector();
		}
	}

	@Test
	public void socketReceptionistDropsOnlyTheFailedClientAndFreesItsPort() throws Exception {
		SocketReceptionist rcp = new SocketReceptionist((Gateway) mgr.getThread("201"));
		rcp.mcnsChannel = FailingChannel.class.getDeclaredConstructor(Gateway.class, GatewaySocket.class);
		rcp.miPort = 9125;
		rcp.startListener();
		try {
			for (int i = 0; i < 2; i++)
				try (Socket sck = new Socket("127.0.0.1", 9125)) {
					sck.setSoTimeout(5000);
					try {
						assertEquals(-1, sck.getInputStream().read());
					} catch (SocketException ex) {
						// reset: the receptionist closes with linger 0
					}
				}
		} finally {
			rcp.prepareStop();
			rcp.stopRunning();
		}
		new ServerSocket(9125).close();
	}

	private static int get(String strUrl, StringBuilder buf) throws Exception {
		HttpURLConnection cn = (HttpURLConnection) new URL(strUrl).openConnection();
		try {
			int iCode = cn.getResponseCode();
			try (InputStream is = iCode < 400 ? cn.getInputStream() : cn.getErrorStream()) {
				buf.append(new String(is.readAllBytes()));
			}
			return iCode;
		} finally {
			cn.disconnect();
		}
	}

	@Test
	public void servletReceptionist() throws Exception {
		StringBuilder buf = new StringBuilder();
		// the configured servlet (Jetty's answer to JSP requests) answers under ContextPath
		assertEquals(500, get("http://127.0.0.1:9121/gateway/status.jsp", buf));
		assertTrue(buf.toString(), buf.toString().contains("JSP support not configured"));
		assertEquals(404, get("http://127.0.0.1:9121/other", new StringBuilder()));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, MessageChannelInformation> map(String strID) throws Exception {
		Field fld = ReplicableGateway.class.getDeclaredField("mReplicatedMap");
		fld.setAccessible(true);
		return (Map<String, MessageChannelInformation>) fld.get(mgr.getThread(strID));
	}

	private static boolean joined(String strID, int iMembers) throws Exception {
		ReplicableGateway gw = (ReplicableGateway) mgr.getThread(strID);
		return gw != null && gw.getState() == Gateway.STATE_RUNNING && map(strID) != null && gw.getMembersInGroup() == iMembers;
	}

	// stops a thread and waits for the status column of ListThread to say so
	private static void stop(Admin adm, String strID) throws Exception {
		adm.call("StopThread", "ThreadID", strID);
		TestGateway.waitFor(() -> {
			for (String strLine : adm.call("ListThread").getString("ThreadList").split("\n"))
				if (strLine.startsWith(strID + "\t"))
					return strLine.split("\t")[4].equals("0");
			return false;
		}, 20000);
	}

	// starts gateway 223 and connects to it; its join waits for the JGroups stack written to the pipe
	private static Socket startEarly(Admin adm, Path pipe) throws Exception {
		assertEquals("OK", adm.call("StartThread", "ThreadID", "223").getString("Status"));
		Socket sck = null;
		for (long lEnd = System.currentTimeMillis() + 20000; sck == null; Thread.sleep(10))
			try {
				sck = new Socket("127.0.0.1", 9122);
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > lEnd)
					throw e;
			}
		TestGateway.waitFor(() -> ((Gateway) mgr.getThread("223")).getChannelList().size() == 1, 20000);
		assertNull(map("223"));
		Thread thr = new Thread(() -> {
			try {
				Files.write(pipe, Files.readAllBytes(Paths.get("configuration/tcp.xml")));
			} catch (Exception e) {
				// the join then never comes
			}
		});
		thr.setDaemon(true);
		thr.start();
		return sck;
	}

	private static String monitor(Admin adm) throws Exception {
		return adm.call("GetMonitor", "ThreadID", "224").getString("Monitor");
	}

	// the peer's copy took a renewed expiry: its updates after the login show two expiries
	private static boolean renewed(Admin adm, String strSession) throws Exception {
		return monitor(adm).lines().filter(str -> str.contains("UPDATED:s:" + strSession + "/u:Node:GATEWAY/"))
				.map(str -> str.substring(str.lastIndexOf("/e:"))).distinct().count() > 1;
	}

	// the only session of gateway 223
	private static String early() {
		return (String) ((Gateway) mgr.getThread("223")).getChannelList().keySet().iterator().next();
	}

	@Test
	public void replicableGateway() throws Exception {
		Path pipe = Paths.get("target/tcp-pipe.xml");
		Files.deleteIfExists(pipe);
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
		ReplicableGateway gwA = (ReplicableGateway) mgr.getThread("223");
		gwA.setParameter("ReplicationConfigFile", pipe.toString());
		gwA.setParameter("ReplicationUpdateDelay", "1");
		gwA.fillParameter();
		Process peer = null;
		try (Admin adm = new Admin("admin", "admin")) {
			try {
				try (Socket sck = startEarly(adm, pipe)) {
					TestGateway.waitFor(() -> joined("223", 1), 20000);
					// gateway 224 of the peer process (configuration/replication/b.txt), its management port 8203
					peer = TestGateway.startChild("configuration/replication/b.txt", "target/replication-b.log", 9123);
					TestGateway.waitFor(() -> joined("223", 2), 30000);
					try (Admin admPeer = new Admin(8203, "admin", "admin")) {
						// the early session was published at the join and reached the peer by state
						String strEarly = early();
						TestGateway.waitFor(() -> monitor(admPeer).contains("ADDED:s:" + strEarly + "/"), 20000);
						// a node on 223 is answered while the peer holds its session, whose expiry follows the node's
						String strSession;
						try (Node node = new Node("GATEWAY", 9122)) {
							strSession = node.session();
							TestGateway.waitFor(() -> monitor(admPeer).contains("ADDED:s:" + strSession + "/"), 20000);
							TestGateway.waitFor(() -> "0".equals(node.call(node.request("ECHO", "1", null)).getParameter("status"))
									&& renewed(admPeer, strSession), 20000);
						}
						TestGateway.waitFor(() -> monitor(admPeer).contains("REMOVE:s:" + strSession + "/u:Node:GATEWAY/")
								&& !map("223").containsKey(strSession), 20000);
						sck.close();
						TestGateway.waitFor(() -> monitor(admPeer).contains("REMOVE:s:" + strEarly + "/"), 20000);
						// the same after a restart, when the group left is not joined yet
						stop(adm, "223");
						try (Socket sck2 = startEarly(adm, pipe)) {
							TestGateway.waitFor(() -> joined("223", 2), 20000);
							String strEarly2 = early();
							TestGateway.waitFor(() -> monitor(admPeer).contains("ADDED:s:" + strEarly2 + "/"), 20000);
						}
					}
				}
			} finally {
				if (peer != null)
					peer.destroyForcibly().waitFor();
				stop(adm, "223");
				gwA.setParameter("ReplicationConfigFile", "configuration/tcp.xml");
				gwA.setParameter("ReplicationUpdateDelay", "180");
				gwA.fillParameter();
			}
		}
	}
}
