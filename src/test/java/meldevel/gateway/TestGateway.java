package meldevel.gateway;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.DriverManager;

import com.meldevel.transport.Packet;

import meldevel.gateway.core.GatewayConfiguration;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.subsystem.cluster.ClusterMessage;
import meldevel.gateway.subsystem.cluster.TokenGenerator;
import meldevel.gateway.subsystem.cluster.dispatcher.ClusterSocket;

/**
 * Starts, once per test JVM, the gateway the way GatewayManager.main does, on the shipped
 * configuration and the test database (database/mariadb.sh start), and talks to its ports.
 */
public class TestGateway {
	public static final int MANAGEMENT_PORT = 8100;
	public static final String DB_URL = "jdbc:oraclemode:mariadb://127.0.0.1:" + System.getenv().getOrDefault("GW_DB_PORT", "3307") + "/gateway";
	private static GatewayManager manager;

	public static synchronized GatewayManager start() throws Exception {
		if (manager == null) {
			GatewayManager mgr = new GatewayManager(new GatewayConfiguration());
			mgr.initSystem();
			Thread thr = new Thread(mgr::run, "TestGateway");
			thr.setDaemon(true);
			thr.start();
			manager = mgr;
			waitFor(() -> mgr.getThread("201") instanceof Gateway && ((Gateway) mgr.getThread("201")).getState() == 1, 20000);
		}
		return manager;
	}

	public interface Condition {
		boolean met() throws Exception;
	}

	public static void waitFor(Condition cond, long lTimeout) throws Exception {
		long lEnd = System.currentTimeMillis() + lTimeout;
		while (!cond.met()) {
			if (System.currentTimeMillis() > lEnd)
				throw new AssertionError("condition not met in " + lTimeout + " ms");
			Thread.sleep(100);
		}
	}

	/** Runs GatewayManager.main on strConfig in a child JVM, its output in strLog, and waits for iPort to accept. */
	public static Process startChild(String strConfig, String strLog, int iPort) throws Exception {
		Process proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				GatewayManager.class.getName(), strConfig).redirectErrorStream(true).redirectOutput(new File(strLog)).start();
		waitFor(() -> {
			try (Socket sck = new Socket("127.0.0.1", iPort)) {
				return true;
			} catch (Exception ex) {
				return false;
			}
		}, 30000);
		return proc;
	}

	public static Connection db() throws Exception {
		Class.forName("dbstandin.OracleModeDriver");
		return DriverManager.getConnection(DB_URL, "gateway", "gateway");
	}

	public static void sql(String... statements) throws Exception {
		try (Connection cn = db()) {
			for (String str : statements)
				cn.createStatement().execute(str);
		}
	}

	/** A management client: one serialized Packet per request and per response. */
	public static class Admin implements AutoCloseable {
		private final Socket sck;
		private final ObjectOutputStream os;
		private ObjectInputStream is;

		public Admin() throws Exception {
			this(MANAGEMENT_PORT);
		}

		public Admin(int iPort) throws Exception {
			sck = new Socket("127.0.0.1", iPort);
			os = new ObjectOutputStream(sck.getOutputStream());
			os.flush();
		}

		public Admin(String strUser, String strPassword) throws Exception {
			this(MANAGEMENT_PORT, strUser, strPassword);
		}

		public Admin(int iPort, String strUser, String strPassword) throws Exception {
			this(iPort);
			Packet pck = call("Login", "Username", strUser, "Password", strPassword);
			if (!"OK".equals(pck.getString("Status")))
				throw new AssertionError(pck.getString("Message"));
		}

		public Packet call(String strFunction, String... keyValues) throws Exception {
			Packet pck = new Packet();
			pck.setString("Function", strFunction);
			for (int i = 0; i < keyValues.length; i += 2)
				pck.setString(keyValues[i], keyValues[i + 1]);
			os.writeObject(pck);
			os.flush();
			if (is == null)
				is = new ObjectInputStream(sck.getInputStream());
			return (Packet) is.readObject();
		}

		public void close() throws Exception {
			sck.close();
		}
	}

	/** A cluster node on the project's ClusterSocket, logged in (node name and token) to a ClusterListener gateway. */
	public static class Node implements ClusterSocket.Callback, AutoCloseable {
		public final ClusterSocket sck = new ClusterSocket();
		/** The answer to the login. */
		public final ClusterMessage connected;
		private int miRequest;

		public Node(String strNode, int iPort) throws Exception {
			this(strNode, iPort, new TokenGenerator(strNode).getToken());
		}

		public Node(String strNode, int iPort, String strToken) throws Exception {
			sck.setHost("127.0.0.1");
			sck.setPort(iPort);
			sck.setTimeout(20000);
			sck.setCallback(this);
			sck.Connect();
			connected = sck.sendMessage(message(null, "command", "connect", "node", strNode, "token", strToken));
		}

		/** The session of the login, which must have been accepted. */
		public String session() {
			assertEquals("0", connected.getParameter("status"));
			return (String) connected.getParameter("session");
		}

		public static ClusterMessage message(GatewayMessage raw, String... keyValues) {
			return put(new ClusterMessage(raw), keyValues);
		}

		private static ClusterMessage put(ClusterMessage msg, String... keyValues) {
			for (int i = 0; i < keyValues.length; i += 2)
				msg.setParameter(keyValues[i], keyValues[i + 1]);
			return msg;
		}

		/** A request in the session for the server (of type ECHO) with the next request id; keyValues add or replace parameters. */
		public ClusterMessage request(String strCommand, String strServerId, GatewayMessage raw, String... keyValues) {
			return put(message(raw, "command", strCommand, "session", session(), "requestid", String.valueOf(++miRequest),
					"serverid", strServerId, "$server_type", "ECHO"), keyValues);
		}

		/** Sends the message and returns the next answer. */
		public ClusterMessage call(ClusterMessage msg) throws Exception {
			sck.postMessage(msg);
			return reply();
		}

		/** The next message past the status pushes. */
		public ClusterMessage reply() throws Exception {
			ClusterMessage rsp;
			do
				rsp = new ClusterMessage(sck.getInputStream());
			while ("updateSystemInfo".equals(rsp.getParameter("command")));
			return rsp;
		}

		/** Asserts that the gateway closes the connection, after status pushes at most (a read time-out fails). */
		public void assertClosed() throws Exception {
			try {
				while (true)
					assertEquals("updateSystemInfo", new ClusterMessage(sck.getInputStream()).getParameter("command"));
			} catch (SocketException e) {
				// the end of the stream (ClusterMessage reports a reset) or a reset
			}
		}

		public void onReceiptMessage(ClusterMessage msg) {
		}

		public void throwException(Exception ex) {
		}

		public void close() throws Exception {
			sck.Disconnect();
		}
	}
}
