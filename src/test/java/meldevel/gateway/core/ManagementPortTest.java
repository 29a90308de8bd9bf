/*
 * Drives the management port as a client would. Each test opens Admin sessions over a socket,
 * sends function packets, and checks the Status and Message of each reply, while reading or
 * changing what lies behind them: database rows, configuration files and cluster connections. ok
 * and refused wrap the common reply checks; query and execute bind string parameters on a
 * connection of their own; status parses the ListThread output; restart stops a thread, waits for
 * status 0 and starts it again. Tests that change shared state (passwords, policies, ports, files,
 * registered objects) put it back in finally, since every test class in the JVM uses the same
 * gateway.
 */
package meldevel.gateway.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meldevel.transport.Packet;

import meldevel.gateway.TestGateway;
import meldevel.gateway.TestGateway.Admin;
import meldevel.gateway.TestGateway.Node;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;

/** The management port jobs, each through a real socket to the gateway TestGateway starts. */
public class ManagementPortTest {
	/**
	 * Start of the refusal text for a user who lacks the right; refused matches it as a prefix.
	 */
	private static final String DENIED = "You do not have the right";

	@BeforeClass
	public static void start() throws Exception {
		TestGateway.start();
	}

	/**
	 * Asserts status OK, showing the server's Message if it fails, and returns the packet so a
	 * field can be read in the same expression.
	 */
	private static Packet ok(Packet pck) {
		assertEquals(pck.getString("Message"), "OK", pck.getString("Status"));
		return pck;
	}

	/**
	 * Requires ERROR and a message that starts with the expected text, so trailing detail may
	 * vary.
	 */
	private static void refused(Packet pck, String strMessage) {
		assertEquals("ERROR", pck.getString("Status"));
		assertTrue(pck.getString("Message"), pck.getString("Message").startsWith(strMessage));
	}

