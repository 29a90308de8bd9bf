/*
 * Runs sample background threads loaded by one gateway started for the class: a test seeds
 * database rows, points the thread's directories at temporary folders, sets and checks parameters
 * through load, runs one session and checks the files, rows and stored parameters it leaves. load
 * records the sample file's bytes and the thread, and restore writes those bytes back and reloads
 * the thread after each test, since a session may store values into the file. Each test uses its
 * own range of ids and deletes it in a finally block. The thread starter, queue monitor and
 * capacity detector tests drive the admin calls, the logger's queue and the partition generator
 * directly.
 */
package meldevel.gateway.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meldevel.thread.ManageableThread;

import meldevel.gateway.TestGateway;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.log.GatewayLogger;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.QueueIN;

/**
 * One session of each sample thread of configuration/thread/ (301-307), as loaded by the
 * started gateway, on rows and folders made for it.
 */
public class BackgroundThreadTest {
	/**
	 * Each test gets fresh folders that JUnit deletes after it, so output from one test never
	 * reaches another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by all tests; set once by start.
	 */
	private static GatewayManager mgr;
	/**
	 * JUnit builds a new instance per test, so these start null and restore acts only after a test
	 * called load.
	 */
	private ManageableThread mthr;
	private Path mpth;
	private byte[] mbtFile;

	@BeforeClass
	public static void start() throws Exception {
		mgr = TestGateway.start();
	}

	/** The loaded sample thread of that file, with the given parameters filled and checked. */
	private ManageableThread load(String strFile, Object... params) throws Exception {
		// Kept so restore can write the original bytes back to the same path.
		mpth = Paths.get("configuration/thread", strFile);
		mbtFile = Files.readAllBytes(mpth);
		// The thread id is the file name's first three characters, e.g. "301_CsvExporter.txt"
		// gives "301".
		mthr = mgr.getThread(strFile.substring(0, 3));
		// params alternate name and value; an odd count makes params[i + 1] throw.
		for (int i = 0; i < params.length; i += 2)
			mthr.setParameter((String) params[i], params[i + 1]);
		// Filled before validating, so validation sees the values set just above.
		mthr.fillParameter();
		mthr.validateParameter();
		return mthr;
	}

	// sessions may store parameters into the sample file: put the file and the values back
	@After
	public void restore() throws Exception {
		if (mthr != null) {
			// The original bytes go back before loadConfig, so the reload reads the sample as it
			// was and fillParameter replaces values the test set or the session stored.
			Files.write(mpth, mbtFile);
			mthr.loadConfig();
			mthr.fillParameter();
		}
	}

	static Vector rows(String[]... rows) {
		// A table parameter: one inner Vector per row, holding that row's cells in order.
		Vector vt = new Vector();
		for (String[] row : rows)
			vt.add(new Vector(Arrays.asList(row)));
		return vt;
	}

