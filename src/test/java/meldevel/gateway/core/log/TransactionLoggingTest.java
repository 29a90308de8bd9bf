/*
 * Checks that request and session records reach the GW_REQUEST and GW_SESSION tables, that a
 * restarted gateway closes sessions left open, that shutdown flushes queued records, and how the
 * response cleaner keeps, writes and archives responses. The database tests queue records through
 * the manager's loggers and poll the tables until rows appear, since writing happens later on the
 * logger thread. The restart test runs Restart in a child JVM with rewritten configuration and
 * drives it through its stdin and the database. The cleaner test builds its own manager over an
 * in-memory dictionary and needs no database.
 */
package meldevel.gateway.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meldevel.dictionary.Dictionary;
import com.meldevel.thread.ManageableThread;
import com.meldevel.thread.ThreadManager;

import meldevel.gateway.TestGateway;
import meldevel.gateway.TestGateway.Node;
import meldevel.gateway.core.GatewayConfiguration;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.component.ResponseCleaner;
import meldevel.gateway.subsystem.cluster.ClusterMessage;

/**
 * Transaction and session logging (DBTransactionLogger), closing sessions left open at start, the
 * flush at shutdown and the response cleaner.
 */
public class TransactionLoggingTest {
	/**
	 * Request 880803 is missing because only the cleaner test uses it, and that test never touches
	 * the database.
	 */
	private static final String CLEAN_SQL = "DELETE FROM GW_REQUEST WHERE REQUEST_ID IN (880801, 880802, 880804)";
	private static final String CLEAN_SESSION_SQL = "DELETE FROM GW_SESSION WHERE SESSION_ID LIKE 'T8-%'";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void commandAndSessionsAreLogged() throws Exception {
		GatewayManager mgr = TestGateway.start();
		TestGateway.sql(CLEAN_SQL, CLEAN_SESSION_SQL);
		try {
			String strSession;
			try (Node node = new Node("T8", 9100)) {
				strSession = node.session();
				node.call(node.request("ECHO", "1", null, "requestid", "880801"));
			}
			// a cluster call left without a response (timeout or send failure)
			MessageContext ctx = MessageContext.createMessageContext();
			ClusterMessage msg = new ClusterMessage();
			msg.setParameter("requestid", "880804");
			ctx.setRequest(msg);
			ctx.setRequestID("880804");
			// The request got a server request but no response, as a timed-out call leaves it; row
			// 880804 must be written anyway.
			ctx.addServerInfo().setServerRequest(new ClusterMessage(msg));
			mgr.getLogger().attachLogRecord(ctx);

			// session records queued as MessageChannel queues them at login, close and refusal
			Date dtLogin = new Date(System.currentTimeMillis() / 1000 * 1000 - 3723000);
			SessionContext sc = new SessionContext();
			sc.mstrSessionID = "T8-1";
			sc.mstrUserID = "1";
			sc.mstrUserName = "admin";
			sc.mstrAppName = mgr.getAppName();
			sc.mstrGatewayId = "201";
			sc.mstrAddress = "127.0.0.1";
			sc.mdtCreated = dtLogin;
			sc.mdtLogin = dtLogin;
			mgr.getSessionLogger().logBegin(sc);
			// Read back as CLOSE_REASON 4 once logEnd is written.
			sc.iReason = 4;
			mgr.getSessionLogger().logEnd(sc);
			// The clone gets its own id, so T8-1 and T8-2 make two rows; the assertions below
			// expect STATUS 1 for the closed one and 2 for the refused one.
			SessionContext scFault = sc.cloneSessionContext();
			scFault.mstrSessionID = "T8-2";
			scFault.mstrDescription = "Refused";
			mgr.getSessionLogger().logFault(scFault);

			try (Connection cn = TestGateway.db()) {
				// Rows appear only after the logger writes them, so the test polls up to 15 s for
				// all four before reading any.
				TestGateway.waitFor(() -> count(cn, "SELECT COUNT(*) FROM GW_REQUEST WHERE REQUEST_ID = 880801") == 1
						&& count(cn, "SELECT COUNT(*) FROM GW_SESSION WHERE SESSION_ID = 'T8-1' AND CLOSE_REASON = 4") == 1
						&& count(cn, "SELECT COUNT(*) FROM GW_SESSION WHERE SESSION_ID = 'T8-2'") == 1
						&& count(cn, "SELECT COUNT(*) FROM GW_REQUEST WHERE REQUEST_ID = 880804") == 1, 15000);
				ResultSet rs = cn.createStatement().executeQuery(
						"SELECT COMMAND, SESSION_ID, GATEWAY_ID, REQUEST, RESPONSE FROM GW_REQUEST WHERE REQUEST_ID = 880801");
				rs.next();
				// The command was sent as ECHO but is logged in lower case.
				assertEquals("echo", rs.getString(1));
				assertEquals(strSession, rs.getString(2));
				assertEquals("201", rs.getString(3));
				assertTrue(rs.getString(4), rs.getString(4).contains("requestid=880801"));
				assertTrue(rs.getString(5), rs.getString(5).contains("requestid=880801") && rs.getString(5).contains("Raw message :OK "));
				rs = cn.createStatement().executeQuery(
						"SELECT LOGIN_TIME, APP_ID, USER_NAME, STATUS FROM GW_SESSION WHERE SESSION_ID IN ('T8-1', 'T8-2') ORDER BY SESSION_ID");
				rs.next();
				assertEquals(new Timestamp(dtLogin.getTime()), rs.getTimestamp(1));
				assertEquals(1, rs.getInt(2));
				assertEquals("admin", rs.getString(3));
				assertEquals(1, rs.getInt(4));
				rs.next();
				assertEquals(2, rs.getInt(4));
			}
		} finally {
			TestGateway.sql(CLEAN_SQL, CLEAN_SESSION_SQL);
		}
	}