	private static String query(String strSQL, String... params) throws Exception {
		try (Connection cn = TestGateway.db(); PreparedStatement stmt = cn.prepareStatement(strSQL)) {
			for (int i = 0; i < params.length; i++)
				stmt.setString(i + 1, params[i]);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void execute(String strSQL, String... params) throws Exception {
		try (Connection cn = TestGateway.db(); PreparedStatement stmt = cn.prepareStatement(strSQL)) {
			for (int i = 0; i < params.length; i++)
				stmt.setString(i + 1, params[i]);
			stmt.executeUpdate();
		}
	}

	/**
	 * Rebuilds the objects that getSystemInfo and getGatewayInfo send as serialized byte arrays.
	 */
	private static Object deserialize(byte[] bt) throws Exception {
		try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bt))) {
			return is.readObject();
		}
	}

	// the status column of a thread in ListThread
	private static String status(Admin adm, String strThreadID) throws Exception {
		// Each ListThread line is tab-separated: id, name, class, startup type, status, error
		// flag, so index 4 is the status. Matching the id plus a tab keeps 201 from matching a
		// longer id. Returns null when the thread is not listed.
		for (String strLine : ok(adm.call("ListThread")).getString("ThreadList").split("\n"))
			if (strLine.startsWith(strThreadID + "\t"))
				return strLine.split("\t")[4];
		return null;
	}

	/**
	 * Waiting up to 10 s for status 0 means the start is sent only after the stop has taken
	 * effect.
	 */
	private static void restart(Admin adm, String strThreadID) throws Exception {
		ok(adm.call("StopThread", "ThreadID", strThreadID));
		TestGateway.waitFor(() -> "0".equals(status(adm, strThreadID)), 10000);
		ok(adm.call("StartThread", "ThreadID", strThreadID));
	}

	@Test
	public void login() throws Exception {
		// The wrong password and the unknown user are both refused on the same connection before
		// the valid login succeeds; admin has id 1, and the reply names the extension class.
		try (Admin adm = new Admin()) {
			refused(adm.call("Login", "Username", "admin", "Password", "wrong"), "Password is incorrect");
			refused(adm.call("Login", "Username", "nobody", "Password", "x"), "User does not exist or is inactive");
			Packet pck = ok(adm.call("Login", "Username", "admin", "Password", "admin"));
			assertEquals("1", pck.getString("UserID"));
			assertEquals(GatewayThreadProcessor.class.getName(), pck.getString("ExtensionBean"));
		}
	}

	// sets a global password policy; the policy cache and the user cache are read again
	private static void policy(String strName, String strValue) throws Exception {
		// The policy lives in AM_GLOBAL_PROPERTY. Setting the CONFIGURATION_LAST_CHANGED stamp to
		// a new unique value lets checkConfigurationChange see a change, and syncData(true) then
		// reloads the gateway's data.
		execute("UPDATE AM_GLOBAL_PROPERTY SET VALUE = ? WHERE NAME = ?", strValue, strName);
		execute("UPDATE AP_PARAM SET PAR_VALUE = ? WHERE PAR_TYPE = 'SYSTEM' AND PAR_NAME = 'CONFIGURATION_LAST_CHANGED'", "P-" + System.nanoTime());
		try (Connection cn = TestGateway.db()) {
			GatewayAuthenticator.checkConfigurationChange(cn);
		}
		TestGateway.start().syncData(true);
	}

	@Test
	public void changePasswordAndExpiry() throws Exception {
		// This admin session stays open across the password change, and later calls on it still
		// succeed.
		try (Admin adm = new Admin("admin", "admin")) {
			assertEquals("N", adm.call("Login", "Username", "admin", "Password", "admin").getString("PasswordExpired"));
			ok(adm.call("ChangePassword", "OldPassword", "admin", "NewPassword", "s3cret-1"));
			// A fresh connection must use the new password; the old one is refused.
			refused(new Admin().call("Login", "Username", "admin", "Password", "admin"), "Password is incorrect");
			new Admin("admin", "s3cret-1").close();
			// With a minimum length of 12, s3cret-2 (8 characters) is refused.
			policy("MINIMUM_PASSWORD_LENGTH", "12");
			refused(adm.call("ChangePassword", "OldPassword", "s3cret-1", "NewPassword", "s3cret-2"), "Password must be at least 12 characters long");
			// guest's password is 10 days old
			execute("UPDATE AM_USER SET MODIFIED_PASSWORD = SYSDATE - 10 WHERE USER_NAME = 'guest'");
			// An expiry of 5 days against a 10-day-old password makes guest's login report
			// PasswordExpired Y.
			policy("PASSWORD_EXPIRE_DURATION", "5");
			assertEquals("Y", new Admin().call("Login", "Username", "guest", "Password", "guest").getString("PasswordExpired"));
		} finally {
			// Puts back admin's stored password hash and resets both password ages, then turns
			// both policies off with 0.
			execute("UPDATE AM_USER SET PASSWORD = 'd0b8843a315ba107dd2edcd47a66013be028ab0f', MODIFIED_PASSWORD = SYSDATE WHERE USER_NAME = 'admin'");
			execute("UPDATE AM_USER SET MODIFIED_PASSWORD = SYSDATE WHERE USER_NAME = 'guest'");
			policy("MINIMUM_PASSWORD_LENGTH", "0");
			policy("PASSWORD_EXPIRE_DURATION", "0");
		}
	}

	@Test
	public void listThreads() throws Exception {
		// Two sessions, one per user, so the same call can be seen both granted and refused.
		try (Admin adm = new Admin("admin", "admin"); Admin guest = new Admin("guest", "guest")) {
			String str = ok(adm.call("ListThread")).getString("ThreadList");
			// Listener 201 has startup type 1, is running (1) and has no error (N).
			assertTrue(str, str.contains("201\tClusterListener\tmeldevel.gateway.subsystem.cluster.listener.ClusterListener\t1\t1\tN\n"));
			assertTrue(str, str.contains("101\tEchoDispatcher\t"));
			refused(guest.call("ListThread"), DENIED);
		}
	}

	/**
	 * True when something on the local host accepts a TCP connection on the port; used to see
	 * whether the cluster listener is up.
	 */
	private static boolean listening(int iPort) {
		try (Socket sck = new Socket("127.0.0.1", iPort)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void stopAndStart() throws Exception {
		try (Admin adm = new Admin("admin", "admin"); Admin guest = new Admin("guest", "guest")) {
			// The refused guest call must not stop the thread; admin's stop closes port 9100 once
			// the status reaches 0.
			refused(guest.call("StopThread", "ThreadID", "201"), DENIED);
			ok(adm.call("StopThread", "ThreadID", "201"));
			TestGateway.waitFor(() -> "0".equals(status(adm, "201")), 10000);
			assertFalse(listening(9100));
			refused(guest.call("StartThread", "ThreadID", "201"), DENIED);
			ok(adm.call("StartThread", "ThreadID", "201"));
			// After the start, the port opens again and the status goes back to 1.
			TestGateway.waitFor(() -> listening(9100), 10000);
			assertEquals("1", status(adm, "201"));
		}
	}

	@Test
	public void databaseParameter() throws Exception {
		// Thread 201 keeps Port in GW_GATEWAY_PARAM, so an update can be checked in the database.
		String strPort = "SELECT VALUE FROM GW_GATEWAY_PARAM WHERE GATEWAY_ID = 201 AND NAME = 'Port'";
		try (Admin adm = new Admin("admin", "admin"); Admin guest = new Admin("guest", "guest")) {
			refused(guest.call("ViewParameter", "ThreadID", "201"), DENIED);
			refused(guest.call("UpdateParameter", "ThreadID", "201", "Parameter", "Port = 9101"), DENIED);
			assertTrue(ok(adm.call("ViewParameter", "ThreadID", "201")).getString("Parameter").contains("Port = 9100\n"));
			try {
				// The new port takes effect only after a restart; 9101 then accepts connections
				// and 9100 is closed.
				ok(adm.call("UpdateParameter", "ThreadID", "201", "Parameter", "Port = 9101"));
				assertEquals("9101", query(strPort));
				restart(adm, "201");
				TestGateway.waitFor(() -> listening(9101), 10000);
				assertFalse(listening(9100));
			} finally {
				// Puts the port back and restarts even when an assertion failed, so later tests
				// find the listener on 9100.
				ok(adm.call("UpdateParameter", "ThreadID", "201", "Parameter", "Port = 9100"));
				restart(adm, "201");
				TestGateway.waitFor(() -> listening(9100), 10000);
			}
			assertEquals("9100", query(strPort));
		}
	}

	// the number of queue monitor (306) sessions in its monitor
	private static int sessions(Admin adm) throws Exception {
		// Counts the SERVER QUEUE headers in the monitor text; with limit -1, trailing empty
		// pieces are kept, so n headers always give n+1 pieces.
		return ok(adm.call("GetMonitor", "ThreadID", "306")).getString("Monitor").split("---- SERVER QUEUE ----", -1).length - 1;
	}

	@Test
	public void fileParameter() throws Exception {
		// Thread 306 keeps its parameters in this file; the original bytes are written back in the
		// outer finally.
		Path pth = Paths.get("configuration/thread/306_QueueMonitorThread.txt");
		byte[] btOld = Files.readAllBytes(pth);
		try (Admin adm = new Admin("admin", "admin")) {
			try {
				assertTrue(ok(adm.call("ViewParameter", "ThreadID", "306")).getString("Parameter").contains("MonitorMessageQueue = Y\n"));
				// The update is written into the file as a tab-indented name = value line.
				ok(adm.call("UpdateParameter", "ThreadID", "306", "Parameter", "DelayTime = 1"));
				assertTrue(new String(Files.readAllBytes(pth)).contains("\tDelayTime = 1\n"));
				// The count is taken before the start so the wait checks for growth, not a total.
				int iSessions = sessions(adm);
				ok(adm.call("StartThread", "ThreadID", "306"));
				// a session at the start and one a second later
				TestGateway.waitFor(() -> sessions(adm) >= iSessions + 2, 5000);
			} finally {
				// The thread is stopped and its delay set back to 60 before the file bytes are
				// restored.
				ok(adm.call("StopThread", "ThreadID", "306"));
				TestGateway.waitFor(() -> "0".equals(status(adm, "306")), 10000);
				ok(adm.call("UpdateParameter", "ThreadID", "306", "Parameter", "DelayTime = 60"));
			}
		} finally {
			Files.write(pth, btOld);
		}
	}

	@Test
	public void loggingParameter() throws Exception {
		Path pth = Paths.get("configuration/log4j.properties");
		byte[] btOld = Files.readAllBytes(pth);
		try (Admin adm = new Admin("admin", "admin")) {
			// The CONFIGURATION thread exposes the logging properties file as a single parameter.
			String str = ok(adm.call("ViewParameter", "ThreadID", "CONFIGURATION")).getString("Parameter");
			assertTrue(str, str.startsWith("Logging properties = # Logging"));
			// Appends a logger line; the literal backslash-n in the request becomes a newline in
			// the file, and the new level takes effect in this JVM.
			ok(adm.call("UpdateParameter", "ThreadID", "CONFIGURATION", "Parameter", str.trim() + "\\nlog4j.logger.issue5=DEBUG"));
			assertTrue(new String(Files.readAllBytes(pth)).endsWith("\nlog4j.logger.issue5=DEBUG"));
			assertEquals(org.apache.log4j.Level.DEBUG, org.apache.log4j.Logger.getLogger("issue5").getLevel());
		} finally {
			Files.write(pth, btOld);
		}
	}

	@Test
	public void systemAndGatewayInfo() throws Exception {
		try (Admin adm = new Admin("admin", "admin")) {
			SystemInformation si = (SystemInformation) deserialize(ok(adm.call("getSystemInfo")).getByteArray("SYSTEM"));
			assertEquals(System.getProperty("java.vm.name"), si.VMName);
			// The uptime must be positive and no larger than this JVM's, because the gateway runs
			// in this JVM.
			assertTrue(si.Uptime > 0 && si.Uptime <= ManagementFactory.getRuntimeMXBean().getUptime());
			GatewayInformation gi = (GatewayInformation) deserialize(ok(adm.call("getGatewayInfo")).getByteArray("GATEWAY"));
			// The reported queue IN size matches the running manager's queue.
			assertEquals(TestGateway.start().getQueueIN().getQueueSize(), gi.QueueINSize);
		}
		// A processor on a manager that was built but never given initSystem throws on both info
		// calls, with these messages.
		GatewayThreadProcessor prc = new GatewayThreadProcessor(new GatewayManager(new GatewayConfiguration()));
		try {
			prc.getSystemInfo();
			throw new AssertionError();
		} catch (Exception e) {
			assertEquals("System does not supported getSystemInfo", e.getMessage());
		}
		try {
			prc.getGatewayInfo();
			throw new AssertionError();
		} catch (Exception e) {
			assertEquals("System does not supported getGatewayInfo", e.getMessage());
		}
	}

	@Test
	public void killSession() throws Exception {
		// A cluster node logs in to the listener on 9100 to create a session to kill.
		try (Node node = new Node("GATEWAY", 9100); Admin adm = new Admin("admin", "admin"); Admin guest = new Admin("guest", "guest")) {
			String strSession = node.session();
			refused(guest.call("killSession", "SessionId", strSession), DENIED);
			assertEquals("Session '" + strSession + "' has been killed",
					ok(adm.call("killSession", "SessionId", strSession)).getString("Message"));
			// After the kill, the gateway closes the node's connection, and a second kill of the
			// same session is refused.
			node.assertClosed();
			refused(adm.call("killSession", "SessionId", strSession), "Session '" + strSession + "' does not exist or already be killed");
		}
	}

	@Test
	public void killSessionByUser() throws Exception {
		try (Node node = new Node("GATEWAY", 9100); Admin adm = new Admin("admin", "admin"); Admin guest = new Admin("guest", "guest")) {
			// node.session() asserts that the login was accepted before the kill is tried.
			node.session();
			refused(guest.call("killSessionByUser", "Username", "Node:GATEWAY", "Gateway", "ClusterListener"), DENIED);
			// Naming a gateway other than the one holding the session is refused by that gateway's
			// name.
			refused(adm.call("killSessionByUser", "Username", "Node:GATEWAY", "Gateway", "EchoDispatcher"), "Gateway 'EchoDispatcher' does not exist");
			// Exactly one session matches user node:gateway on ClusterListener; the repeat finds
			// none.
			assertEquals("1 session(s) of user node:gateway have been killed",
					ok(adm.call("killSessionByUser", "Username", "node:gateway", "Gateway", "ClusterListener")).getString("Message"));
			refused(adm.call("killSessionByUser", "Username", "node:gateway", "Gateway", "ClusterListener"), "There is no session of user id node:gateway");
		}
	}

	@Test
	public void registerThread() throws Exception {
		// Highest object id before the test; every row above it is deleted in finally.
		String strMax = query("SELECT MAX(OBJECT_ID) FROM AM_OBJECT");
		try (Admin adm = new Admin("admin", "admin")) {
			// Registration creates a gateway object of type G and one object for each thread,
			// named GATEWAY.<id>; thread 101 gets four rights.
			ok(adm.call("extension", "ACTION", "btnRegisterThread"));
			assertEquals("G", query("SELECT OBJ_TYPE FROM AM_OBJECT WHERE NAME = ?", "CORE GATEWAY"));
			assertEquals("EchoDispatcher", query("SELECT DESCRIPTION FROM AM_OBJECT WHERE NAME = ?", "GATEWAY.101"));
			assertEquals("4", query("SELECT COUNT(*) FROM AM_OBJECT O, AM_OBJECT_RIGHT R WHERE O.OBJECT_ID = R.OBJECT_ID AND O.NAME = ?", "GATEWAY.101"));
			// Row counts and the next sequence value are taken before a second registration, which
			// must add no rows.
			String strRows = query("SELECT COUNT(*) FROM AM_OBJECT_RIGHT");
			String strNext = query("SELECT AM_OBJECT_SEQ.NEXTVAL FROM DUAL");
			String strObjects = query("SELECT COUNT(*) FROM AM_OBJECT");
			assertEquals("OK", ok(adm.call("extension", "ACTION", "btnRegisterThread")).getString("Message"));
			assertEquals(strRows, query("SELECT COUNT(*) FROM AM_OBJECT_RIGHT"));
			assertEquals(strObjects, query("SELECT COUNT(*) FROM AM_OBJECT"));
			// the lookup finds every registered thread, so no id is drawn for a new row
			assertEquals(Long.parseLong(strNext) + 1, Long.parseLong(query("SELECT AM_OBJECT_SEQ.NEXTVAL FROM DUAL")));
		} finally {
			execute("DELETE FROM AM_OBJECT_RIGHT WHERE OBJECT_ID > ?", strMax);
			execute("DELETE FROM AM_OBJECT WHERE OBJECT_ID > ?", strMax);
		}
	}
}