	static String value(String strSQL) throws Exception {
		try (Connection cn = TestGateway.db(); ResultSet rs = cn.createStatement().executeQuery(strSQL)) {
			// Null when the query returns no row; only the first column of the first row is read.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static String read(File fl) throws IOException {
		// The whole file as UTF-8 text, line ends included, so comparisons see them exactly.
		return new String(Files.readAllBytes(fl.toPath()), StandardCharsets.UTF_8);
	}

	static String monitor(String strThreadId) throws Exception {
		try (TestGateway.Admin adm = new TestGateway.Admin("admin", "admin")) {
			// Opens an admin session per call and returns the Monitor text of the thread's
			// GetMonitor reply.
			return adm.call("GetMonitor", "ThreadID", strThreadId).getString("Monitor");
		}
	}

	@Test
	public void csvExporterWritesOneGzipFilePerAlternativeInEverySession() throws Exception {
		// Two rows with different users and days, so each exported file can be told apart by its
		// id and date.
		TestGateway.sql("DELETE FROM GW_REQUEST WHERE REQUEST_ID BETWEEN 911500 AND 911599",
				"INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, USER_NAME) VALUES (911501, TO_DATE('04/03/2015 05:06:07', 'dd/mm/yyyy hh24:mi:ss'), 'H1112C')",
				"INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, USER_NAME) VALUES (911502, TO_DATE('05/03/2015 05:06:07', 'dd/mm/yyyy hh24:mi:ss'), 'H1112E')");
		// Separate export and temp folders let the test check that the temp folder is left empty.
		File flOut = tmp.newFolder(), flTemp = tmp.newFolder();
		// ExtParameter gives $U two values, and $U appears in both the SQL and FilenameFormat, so
		// each session is expected to write h1112_H1112C.csv.gz and h1112_H1112E.csv.gz.
		load("301_CsvExporter.txt", "ExportDir", flOut.getPath(), "TempDir", flTemp.getPath(),
				"Tables", rows(new String[] { "REQ", "SELECT REQUEST_ID, USER_NAME, CAST(REQUEST_TIME AS DATE) REQ_DAY FROM GW_REQUEST WHERE USER_NAME = '$U'" }),
				"ExtParameter", rows(new String[] { "U", "'H1112C'&'H1112E'" }), "Compressed", "GZip",
				"DateFormat", "dd/MM/yyyy", "Separator", ";", "FilenameFormat", "h1112_$U.csv");
		try {
			for (int i = 0; i < 2; i++) { // each session exports both alternatives
				mthr.session();
				// Each entry is file suffix, request id and day of month, e.g. C gives 911501 with
				// 04/03/2015 in dd/MM/yyyy.
				for (String[] exp : new String[][] { { "C", "911501", "04" }, { "E", "911502", "05" } })
					try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(flOut, "h1112_H1112" + exp[0] + ".csv.gz")))) {
						assertEquals("REQUEST_ID;USER_NAME;REQ_DAY DATE\r\n" + exp[1] + ";H1112" + exp[0] + ";" + exp[2] + "/03/2015\r\n",
								new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
				// Only the two exports are in the output folder, and nothing is left in the temp
				// folder.
				assertEquals(2, flOut.list().length);
				assertEquals(0, flTemp.list().length);
				// Emptied so the second session's files are checked on their own.
				for (File fl : flOut.listFiles())
					fl.delete();
			}
		} finally {
			// Runs even when an assertion fails, so the seeded rows never outlive the test.
			TestGateway.sql("DELETE FROM GW_REQUEST WHERE REQUEST_ID BETWEEN 911500 AND 911599");
		}
	}

	@Test
	public void dbExporterWritesOneFixedWidthFileAndRunsItsSqlOnce() throws Exception {
		// The export's file id; deleted before and after, so the insert in SqlAfterExport can
		// succeed.
		String strClean = "DELETE FROM GW_FILE_EXCHANGE WHERE FILE_ID = -1112";
		TestGateway.sql("DELETE FROM GW_REQUEST WHERE REQUEST_ID BETWEEN 911200 AND 911299", strClean,
				"INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, USER_NAME) VALUES (911201, SYSDATE, 'H1112D')",
				"INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, USER_NAME) VALUES (911202, SYSDATE, 'H1112D')");
		File flOut = tmp.newFolder(), flTemp = tmp.newFolder();
		// SqlPrepareData marks both H1112D rows with file id -1112, which DataFilterCondition then
		// selects.
		load("302_DBExporter.txt", "SqlPrepareData", "UPDATE GW_REQUEST SET EXP_FILE_ID = -1112 WHERE USER_NAME = 'H1112D'",
				// a second run would break the key
				"SqlAfterExport", "INSERT INTO GW_FILE_EXCHANGE (FILE_ID, FILE_NAME, DIRECTION, STATUS) VALUES (-1112, 'h1112', 'X', 2)",
				"FileStructure", rows(new String[] { "ID", "6", "Right", "REQUEST_ID" }, new String[] { "USER", "8", "Left", "USER_NAME" }),
				"DataFilterCondition", "EXP_FILE_ID = -1112 ORDER BY REQUEST_ID", "ExportDir", flOut.getPath(), "TempDir", flTemp.getPath(),
				"FileFormat", "H1112_$date_$time_$sequence.txt", "IncludeHeader", "Y", "EOFSymbol", "|", "EORSymbol", "\\n",
				"CompressMethod", "None", "ExpectedSeq", "7");
		try {
			// One session must both write the file and run its SQL.
			mthr.session();
			String[] strNames = flOut.list();
			assertEquals(1, strNames.length);
			// Date yyyyMMdd, time HHmmss-like six digits, then the sequence 7 padded to 0007.
			assertTrue(strNames[0], strNames[0].matches("H1112_20\\d{6}_\\d{6}_0007\\.txt"));
			// ID right-aligned in 6 and USER left-aligned in 8, each field followed by the "|"
			// EOFSymbol and each record by a newline; the header comes first because IncludeHeader
			// is Y.
			assertEquals("    ID|USER    |\n911201|H1112D  |\n911202|H1112D  |\n", read(new File(flOut, strNames[0])));
			// The session stores the next sequence, 8, into the sample file; restore writes the
			// original back.
			assertTrue(read(mpth.toFile()).contains("ExpectedSeq = 8"));
			// committed: seen from another connection
			assertEquals("2", value("SELECT COUNT(*) FROM GW_REQUEST WHERE EXP_FILE_ID = -1112"));
			// A count of one shows SqlAfterExport ran once.
			assertEquals("1", value("SELECT COUNT(*) FROM GW_FILE_EXCHANGE WHERE FILE_ID = -1112"));
		} finally {
			TestGateway.sql("DELETE FROM GW_REQUEST WHERE REQUEST_ID BETWEEN 911200 AND 911299", strClean);
		}
	}