	/** Loggers draining one level at once take each record once; a record prints its hour of the day. */
	@Test
	public void recordsDetachOnceAndPrintTheHourOfDay() throws Exception {
		DefaultGatewayLogger logger = new DefaultGatewayLogger();
		// Level 0 drains with detachLogRecord() and level 1 with detachLogRecord(1); four
		// consumers race while this thread attaches 20000 records.
		for (int iLevel = 0; iLevel < 2; iLevel++) {
			int iL = iLevel;
			AtomicInteger count = new AtomicInteger();
			AtomicReference<Throwable> err = new AtomicReference<>();
			Thread[] thrs = new Thread[4];
			for (int i = 0; i < thrs.length; i++) {
				thrs[i] = new Thread(() -> {
					try {
						// Each consumer stops once 20000 records are counted across all of them or
						// one has thrown; any error also stops the producer loop.
						while (count.get() < 20000 && err.get() == null)
							if ((iL == 0 ? logger.detachLogRecord() : logger.detachLogRecord(iL)) != null)
								count.incrementAndGet();
					} catch (Throwable e) {
						err.set(e);
					}
				});
				thrs[i].start();
			}
			for (int i = 0; i < 20000 && err.get() == null; i++)
				logger.attachLogRecord(MessageContext.createMessageContext(), iL);
			for (Thread thr : thrs)
				thr.join();
			assertNull("level " + iL, err.get());
			assertEquals(20000, count.get());
		}
		MessageContext ctx = MessageContext.createMessageContext();
		// 15:04:05 must print as 15, not 03, so the record uses the hour of the day.
		ctx.setRequest(null, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse("01/02/2024 15:04:05"));
		assertTrue(ctx.toString(), ctx.toString().contains(",01/02/2024 15:04:05,"));
	}

