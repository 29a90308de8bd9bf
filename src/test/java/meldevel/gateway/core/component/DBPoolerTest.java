/*
 * Exercises DBPooler, DBPoolerv2 and DBPoolerv3 on the started gateway's configuration after
 * adding five Connection nodes. The nodes form two groupings, H23/H23B and H23V3; each has one
 * node on BAD_URL and working nodes with set priorities. addNodes parses the node text into
 * dictionary children and appends them to the live Connection list, and removeNodes takes them out
 * again so other test classes see the original configuration. Each test builds its own pooler,
 * calls init and closes it in finally; assertWorks runs a trivial query and then closes the
 * connection.
 */
package meldevel.gateway.core.component;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meldevel.dictionary.Dictionary;

import meldevel.gateway.TestGateway;
import meldevel.gateway.core.GatewayManager;

/** The three poolers over the started gateway's configuration, with test Connection nodes added. */
public class DBPoolerTest {
	/**
	 * Nothing is expected to listen on port 1, so a node with this URL fails to connect.
	 */
	private static final String BAD_URL = "jdbc:oraclemode:mariadb://127.0.0.1:1/gateway";
	private static GatewayManager mgr;
	private static Vector vtConnection;
	private static List added;

	/**
	 * Builds one dictionary section: the alias header, then tab-indented driver, URL, credentials,
	 * comma-separated groups and priority.
	 */
	private static String node(String strAlias, String strUrl, String strGroup, String strPriority) {
		return "[" + strAlias + "]\n\tDriver = dbstandin.OracleModeDriver\n\tUrl = " + strUrl
				+ "\n\tUserName = gateway\n\tPassword = gateway\n\tGroup = " + strGroup + "\n\tPriority = " + strPriority + "\n";
	}

	@BeforeClass
	public static void addNodes() throws Exception {
		mgr = TestGateway.start();
		// H23_BAD (51) outranks H23_A (50), so a highest-first pooler tries the failing node
		// first; in H23V3 the failing node has priority 1.
		String str = node("H23_BAD", BAD_URL, "H23", "51") + node("H23_A", TestGateway.DB_URL, "H23,H23B", "50")
				+ node("V3_BAD", BAD_URL, "H23V3", "1") + node("V3_A", TestGateway.DB_URL, "H23V3", "10")
				+ node("V3_B", TestGateway.DB_URL, "H23V3", "9");
		// A copy of the parsed children, so removeAll later removes exactly these nodes.
		added = new ArrayList(new Dictionary(new ByteArrayInputStream(str.getBytes("UTF-8"))).getChildList());
		// This is the manager's live list, so poolers built afterwards read the added nodes.
		vtConnection = mgr.getConfig().getDictionary().getChild("Connection").getChildList();
		vtConnection.addAll(added);
	}

	@AfterClass
	public static void removeNodes() {
		// Null when addNodes failed before assigning it.
		if (vtConnection != null)
			vtConnection.removeAll(added);
	}

	private static void assertWorks(Connection cn) throws Exception {
		// The try takes over cn and closes it after the check.
		try (Connection c = cn; Statement stmt = c.createStatement()) {
			ResultSet rs = stmt.executeQuery("SELECT 'x' FROM dual");
			assertTrue(rs.next());
			assertEquals("x", rs.getString(1));
		}
	}

	@Test
	public void v1OnePoolForEveryGroup() throws Exception {
		DBPooler pool = new DBPooler(mgr);
		pool.init();
		try {
			assertWorks(pool.getConnection());
			assertWorks(pool.getConnection("H23V3"));
		} finally {
			pool.close(true);
		}
	}