	@Test
	public void dbTextExporterWritesOneFilePerListedRow() throws Exception {
		// Two export files, -1113 and -1114, seeded with status 0 so that SqlPrepareData picks
		// them up.
		String strClean = "DELETE FROM GW_FILE_EXCHANGE WHERE FILE_ID IN (-1113, -1114)";
		TestGateway.sql("DELETE FROM GW_REQUEST WHERE REQUEST_ID BETWEEN 911300 AND 911399", strClean,
				"INSERT INTO GW_FILE_EXCHANGE (FILE_ID, FILE_NAME, DIRECTION, STATUS) VALUES (-1113, 'h1113a.txt', 'X', 0)",
				"INSERT INTO GW_FILE_EXCHANGE (FILE_ID, FILE_NAME, DIRECTION, STATUS) VALUES (-1114, 'h1113b.txt', 'X', 0)",
				"INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, EXP_FILE_ID, USER_NAME) VALUES (911301, SYSDATE, -1113, 'a')",
				"INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, EXP_FILE_ID, USER_NAME) VALUES (911302, SYSDATE, -1114, 'b')",
				"INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, EXP_FILE_ID, USER_NAME) VALUES (911303, SYSDATE, -1114, 'c')",
				"INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, EXP_FILE_ID, USER_NAME) VALUES (911304, SYSDATE, -1114, 'd')");
		File flOut = tmp.newFolder(), flTemp = tmp.newFolder();
		// Prepare turns status 0 into 1; the list query then yields both files, and each file's
		// FILE_ID goes into $FILEID in the filter.
		load("303_DBTextExporter.txt", "SqlPrepareData", "UPDATE GW_FILE_EXCHANGE SET STATUS = 1 WHERE DIRECTION = 'X' AND STATUS = 0",
				"SqlListFileExport", "SELECT FILE_ID, FILE_NAME FROM GW_FILE_EXCHANGE WHERE DIRECTION = 'X' AND STATUS = 1 ORDER BY FILE_ID DESC",
				"SqlAfterExport", "UPDATE GW_FILE_EXCHANGE SET TOTAL_RECORDS = NVL(TOTAL_RECORDS, 0) + 1 WHERE DIRECTION = 'X'",
				"FileStructure", rows(new String[] { "ID", "6", "Right", "REQUEST_ID" }, new String[] { "USER", "3", "Center", "USER_NAME" }),
				// a lower-case literal, compared case-sensitively as Oracle does
				"DataFilterCondition", "EXP_FILE_ID = $FILEID AND USER_NAME <> 'd' COLLATE utf8mb4_bin ORDER BY REQUEST_ID",
				"ExportDir", flOut.getPath(), "TempDir", flTemp.getPath(),
				"IncludeHeader", "N", "EOFSymbol", "", "EORSymbol", "\\r\\n", "CompressMethod", "None");
		try {
			// One session covers every listed row.
			mthr.session();
			// USER centred in width 3 puts "a" as " a", e.g. "911301" + " a " makes "911301 a ",
			// with no EOFSymbol between fields.
			assertEquals("911301 a \r\n", read(new File(flOut, "h1113a.txt")));
			// Row d of file -1114 is left out by the filter, leaving b and c.
			assertEquals("911302 b \r\n911303 c \r\n", read(new File(flOut, "h1113b.txt")));
			assertEquals(0, flTemp.list().length);
			// the after SQL ran once per file, committed
			assertEquals("2", value("SELECT COUNT(*) FROM GW_FILE_EXCHANGE WHERE DIRECTION = 'X' AND TOTAL_RECORDS = 2"));
		} finally {
			// GW_REQUEST rows and both exchange rows are deleted even when a check fails.
			TestGateway.sql("DELETE FROM GW_REQUEST WHERE REQUEST_ID BETWEEN 911300 AND 911399", strClean);
		}
	}

