package meldevel.gateway;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;

import com.meldevel.transport.Packet;

import meldevel.gateway.core.GatewayConfiguration;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.Gateway;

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
			sck = new Socket("127.0.0.1", MANAGEMENT_PORT);
			os = new ObjectOutputStream(sck.getOutputStream());
			os.flush();
		}

		public Admin(String strUser, String strPassword) throws Exception {
			this();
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
}
