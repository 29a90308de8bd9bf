/*
 * Drives the shipped handler chain of gateway 201 with ECHO requests and checks the text each
 * refusal carries. setUp starts the shared test gateway, adds policy rows for users 7001-7003 and
 * a server group row, then calls syncData(true) so the handlers reload them; tearDown deletes
 * those rows and resyncs. Each test builds a Channel for one user, and run prepares a
 * MessageContext as the channel would, invokes the manager and turns the outcome into a string, so
 * assertions compare "passed" or an exception message. Tests that change rows themselves resync
 * after the change and again in finally.
 */
package meldevel.gateway.core.handlers;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meldevel.dictionary.DictionaryNode;

import meldevel.gateway.TestGateway;
import meldevel.gateway.TestGateway.Node;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.TranslateTable;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.subsystem.cluster.ClusterMessage;
import meldevel.gateway.subsystem.cluster.listener.ClusterSocketChannel;

/**
 * The shipped Handlers (server.txt) on the sample data and this test's policy rows, through
 * GatewayManager.invoke with an ECHO request built as ClusterSocketChannel builds it.
 */
public class HandlerTest {
	/**
	 * Returned by run when invoke throws nothing; a refusal comes back as the exception's message
	 * instead.
	 */
	private static final String PASSED = "passed";
	private static GatewayManager mgr;
	private static Gateway gateway;
	/**
	 * Set by every run call and left for the test to read afterwards, such as the server or route
	 * id a router chose; in the concurrent filter test several threads overwrite it, and only the
	 * returned strings are checked there.
	 */
	private MessageContext ctx;

	/** Gateway 201's channel; given mapped values stand for those a text channel maps from its request. */
	static class Channel extends ClusterSocketChannel {
		/**
		 * While null, getMappedValues defers to the superclass; otherwise each call returns a
		 * fresh HashMap copy, so a handler that changes its map leaves this one untouched.
		 */
		Map<String, String> mpMapped;

		/**
		 * The user id picks which of setUp's GW_POLICY_USER rows apply, and the user name is what
		 * refusals quote, as in "User h7-isdn is not authorized".
		 */
		Channel(String strUserID, String strUserName) throws Exception {
			super(gateway);
			getSessionContext().mstrUserID = strUserID;
			getSessionContext().mstrUserName = strUserName;
		}

		@Override
		public Map getMappedValues(GatewayMessage msg, TranslateTable table) {
			return mpMapped == null ? super.getMappedValues(msg, table) : new HashMap<String, String>(mpMapped);
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		mgr = TestGateway.start();
		gateway = (Gateway) mgr.getThread("201");
		// User 7001 gets range '60', user 7002 the patterns 912* and 913*, user 7003 the span
		// 0-100; the GROUP_SERVER row gives type H7G destination server 9, which the
		// multiKeyRouterv2 test reads back.
		TestGateway.sql("INSERT INTO GW_POLICY_USER (POL_ID, USER_ID, \"RANGE\") SELECT 701, 7001, '60' FROM DUAL"
				+ " UNION ALL SELECT 702, 7002, '912*,913*' FROM DUAL UNION ALL SELECT 703, 7003, '0-100' FROM DUAL",
				"INSERT INTO GROUP_SERVER (TYPE, SRV_IDS, DEST_SRV_ID) VALUES ('H7G', '1', '9')");
		mgr.syncData(true);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Also clears the FILTER_COMMAND rows the command filter writes for user 7001 during the
		// filter tests.
		TestGateway.sql("DELETE FROM GW_POLICY_USER WHERE USER_ID BETWEEN 7001 AND 7003",
				"DELETE FROM GROUP_SERVER WHERE TYPE = 'H7G'", "DELETE FROM FILTER_COMMAND WHERE USER_ID = '7001'");
		mgr.syncData(true);
	}

