package meldevel.gateway.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

import meldevel.gateway.TestGateway;
import meldevel.gateway.core.component.GatewaySequenceManager;

/**
 * GWComponents built and initialised at start-up, and the re-sync GatewayManager.manageCustomThread
 * runs every reload time (called here as the thread controller calls it).
 */
public class DataSyncTest {
	@Test
	public void componentIsInitialised() throws Exception {
		GatewayManager mgr = TestGateway.start();
		// server.txt GWComponents.SEQUENCE; its sequences exist only once init() has run
		GatewaySequenceManager seq = (GatewaySequenceManager) mgr.getComponentManager().getGWComponent("SEQUENCE");
		assertTrue(Long.parseLong(seq.getRequestSequence()) > 0);
	}

	// moves the AP_PARAM change stamp
	private static void touchStamp() throws Exception {
		try (Connection cn = TestGateway.db();
				PreparedStatement stmt = cn.prepareStatement(
						"UPDATE AP_PARAM SET PAR_VALUE = ? WHERE PAR_TYPE = 'SYSTEM' AND PAR_NAME = 'CONFIGURATION_LAST_CHANGED'")) {
			stmt.setString(1, "H14-" + System.nanoTime());
			assertEquals(1, stmt.executeUpdate());
		}
	}

	@Test
	public void resyncPicksUpChangedGrant() throws Exception {
		GatewayManager mgr = TestGateway.start();
		// user h14 (password admin) with the right LIST_THREAD on the module GATEWAY
		TestGateway.sql("INSERT INTO AM_USER (USER_ID, USER_NAME, PASSWORD, AUTH_METHOD, STATUS, EXPIRE_STATUS, MODIFIED_PASSWORD, PRIORITY)"
				+ " VALUES (1401, 'h14', 'd033e22ae348aeb5660fc2140aec35850c4da997', 'PASSWORD', 1, 1, SYSDATE, 0)",
				"INSERT INTO AM_ACCESS_TIME (USER_ID, DAY_ID, START_TIME, END_TIME) SELECT 1401, DAY_ID, START_TIME, END_TIME FROM AM_ACCESS_TIME WHERE USER_ID = 1",
				"INSERT INTO AM_USER_RIGHT (USER_ID, OBJECT_ID, RIGHT_CODE) VALUES (1401, 1, 'LIST_THREAD')");
		try {
			touchStamp();
			mgr.manageCustomThread();
			try (TestGateway.Admin adm = new TestGateway.Admin("h14", "admin")) {
				assertEquals("OK", adm.call("ListThread").getString("Status"));

				TestGateway.sql("DELETE FROM AM_USER_RIGHT WHERE USER_ID = 1401");
				mgr.manageCustomThread();
				// the stamp has not moved and SynchronizeInterval has not passed: the grant is still cached
				assertEquals("OK", adm.call("ListThread").getString("Status"));

				touchStamp();
				mgr.manageCustomThread();
				assertEquals("ERROR", adm.call("ListThread").getString("Status"));

				TestGateway.sql("INSERT INTO AM_USER_RIGHT (USER_ID, OBJECT_ID, RIGHT_CODE) VALUES (1401, 1, 'LIST_THREAD')");
				touchStamp();
				mgr.manageCustomThread();
				assertEquals("OK", adm.call("ListThread").getString("Status"));
			}
		} finally {
			TestGateway.sql("DELETE FROM AM_USER_RIGHT WHERE USER_ID = 1401", "DELETE FROM AM_ACCESS_TIME WHERE USER_ID = 1401",
					"DELETE FROM AM_USER WHERE USER_ID = 1401");
			touchStamp();
			mgr.manageCustomThread();
		}
	}
}