	/**
	 * A second gateway (app GWTEST8, management port 8198, QueueGatewayLogger, its transaction
	 * logger running a session an hour) starts in a child JVM: it must close the app's session
	 * left open, and the management Shutdown must flush what was queued after the logger's first
	 * session.
	 */
	@Test
	public void restartClosesOpenSessionsAndShutdownFlushes() throws Exception {
		File dir = tmp.newFolder();
		new File(dir, "configuration/thread").mkdirs();
		// Each replace needs the exact text; if it is absent the child starts with the shipped
		// value unchanged.
		String strServer = new String(Files.readAllBytes(Paths.get("configuration/server.txt")), StandardCharsets.UTF_8)
				.replace("AppName = GATEWAY", "AppName = GWTEST8").replace("PortID = 8100", "PortID = 8198")
				.replace("EnableStatistic = 0", "EnableStatistic = 1")
				.replace("[Factory]\n", "[Factory]\n\tGatewayLoggerClass = meldevel.gateway.core.log.QueueGatewayLogger\n");
		Files.write(new File(dir, "configuration/server.txt").toPath(), strServer.getBytes(StandardCharsets.UTF_8));
		Files.copy(Paths.get("configuration/log4j.properties"), new File(dir, "configuration/log4j.properties").toPath());
		String strThread = new String(Files.readAllBytes(Paths.get("configuration/thread/TRANSACTION_LOGGER.txt")),
				StandardCharsets.UTF_8).replace("DelayTime = 1\n", "DelayTime = 3600\n");
		Files.write(new File(dir, "configuration/thread/TRANSACTION_LOGGER.txt").toPath(),
				strThread.getBytes(StandardCharsets.UTF_8));
		// App 108 is named GWTEST8 to match the child's app name, and T8-OPEN, opened a day ago
		// with status 0, is the session the child must close at start.
		TestGateway.sql(CLEAN_SQL, CLEAN_SESSION_SQL, "DELETE FROM GW_APP WHERE APP_ID = 108",
				"INSERT INTO GW_APP (APP_ID, NAME) VALUES (108, 'GWTEST8')",
				"INSERT INTO GW_SESSION (SESSION_ID, APP_ID, OPEN_TIME, STATUS) VALUES ('T8-OPEN', 108, SYSDATE-1, 0)");
		StringBuilder cp = new StringBuilder();
		// Entries are made absolute because the child runs in the temp directory.
		for (String str : System.getProperty("java.class.path").split(File.pathSeparator))
			cp.append(new File(str).getAbsolutePath()).append(File.pathSeparator);
		Process prc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(),
				Restart.class.getName()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "child.log")).start();
		try (Connection cn = TestGateway.db()) {
			// The child closes T8-OPEN with reason 6 and status 1 during start; up to 120 s is
			// allowed.
			TestGateway.waitFor(() -> count(cn,
					"SELECT COUNT(*) FROM GW_SESSION WHERE SESSION_ID = 'T8-OPEN' AND CLOSE_REASON = 6 AND STATUS = 1") == 1,
					120000);
			// Nothing has been queued yet, since the child waits for the newline below before
			// attaching 880802.
			assertEquals(0, count(cn, "SELECT COUNT(*) FROM GW_REQUEST WHERE REQUEST_ID = 880802"));
			prc.getOutputStream().write('\n');
			prc.getOutputStream().flush();
			// stopping the threads may take 60 s
			assertTrue("child did not end", prc.waitFor(180, TimeUnit.SECONDS));
			// A nonzero exit shows the child log; exit 3 means the child's logger was not a
			// QueueGatewayLogger.
			assertEquals(new String(Files.readAllBytes(new File(dir, "child.log").toPath())), 0, prc.exitValue());
			// Both rows can come only from the shutdown flush, because the next logger session is
			// an hour away.
			assertEquals(1, count(cn, "SELECT COUNT(*) FROM GW_REQUEST WHERE REQUEST_ID = 880802 AND COMMAND = 'echo'"));
			assertEquals(1, count(cn, "SELECT COUNT(*) FROM GW_SESSION WHERE SESSION_ID = 'T8-FLUSH' AND APP_ID = 108"));
		} finally {
			// Ends the child even when an assertion fails first.
			prc.destroyForcibly();
			TestGateway.sql(CLEAN_SQL, CLEAN_SESSION_SQL, "DELETE FROM GW_APP WHERE APP_ID = 108");
		}
	}

	/** The child JVM: starts as main does, then on a line from stdin queues a record of each kind and shuts down. */
	public static class Restart {
		public static void main(String[] args) throws Exception {
			GatewayManager mgr = new GatewayManager(new GatewayConfiguration());
			mgr.initSystem();
			// run blocks, so it gets its own thread while main goes on to wait for stdin.
			new Thread(mgr::run, "run").start();
			// Blocks until the parent writes its newline.
			System.in.read();
			while (mgr.getThread("TRANSACTION_LOGGER") == null)
				Thread.sleep(100);
			// its first session ends (with EnableStatistic the monitor says so)
			Method mthMonitor = ManageableThread.class.getDeclaredMethod("getMonitorText");
			mthMonitor.setAccessible(true);
			while (!((String) mthMonitor.invoke(mgr.getThread("TRANSACTION_LOGGER"))).contains("Session completed"))
				Thread.sleep(100);
			if (!(mgr.getLogger() instanceof QueueGatewayLogger))
				System.exit(3);
			MessageContext ctx = MessageContext.createMessageContext();
			ClusterMessage msg = new ClusterMessage();
			msg.setParameter("requestid", "880802");
			ctx.setRequest(msg);
			ctx.setRequestID("880802");
			ctx.setCommand("echo");
			ctx.setStatus(MessageContext.STATUS_SUCCESS);
			mgr.getLogger().attachLogRecord(ctx);
			SessionContext sc = new SessionContext();
			sc.mstrSessionID = "T8-FLUSH";
			sc.mstrAppName = mgr.getAppName();
			sc.mdtLogin = new Date();
			mgr.getSessionLogger().logBegin(sc);
			// the management port's Shutdown function
			Method mth = ThreadManager.class.getDeclaredMethod("shutdown");
			mth.setAccessible(true);
			mth.invoke(mgr);
		}
	}

	@Test
	public void cleanerWritesZipsAndMovesExpiredResponses() throws Exception {
		File dir = tmp.newFolder();
		// Responses are kept 300 s and backed up daily to a file named by hour, minute and second.
		String strConfig = "[T8]\n\t[Response]\n\t\tTempDir = " + dir + "/temp\n\t\tBackupDir = " + dir
				+ "/backup\n\t\tBackupData = All response\n\t\tBackupStyle = Daily\n"
				+ "\t\tBackupFileFormat = resp_$HH$MI$SS.txt\n\t\tKeepingDuration = 300\n";
		Dictionary dic = new Dictionary(new ByteArrayInputStream(strConfig.getBytes(StandardCharsets.UTF_8)));
		GatewayManager mgr = new GatewayManager(new GatewayConfiguration() {
			@Override
			public Dictionary getDictionary() {
				return dic;
			}
		});
		ResponseCleaner cleaner = new ResponseCleaner(mgr, "T8");
		cleaner.init();
		ClusterMessage msg = new ClusterMessage();
		msg.setParameter("requestid", "880803");
		// Backed up 1 s ago: younger than both 300 s and 30 days, so the first two passes keep it,
		// and only duration 0 removes it.
		msg.setBackupTime(System.currentTimeMillis() - 1000);
		cleaner.getResponseList().put("880803", msg);
		cleaner.process();
		assertFalse("kept for 300 s", cleaner.getResponseList().isEmpty());
		cleaner.setKeepingDuration(30 * 86400);
		cleaner.process();
		assertFalse("kept for 30 days", cleaner.getResponseList().isEmpty());
		// the last pass at shutdown
		cleaner.setKeepingDuration(0);
		cleaner.process();
		assertTrue(cleaner.getResponseList().isEmpty());
		File[] fls = new File(dir, "temp").listFiles();
		assertEquals(1, fls.length);
		// The removed response is written to the single file in temp.
		assertTrue(new String(Files.readAllBytes(fls[0].toPath())).startsWith("Unsuccessful response backup at"));
		// Over a second passes so $SS gives a new file name; the next pass then zips the old file
		// into backup and deletes it.
		Thread.sleep(1100);
		cleaner.process(); // a new file name: the old one is zipped and moved
		assertFalse(fls[0].exists());
		File fl = Files.walk(new File(dir, "backup").toPath()).filter(p -> p.toString().endsWith(".gz")).findFirst().get().toFile();
		assertEquals(fls[0].getName() + ".gz", fl.getName());
		try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(fl.toPath()))) {
			// ISO-8859-1 maps every byte to a character, so the search for 880803 works whatever
			// bytes the file holds.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("880803"));
		}
	}

	/**
	 * Reads the first column of the first row, so the query must return at least one row.
	 */
	private static int count(Connection cn, String strSQL) throws Exception {
		try (ResultSet rs = cn.createStatement().executeQuery(strSQL)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