	@Test
	public void v2HighestPriorityFirstAndLoweredOnFailure() throws Exception {
		final List<String> served = new ArrayList<String>();
		AppenderSkeleton app = new AppenderSkeleton() {
			protected void append(LoggingEvent ev) {
				served.add(ev.getLevel() + " " + ev.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		// Captures DB-SWITCH log events to record which URL served each request.
		Logger.getLogger("DB-SWITCH").addAppender(app);
		DBPoolerv2 pool = new DBPoolerv2(mgr);
		pool.init();
		try {
			assertWorks(pool.getConnection("H23"));
			// The first request fails on the bad node (ERROR) and is then served by H23_A (INFO).
			assertEquals("[ERROR " + BAD_URL + ", INFO " + TestGateway.DB_URL + "]", served.toString());
			try {
				// Asking for the bad node by its alias throws SQLException.
				pool.getConnection("H23", "H23_BAD");
				fail("connection from a closed port");
			} catch (SQLException ex) {
			}
			served.clear();
			// After the failure the bad node is no longer tried first, so only H23_A is logged.
			assertWorks(pool.getConnection("H23"));
			assertEquals("[INFO " + TestGateway.DB_URL + "]", served.toString());
			assertWorks(pool.getConnection("H23B"));
			assertWorks(pool.getConnection());
			try {
				pool.getConnection("H23V3,H23B");
				fail("unknown group served");
			} catch (SQLException ex) {
				// The comma list is taken as one group name, and no group has that name.
				assertEquals("Can't get connection:Pool group not found H23V3,H23B", ex.getMessage());
			}
		} finally {
			Logger.getLogger("DB-SWITCH").removeAppender(app);
			pool.close(true);
		}
	}

	@Test
	public void v2LoweredPriorityRecoversOnePointPerTenSecondsUpToItsOwn() throws Exception {
		DBPoolerv2 pool = new DBPoolerv2(mgr);
		pool.init();
		try {
			// Private fields reached by reflection: the time of the last request, and the map from
			// group to alias to pool.
			Field fldLast = DBPoolerv2.class.getDeclaredField("lastGetConnection");
			fldLast.setAccessible(true);
			Field fldList = DBPoolerv2.class.getDeclaredField("poolList");
			fldList.setAccessible(true);
			DBPoolerv2.MyConnectionPool bad = ((Map<String, Map<String, DBPoolerv2.MyConnectionPool>>) fldList.get(pool)).get("H23").get("H23_BAD");
			assertWorks(pool.getConnection("H23"));
			// Lowers the bad node's working priority to 40, below its configured 51.
			bad.iRealPriority = 40;
			// requests 4 s apart (the clock of the last request moved back), 12 s in all
			for (int i = 0; i < 3; i++) {
				// Moving lastGetConnection back 4000 ms makes each request see 4 s elapsed; three
				// requests give 12 s, one whole 10 s step, so the priority goes from 40 to 41.
				fldLast.setLong(pool, fldLast.getLong(pool) - 4000);
				assertWorks(pool.getConnection("H23"));
			}
			assertEquals(41, bad.iRealPriority);
			// 200 s would be worth 20 points, but the priority stops at the node's own 51.
			fldLast.setLong(pool, fldLast.getLong(pool) - 200000);
			assertWorks(pool.getConnection("H23"));
			assertEquals(51, bad.iRealPriority);
		} finally {
			pool.close(true);
		}
	}

	@Test
	public void v3LazyPoolsInTextPriorityOrder() throws Exception {
		DBPoolerv3 pool = new DBPoolerv3(mgr);
		pool.init();
		try {
			// v3 creates a node's pool only when the node is first used.
			Field fld = DBPoolerv3.class.getDeclaredField("poolList");
			fld.setAccessible(true);
			Map<String, Map<String, DBPoolerv3.MyConnectionPool>> groups = (Map) fld.get(pool);
			Map<String, DBPoolerv3.MyConnectionPool> group = groups.get("H23V3");
			assertNull(group.get("V3_BAD").pool);
			// Sorted as text, the priorities run 1, 10, 9: V3_BAD fails, V3_A serves, and V3_B's
			// pool is never made; group H23 stays untouched.
			assertWorks(pool.getConnection("H23V3"));
			assertNotNull(group.get("V3_BAD").pool);
			assertNotNull(group.get("V3_A").pool);
			assertNull(group.get("V3_B").pool);
			assertNull(groups.get("H23").get("H23_BAD").pool);
			// A comma-separated group list is served here, where v2 refused it.
			assertWorks(pool.getConnection("H23,H23B"));
		} finally {
			pool.close(true);
		}
	}
}