	/**
	 * Invokes the handlers on ECHO (command id 1) as ClusterSocketChannel.processMessage and
	 * ChannelExecutor prepare it; the msisdn is also a mapped value. Returns "passed" or the refusal.
	 */
	private String run(Channel ch, String strIsdn, String strServerId, String strServerType, String... astrMapped) throws Exception {
		ClusterMessage msg = new ClusterMessage();
		msg.setParameter("command", "ECHO");
		msg.setParameter("cmdid", "1");
		msg.setParameter("msisdn", strIsdn);
		// Reset first so mapped values from a previous call never carry over; it stays null when
		// there is no msisdn and no pairs, letting the channel's own mapping apply. Example:
		// run(ch, null, "1", "ECHO", "amount", "50") yields {amount=50}, while run(ch,
		// "912000002", "1", "ECHO") yields {msisdn=912000002}.
		ch.mpMapped = null;
		if (strIsdn != null || astrMapped.length > 0) {
			ch.mpMapped = new HashMap<String, String>();
			if (strIsdn != null)
				ch.mpMapped.put("msisdn", strIsdn);
			// astrMapped holds alternating keys and values, so its length must be even.
			for (int i = 0; i < astrMapped.length; i += 2)
				ch.mpMapped.put(astrMapped[i], astrMapped[i + 1]);
		}
		ctx = ch.createMessageContext();
		ctx.setRequest(msg);
		ctx.setRequestID("1");
		ctx.setCommand("ECHO");
		ctx.setCommandID("1");
		ctx.setIsdn(strIsdn);
		// The server id fills both ISI and IRI; the router tests pass null here and read the
		// chosen id back from ctx.
		ctx.setAttribute("ISI", strServerId);
		ctx.setAttribute("IRI", strServerId);
		ctx.setAttribute("$server_type", strServerType);
		ctx.setAttribute("$DSP_ID", null);
		ch.prepareMessage(ctx);
		try {
			// Any exception counts as a refusal and only its message is kept, so tests match on
			// the exact wording.
			mgr.invoke(ctx);
			return PASSED;
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}

	@Test
	public void refusalReachesClusterClient() throws Exception {
		// The node logs in as h7 and sends 84912999999, yet the refusal names 912999999: the 84
		// prefix is gone by the time the black list checks it.
		try (Node node = new Node("h7", 9100)) {
			ClusterMessage reply = node.call(node.request("ECHO", "1", null, "cmdid", "1", "msisdn", "84912999999"));
			assertEquals("-1", reply.getParameter("status")); // no status classifier rule for it
			assertEquals("The ISDN 912999999 was denied by blackList", reply.getParameter("message"));
		}
	}

	@Test
	public void blackListPassesUnlistedIsdn() throws Exception {
		Channel ch = new Channel("7000", "h7-plain");
		assertEquals(PASSED, run(ch, "912000001", "1", "ECHO"));
	}

	@Test
	public void blackListKeepsDenyingWhileItsFileReloads() throws Exception {
		// A second thread forces 20000 reloads by setting miModified to -1 before every syncData,
		// while this thread keeps invoking the handler on the listed 912999999; every invoke must
		// still throw.
		BlackListHandler handler = (BlackListHandler) mgr.getHandler("BlackList");
		MessageContext msg = MessageContext.createMessageContext();
		msg.setIsdn("912999999");
		Thread thr = new Thread(() -> {
			try {
				for (int i = 0; i < 20000; i++) {
					handler.miModified = -1;
					handler.syncData();
				}
			} catch (Exception ex) {
				// then the check below ends early
			}
		});
		thr.start();
		// Counts invokes that passed; one pass during a reload fails the test. If the reload
		// thread throws, the loop simply ends sooner with fewer checks.
		int iPassed = 0;
		while (thr.isAlive())
			try {
				handler.invoke(msg);
				iPassed++;
			} catch (Exception ex) {
				// denied, as listed
			}
		assertEquals(0, iPassed);
	}

	@Test
	public void isdnRangeBlockerBlocksRangesAndWildcardsReloadedOnSync() throws Exception {
		Channel ch = new Channel("7000", "h7-plain");
		// 912900005 and 09881234 are blocked by the sample data, while 977000001 passes until this
		// test's AP_PARAM row 977* is inserted and synced.
		assertEquals("Isdn 912900005 is blocked by system", run(ch, "912900005", "1", "ECHO"));
		assertEquals("Isdn 09881234 is blocked by system", run(ch, "09881234", "1", "ECHO"));
		assertEquals(PASSED, run(ch, "977000001", "1", "ECHO"));
		try {
			TestGateway.sql("INSERT INTO AP_PARAM (PAR_TYPE, PAR_NAME, PAR_VALUE) VALUES ('ISDN_BLOCK', 'H7', '977*')");
			mgr.syncData(true);
			assertEquals("Isdn 977000001 is blocked by system", run(ch, "977000001", "1", "ECHO"));
		} finally {
			// Removes the row and resyncs so later tests see 977 numbers unblocked.
			TestGateway.sql("DELETE FROM AP_PARAM WHERE PAR_TYPE = 'ISDN_BLOCK' AND PAR_NAME = 'H7'");
			mgr.syncData(true);
		}
	}

	@Test
	public void multiKeyRouterRoutesByWildcardsOnly() throws Exception {
		DictionaryNode nd = null;
		// Picks the Handlers entry whose Name is MultiKeyRouter; if none matches, nd stays null
		// and init is given null.
		for (Object obj : mgr.getConfig().getDictionary().getChild("Handlers").getChildList())
			if ("MultiKeyRouter".equals(((DictionaryNode) obj).getString("Name")))
				nd = (DictionaryNode) obj;
		MultiKeyRouter router = new MultiKeyRouter();
		router.setGatewayManager(mgr);
		router.init(nd);
		try (Connection cn = TestGateway.db()) {
			// Loads the router's data from the test database before the router joins the chain.
			router.syncData(cn, 0);
		}
		// Added at the ONTOP position and removed in finally, so the other tests run against the
		// shipped chain only.
		mgr.addHandler(GatewayManager.ONTOP, "MultiKeyRouter", router);
		try {
			Channel ch = new Channel("7000", "h7-plain");
			// the cluster channel maps no values: routed by the command alone
			assertEquals(PASSED, run(ch, null, null, "ECHO"));
			assertEquals("1", ctx.getServerID());
			assertEquals(PASSED, run(ch, "0981234567", null, "ECHO"));
			assertEquals("1", ctx.getRouteID());
			// 0981234567 gets route 1, but 0912000001 is refused and quoted as 912000001: the
			// leading 0 is dropped before the lookup.
			assertEquals("Could not determine Server id of msisdn 912000001", run(ch, "0912000001", null, "ECHO"));
		} finally {
			mgr.removeHandler("MultiKeyRouter");
		}
	}

	@Test
	public void multiKeyRouterv2RoutesByRangesAndGroups() throws Exception {
		Channel ch = new Channel("7000", "h7-plain");
		// 84912000001 resolves to server 1; with g_type H7G mapped, setUp's group row yields
		// server 9, an unmatched number is refused, and H7X, which has no row, is refused by name.
		assertEquals(PASSED, run(ch, "84912000001", null, "ECHO"));
		assertEquals("1", ctx.getServerID());
		assertEquals(PASSED, run(ch, "0912000001", null, "ECHO", "g_type", "H7G"));
		assertEquals("9", ctx.getServerID());
		assertEquals("Could not determine Server id of msisdn 771234567", run(ch, "0771234567", null, "ECHO"));
		assertEquals("Group type H7X not found", run(ch, "0912000001", null, "ECHO", "g_type", "H7X"));
	}

	@Test
	public void serverTypeRouteTakesMappedType() throws Exception {
		Channel ch = new Channel("7000", "h7-plain");
		// The attribute is set to OTHER but the mapped $server_type ECHO replaces it; a blank
		// mapped type is refused as empty.
		assertEquals(PASSED, run(ch, null, "1", "OTHER", "$server_type", "ECHO"));
		assertEquals("ECHO", ctx.getAttribute("$server_type"));
		assertEquals("Server type is empty", run(ch, null, "1", "ECHO", "$server_type", " "));
	}

	@Test
	public void isdnFilterAllowsUserPatternsOnly() throws Exception {
		Channel ch = new Channel("7002", "h7-isdn");
		// User 7002's patterns 912* and 913* admit 0912000001, while 0981234567 is refused and
		// quoted without its leading 0.
		assertEquals(PASSED, run(ch, "0912000001", "1", "ECHO"));
		assertEquals("User h7-isdn is not authorized on msisdn 981234567", run(ch, "0981234567", "1", "ECHO"));
	}

	@Test
	public void valueRestrictionChecksPolicyRange() throws Exception {
		Channel ch = new Channel("7003", "h7-value");
		// User 7003's span is 0-100: amount 50 lies inside it, 500 does not.
		assertEquals(PASSED, run(ch, null, "1", "ECHO", "amount", "50"));
		assertEquals("User h7-value does not have right on amount=500", run(ch, null, "1", "ECHO", "amount", "500"));
	}

	@Test
	public void commandFilterRefusesRepeatWithinDelay() throws Exception {
		Channel ch = new Channel("7001", "h7-filter");
		// The first ECHO leaves a FILTER_COMMAND row for user, number and server type, so an
		// immediate repeat on the same number is refused.
		assertEquals(PASSED, run(ch, "912000002", "1", "ECHO"));
		try (Connection cn = TestGateway.db()) {
			assertEquals(true, cn.createStatement().executeQuery("SELECT 1 FROM FILTER_COMMAND WHERE USER_ID = '7001'"
					+ " AND ISDN = '912000002' AND SERVER_TYPE = 'ECHO'").next());
		}
		assertEquals("Debit subscriber too fast", run(ch, "912000002", "1", "ECHO"));
	}

	@Test
	public void commandFilterChecksConcurrentNumbersApart() throws Exception {
		List<Callable<String>> calls = new ArrayList<Callable<String>>();
		for (int i = 0; i < 40; i++) {
			// Numbers run from 912000110 (i = 0) to 912000149 (i = 39), none repeated, so every
			// call on the eight threads must pass; each call gets its own Channel.
			String strIsdn = "9120001" + (10 + i);
			calls.add(() -> run(new Channel("7001", "h7-filter"), strIsdn, "1", "ECHO"));
		}
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			for (Future<String> f : pool.invokeAll(calls))
				assertEquals(PASSED, f.get());
		} finally {
			pool.shutdown();
		}
	}
}