	@Test
	public void gatewayExporterPreparesExportsAndClosesItsFile() throws Exception {
		// The exporter makes its own exchange row, so cleanup matches by name prefix instead of by
		// id.
		String strClean = "DELETE FROM GW_FILE_EXCHANGE WHERE FILE_NAME LIKE 'H1112G%'";
		TestGateway.sql("DELETE FROM GW_REQUEST WHERE REQUEST_ID BETWEEN 911400 AND 911499", strClean,
				"INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, USER_NAME) VALUES (911401, SYSDATE, 'H1112G')",
				"INSERT INTO GW_REQUEST (REQUEST_ID, REQUEST_TIME, USER_NAME) VALUES (911402, SYSDATE, 'H1112G')");
		File flOut = tmp.newFolder(), flTemp = tmp.newFolder();
		// There is no SqlPrepareData; the check below finds the exchange row through the
		// EXP_FILE_ID the session put on the H1112G requests.
		load("304_GatewayExporter.txt", "FileStructure", rows(new String[] { "ID", "6", "Right", "REQUEST_ID" }),
				"DataFilterCondition", "USER_NAME = 'H1112G'", "ExportDir", flOut.getPath(), "TempDir", flTemp.getPath(),
				"FileFormat", "H1112G_$sequence.txt", "IncludeHeader", "N", "EORSymbol", "\\n", "ExpectedSeq", "3", "MaxRecord", "10");
		try {
			mthr.session();
			// Read back from the thread: the session moved ExpectedSeq from 3 to 4.
			assertEquals("4", mthr.getParameter("ExpectedSeq"));
			String strContent = read(new File(flOut, "H1112G_0003.txt"));
			// No ORDER BY is given, so either order of the two ids is accepted.
			assertTrue(strContent, strContent.equals("911401\n911402\n") || strContent.equals("911402\n911401\n"));
			// Status 2, two records total and processed, size 14: two lines of six digits plus a
			// newline, 7 + 7 bytes.
			assertEquals("2 2 2 14", value("SELECT STATUS || ' ' || TOTAL_RECORDS || ' ' || PROCESSED_RECORDS || ' ' || FILE_SIZE"
					+ " FROM GW_FILE_EXCHANGE WHERE FILE_NAME = 'H1112G_0003.txt' AND FILE_ID = (SELECT MAX(EXP_FILE_ID) FROM GW_REQUEST WHERE USER_NAME = 'H1112G')"));
		} finally {
			TestGateway.sql("DELETE FROM GW_REQUEST WHERE REQUEST_ID BETWEEN 911400 AND 911499", strClean);
		}
	}

	@Test
	public void threadStarterStartsTheListedThreadThatIsNotRunning() throws Exception {
		// 306 is the queue monitor and 305 the starter; the monitor must be stopped (status 0)
		// before starting.
		ManageableThread thrMonitor = mgr.getThread("306"), thrStarter = mgr.getThread("305");
		assertEquals(0, thrMonitor.getThreadStatus());
		try (TestGateway.Admin adm = new TestGateway.Admin("admin", "admin")) {
			// Starting 305 is expected to start 306, which it lists and which is not running,
			// within 10 s.
			assertEquals("OK", adm.call("StartThread", "ThreadID", "305").getString("Status"));
			TestGateway.waitFor(() -> thrMonitor.getThreadStatus() == 1, 10000);
			adm.call("StopThread", "ThreadID", "305");
			// Both are stopped, and the wait below confirms it, so later tests find 306 stopped
			// again.
			adm.call("StopThread", "ThreadID", "306");
			TestGateway.waitFor(() -> thrMonitor.getThreadStatus() == 0 && thrStarter.getThreadStatus() == 0, 10000);
		}
	}

