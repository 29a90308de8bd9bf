/*
 * Exercises the gateway's own database classes (session logger, data layer, exporter and sequence
 * manager) against the test database, using the gateway that TestGateway starts once per JVM. The
 * helpers value and update open a fresh connection for each call and bind positional parameters
 * with setObject; value reads the first column of the first row, and update runs an update. Each
 * test seeds rows with recognisable keys (H23- session ids, request id -2301, sequence
 * H23_TEST_SEQ) and deletes them in a finally block, so a failed assertion still leaves the shared
 * database clean.
 */
package meldevel.gateway;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;


import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.component.GWDataLayer;
import meldevel.gateway.core.gw.DBSessionLogger;
import meldevel.gateway.thread.GatewayExporter;
import meldevel.gateway.util.DBSequenceManager;

/** The gateway's SQL through the Oracle stand-in (JDBC layer over MariaDB), driven by its own classes. */
public class DatabaseTest {
	private static GatewayManager mgr;

	/**
	 * TestGateway.start hands back the same manager on later calls, so this class shares one
	 * running gateway with the other test classes in the JVM.
	 */
	@BeforeClass
	public static void start() throws Exception {
		mgr = TestGateway.start();
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query yields no row;
	 * any further rows are ignored.
	 */
	private static String value(String strSQL, Object... params) throws Exception {
		try (Connection cn = TestGateway.db(); PreparedStatement stmt = cn.prepareStatement(strSQL)) {
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void update(String strSQL, Object... params) throws Exception {
		try (Connection cn = TestGateway.db(); PreparedStatement stmt = cn.prepareStatement(strSQL)) {
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
	}

	/**
	 * Logs two open sessions, ages them by 10 and 40 days, and checks that updateUnclosedSession
	 * closes only the one inside the last 30 days.
	 */
	@Test
	public void sessionLoggedThenUnclosedOfLast30DaysClosed() throws Exception {
		DBSessionLogger logger = new DBSessionLogger(mgr);
		GWDataLayer layer = new GWDataLayer(mgr, mgr.getDefaultGroup());
		try (Connection cn = mgr.getConnection()) {
			logger.setConnection(cn);
			for (String strId : new String[] { "H23-10D", "H23-40D" })
				logger.logBeginSession(strId, "9", "h23user", "201", "10.0.0.23", "GATEWAY", new Date(), null);
			// The columns are concatenated into one string so a single value() call checks them
			// all; a session just logged is stored with STATUS 0, and the second argument "9"
			// lands in USER_ID.
			assertEquals("1 9 h23user 201 10.0.0.23 0", value("SELECT APP_ID||' '||USER_ID||' '||USER_NAME||' '||GATEWAY_ID||' '"
					+ "||CLIENT_ADDRESS||' '||STATUS FROM GW_SESSION WHERE SESSION_ID = ? AND OPEN_TIME IS NOT NULL", "H23-10D"));
			// Moving OPEN_TIME back in the database tests the 30-day window without waiting; these
			// updates run on their own connections, apart from the logger's.
			update("UPDATE GW_SESSION SET OPEN_TIME = OPEN_TIME - INTERVAL ? DAY WHERE SESSION_ID = ?", 10, "H23-10D");
			update("UPDATE GW_SESSION SET OPEN_TIME = OPEN_TIME - INTERVAL ? DAY WHERE SESSION_ID = ?", 40, "H23-40D");
			layer.init();
			layer.updateUnclosedSession();
			// The 10-day-old session now has a close time, close reason 6 and status 1.
			assertEquals("6 1", value("SELECT CLOSE_REASON||' '||STATUS FROM GW_SESSION WHERE SESSION_ID = ? AND CLOSE_TIME IS NOT NULL", "H23-10D"));
			// The 40-day-old session is outside the window, so it keeps status 0 and has no close
			// reason.
			assertEquals("0", value("SELECT STATUS FROM GW_SESSION WHERE SESSION_ID = ? AND CLOSE_REASON IS NULL", "H23-40D"));
		} finally {
			// free runs even when an earlier step failed; the LIKE pattern removes both seeded
			// sessions.
			layer.free();
			update("DELETE FROM GW_SESSION WHERE SESSION_ID LIKE ?", "H23-%");
		}
	}

	@Test
	public void userRightReadOnAGivenConnection() throws Exception {
		// The layer gets a connection directly and skips init; user 1 on gateway 201 is expected
		// to hold exactly the echo command.
		GWDataLayer layer = new GWDataLayer(mgr, mgr.getDefaultGroup());
		try {
			layer.setConnection(mgr.getConnection());
			assertEquals("[echo]", layer.queryUserRight("1", "201").mvtGrantedCommand.toString());
		} finally {
			layer.free();
		}
	}

	@Test
	public void prepareExportStatusAdvancesSequence() throws Exception {
		Connection cn = TestGateway.db();
		// The anonymous subclass sets the exporter's fields in an instance initialiser and points
		// it at a connection the test owns and closes.
		GatewayExporter exporter = new GatewayExporter() {
			{
				mcnMain = cn;
				mstrFileFormat = "H23_$date_$sequence.txt";
				mstrSeqFormat = "000";
				mstrFilterCondition = "USER_NAME = 'h23export'";
				miMaxRecord = 100;
				miMinSeq = 1;
				miMaxSeq = 999;
				// With ExpectedSeq 7 and format 000, the first file is named
				// H23_<yyyyMMdd>_007.txt and the expected sequence then moves to 8.
				miExpectedSeq = 7;
			}
		};
		try {
			// One request row that matches the filter USER_NAME = 'h23export'; its negative id
			// keeps it apart from rows the gateway creates.
			update("INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, USER_NAME) VALUES (?, SYSDATE, ?)", -2301, "h23export");
			exporter.prepareDataExport();
			assertEquals("8", exporter.getParameter("ExpectedSeq"));
			// The export links the request row to its file row through EXP_FILE_ID.
			String strFileId = value("SELECT EXP_FILE_ID FROM GW_REQUEST WHERE REQUEST_ID = ?", -2301);
			assertEquals("H23_" + new java.text.SimpleDateFormat("yyyyMMdd").format(new Date()) + "_007.txt",
					value("SELECT FILE_NAME FROM GW_FILE_EXCHANGE WHERE FILE_ID = ? AND STATUS = 1", strFileId));
			// A second run with no new rows added leaves the sequence at 8.
			exporter.prepareDataExport();
			assertEquals("8", exporter.getParameter("ExpectedSeq"));
		} finally {
			cn.close();
			// The file row is deleted first, because it is found through the request's
			// EXP_FILE_ID.
			update("DELETE FROM GW_FILE_EXCHANGE WHERE FILE_ID IN (SELECT EXP_FILE_ID FROM GW_REQUEST WHERE REQUEST_ID = ?)", -2301);
			update("DELETE FROM GW_REQUEST WHERE REQUEST_ID = ?", -2301);
		}
	}

	@Test
	public void missingSequenceCreatedAndReadAsLong() throws Exception {
		try {
			// Sequence name, start value and step; a start above Integer.MAX_VALUE checks that
			// values come back as long: 3000000000, then 3000000002 with step 2.
			DBSequenceManager seq = new DBSequenceManager(mgr, "H23_TEST_SEQ", 3000000000L, 2);
			assertEquals(3000000000L, seq.nextValue());
			assertEquals(3000000002L, seq.nextValue());
		} finally {
			// IF EXISTS keeps the cleanup from failing when the sequence was never created.
			TestGateway.sql("DROP SEQUENCE IF EXISTS H23_TEST_SEQ");
		}
	}
}
