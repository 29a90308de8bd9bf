package meldevel.gateway.commons;

import java.sql.Connection;

/**
 * Reloads cached DB-backed data through a connection owned by the caller (code 0 = full reload).
 */
public interface DBSynchronizable {
	public void syncData(Connection cn, int iSyncCode) throws Exception;
}