	@Test
	public void queueMonitorTurnsRejectionOnAndOffAtItsThreshold() throws Exception {
		// A warning level of 1 with RejectMessage on means the log queue should trigger rejection
		// once past its threshold.
		load("306_QueueMonitorThread.txt", "MonitorMessageQueue", "Y", "MonitorLoggingQueue", "Y", "LoggingQueue-Warn", "1",
				"LoggingQueue-RejectMessage", "Y");
		GatewayLogger logger = mgr.getLogger();
		// iCount is one more than 1 % of the max logging size, e.g. a max of 10000 gives 101
		// records against a threshold of 100.
		int iLevel = logger.getLoggingStorageList().size(), iCount = logger.getMaxLoggingSize() / 100 + 1; // just over 1 %
		try {
			// Records are added straight to that level's queue, without any request.
			for (int i = 0; i < iCount; i++)
				logger.attachLogRecord(MessageContext.createMessageContext(), iLevel);
			// The first session sees the queue over its threshold and sets the rejection flag on
			// the input queue.
			mthr.session();
			assertTrue(mgr.getQueueIN().isRejectBy(QueueIN.REJECT_LOG_QUEUE_SIZE));
			String strMonitor = monitor("306");
			// The monitor text must show the level's count, the warning with the count, and the
			// server queue section.
			assertTrue(strMonitor, strMonitor.contains("LOG-QUEUE-" + iLevel + ":" + iCount)
					&& strMonitor.contains("WARN-LOG-QUEUE-SIZE:" + iCount + "/") && strMonitor.contains("---- SERVER QUEUE ----"));
			// Drained until detach returns null, so the next session sees an empty queue.
			while (logger.detachLogRecord(iLevel) != null)
				;
			// The second session, with the queue empty, must clear the flag.
			mthr.session();
			assertFalse(mgr.getQueueIN().isRejectBy(QueueIN.REJECT_LOG_QUEUE_SIZE));
		} finally {
			// Drains again and drops the flag even if an assertion failed midway, so later tests
			// aren't rejected.
			while (logger.detachLogRecord(iLevel) != null)
				;
			mgr.getQueueIN().removeRejectFlag(QueueIN.REJECT_LOG_QUEUE_SIZE);
		}
	}

	// the sample partition generator (307) chooses storage through FileSystemCapacityDetector
	@Test
	public void fileSystemCapacityDetectorActsAtItsThresholds() throws Exception {
		// The sample thread 307 as loaded by the gateway, used only for its storage-selection
		// method.
		GatewayPartitionGenerator2 gen = (GatewayPartitionGenerator2) mgr.getThread("307");
		String strDir = tmp.getRoot().getPath();
		GatewayPartitionGenerator2.SELECT_STORAGE_TYPE type = GatewayPartitionGenerator2.SELECT_STORAGE_TYPE.LOWER_FREESIZE;
		// Extending by 1 MB under a 100 % limit accepts the temp root, returned with a trailing
		// slash.
		assertEquals(strDir + "/", gen.getStorageDir(null, strDir, 1, 100, type, true));
		assertEquals(strDir + "/", gen.getStorageDir(null, strDir, 1, 0, type, false)); // over the limit, not stopped
		// { ExtendedSize MB, UsedPercent limit, StopExtendOnLimited, error }
		for (Object[] test : new Object[][] { { 1, 0, true, "All storage excceed limited amount" },
				{ Integer.MAX_VALUE, 100, false, "Can't find satisfied storage" } })
			try {
				// Row one: a 0 % limit with stopping on gives the limit message; row two:
				// Integer.MAX_VALUE MB can't fit, giving the other message.
				gen.getStorageDir(null, strDir, (Integer) test[0], (Integer) test[1], type, (Boolean) test[2]);
				// Reached only when no IOException was thrown, so a storage found where none
				// should be fails the test.
				fail();
			} catch (IOException e) {
				assertEquals(test[3], e.getMessage());
			}
	}
}
