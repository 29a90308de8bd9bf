/*
 * Keeps the active users in two maps, one keyed by user id and one by upper-cased name, which
 * syncData rebuilds from the database and then swaps in. getUser and getUserById only read the
 * maps that are current at the time. A sync loads the users first, then attaches IP, access-time
 * and module rows to them by id, then sets session limits from the policy tables, and reads the
 * password expiry setting last. Detail rows whose user is not in the loaded set are skipped.
 */
package meldevel.gateway.core.component;

import com.meldevel.database.Database;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.handlers.ValueRestrictionHandler;

/**
 * Default user manager: an in-memory copy of every active AM_USER with its addresses, access
 * times, module rights and session policies, rebuilt on each sync. Names are matched ignoring case.
 */
public class DBUserManager extends GWComponent implements UserManager, DBSynchronizable {
	private static final Logger log = LoggerFactory.getLogger(DBUserManager.class);
	// active users; a user whose groups are all disabled is left out, as GatewayAuthenticator does
	private static final String SQL_USER = "SELECT U.USER_ID, U.USER_NAME, U.PASSWORD, NVL(U.EXPIRE_STATUS,0),"
			+ " U.MODIFIED_PASSWORD, NVL(U.PRIORITY,0), U.AUTH_METHOD FROM AM_USER U WHERE NVL(U.STATUS,1)>0"
			+ " AND (NOT EXISTS (SELECT 1 FROM AM_GROUP_USER UG WHERE UG.USER_ID=U.USER_ID)"
			+ " OR EXISTS (SELECT 1 FROM AM_GROUP_USER UG LEFT JOIN AM_GROUP G ON UG.GROUP_ID=G.GROUP_ID"
			+ " WHERE UG.USER_ID=U.USER_ID AND NVL(G.STATUS,1)>0))";
	/**
	 * Rows are [user id, address, allow flag], and a missing flag is read as 1.
	 */
	private static final String SQL_IP = "SELECT USER_ID, IP_ADDRESS, NVL(ALLOW,1) FROM AM_USER_IP";
	private static final String SQL_ACCESS_TIME = "SELECT USER_ID, DAY_ID, START_TIME, END_TIME FROM AM_ACCESS_TIME";
	/**
	 * The union gives each user both direct rights and the rights of enabled groups, and an
	 * identical pair appears only once.
	 */
	private static final String SQL_MODULE = "SELECT R.USER_ID, O.NAME, R.RIGHT_CODE FROM AM_OBJECT O, AM_USER_RIGHT R"
			+ " WHERE O.OBJECT_ID=R.OBJECT_ID"
			+ " UNION SELECT GU.USER_ID, O.NAME, R.RIGHT_CODE FROM AM_OBJECT O, AM_GROUP_RIGHT R, AM_GROUP_USER GU, AM_GROUP G"
			+ " WHERE O.OBJECT_ID=R.OBJECT_ID AND R.GROUP_ID=GU.GROUP_ID AND GU.GROUP_ID=G.GROUP_ID AND NVL(G.STATUS,1)>0";

	/**
	 * Volatile, so a reader thread sees the maps of the latest sync; syncData fills new maps only
	 * before it assigns them.
	 */
	private volatile Map<String, UserInformation> mmapUserByName = new HashMap<String, UserInformation>();
	private volatile Map<String, UserInformation> mmapUserById = new HashMap<String, UserInformation>();
	private volatile String mstrPasswordExpireDuration = "";

	public DBUserManager(GatewayManager gateway) {
		super(gateway);
	}

	@Override
	public UserInformation getUser(String strUserName) {
		// Keys are upper-cased on load, so "admin" and "ADMIN" find the same user.
		return strUserName == null ? null : mmapUserByName.get(strUserName.toUpperCase());
	}

	@Override
	public UserInformation getUserById(String strUserId) {
		// Ids are matched exactly, unlike names.
		return strUserId == null ? null : mmapUserById.get(strUserId);
	}

	/**
	 * Days, from the global policy PASSWORD_EXPIRE_DURATION; "" when not set.
	 */
	@Override
	public String getPasswordExpireDuration() {
		return mstrPasswordExpireDuration;
	}

	/**
	 * Builds the new cache completely before it replaces the old one, so a failed sync keeps it.
	 */
	@Override
	public void syncData(Connection cn, int iSyncCode) throws Exception {
		Map<String, UserInformation> mapByName = new HashMap<String, UserInformation>();
		Map<String, UserInformation> mapById = new HashMap<String, UserInformation>();
		PreparedStatement stmt = null;
		try {
			stmt = cn.prepareStatement(SQL_USER);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				UserInformation ui = new UserInformation();
				ui.user_id = rs.getString(1);
				ui.user_name = rs.getString(2);
				ui.password = rs.getString(3);
				ui.expire_status = rs.getInt(4);
				ui.password_modified = rs.getTimestamp(5);
				ui.priority = rs.getInt(6);
				ui.authMethod = rs.getString(7);
				mapById.put(ui.user_id, ui);
				// Two users whose names differ only by case share one key here: the later row
				// replaces the earlier in the name map, while both stay in the id map.
				mapByName.put(ui.user_name.toUpperCase(), ui);
			}
			rs.close();
		} finally {
			Database.closeObject(stmt);
		}

		// Database.executeQuery returns all rows as string vectors; column 0 is the user id used
		// to find the user loaded above.
		for (Vector<String> vtRow : (Vector<Vector<String>>) Database.executeQuery(cn, SQL_IP)) {
			UserInformation ui = mapById.get(vtRow.get(0));
			if (ui != null)
				ui.ip_list.add(row(vtRow.get(1), vtRow.get(2)));
		}
		for (Vector<String> vtRow : (Vector<Vector<String>>) Database.executeQuery(cn, SQL_ACCESS_TIME)) {
			UserInformation ui = mapById.get(vtRow.get(0));
			if (ui != null)
				ui.access_time_list.add(row(vtRow.get(1), vtRow.get(2), vtRow.get(3)));
		}
		for (Vector<String> vtRow : (Vector<Vector<String>>) Database.executeQuery(cn, SQL_MODULE)) {
			UserInformation ui = mapById.get(vtRow.get(0));
			if (ui != null)
				ui.module.add(row(vtRow.get(1), vtRow.get(2)));
		}
		// Runs after the user query, so each policy row can find its user in mapById.
		loadSessionPolicy(cn, mapById);

		mstrPasswordExpireDuration = queryPasswordExpireDuration(cn);
		// The id map is published before the name map, so a reader between these two lines can see
		// the new ids with the old names.
		mmapUserById = mapById;
		mmapUserByName = mapByName;
		log.debug("Loaded {} users", mapById.size());
	}

	/**
	 * Per-user session limits; a missing or unparsable value leaves 0 (no limit).
	 */
	private void loadSessionPolicy(Connection cn, Map<String, UserInformation> mapById) throws Exception {
		String strDomain = getManager().getDomain();
		PreparedStatement stmt = null;
		try {
			// The statement has two or three placeholders depending on whether the gateway has a
			// domain; with no domain, the policies of every domain are read.
			stmt = cn.prepareStatement("SELECT pu.user_id, pol.name, pu.range FROM GW_POLICY pol, GW_POLICY_USER pu"
					+ " WHERE pol.pol_id = pu.pol_id AND pol.name IN (?, ?)" + (strDomain != null ? " AND pol.domain = ?" : ""));
			stmt.setString(1, ValueRestrictionHandler.SESSION_THRESHOLD);
			stmt.setString(2, ValueRestrictionHandler.SESSION_PER_GATEWAY_THRESHOLD);
			if (strDomain != null)
				stmt.setString(3, strDomain);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				UserInformation ui = mapById.get(rs.getString(1));
				if (ui == null)
					continue;
				int iValue;
				try {
					// For example a RANGE of " 20 " gives 20, while "abc" or an empty value skips
					// the row and leaves that limit unchanged.
					iValue = Integer.parseInt(StringUtil.nvl(rs.getString(3), "").trim());
				} catch (NumberFormatException ex) {
					continue;
				}
				// The IN clause admits only the two policy names, so any row that is not the
				// session threshold is the per-gateway one.
				if (ValueRestrictionHandler.SESSION_THRESHOLD.equals(rs.getString(2)))
					ui.sessionCount = iValue;
				else
					ui.sessionPerGateway = iValue;
			}
			rs.close();
		} finally {
			Database.closeObject(stmt);
		}
	}

	private String queryPasswordExpireDuration(Connection cn) throws Exception {
		Vector<Vector<String>> vt = Database.executeQuery(cn,
				"SELECT VALUE FROM AM_GLOBAL_PROPERTY WHERE UPPER(NAME)='PASSWORD_EXPIRE_DURATION'");
		// Only the first column of the first row is used; no row at all gives the empty string.
		return vt.size() > 0 ? StringUtil.nvl(vt.get(0).get(0), "").trim() : "";
	}

	/**
	 * A cache row; null cells become "" (UserInformation reads them without null checks).
	 */
	private static Vector<String> row(String... strValue) {
		Vector<String> vtRow = new Vector<String>();
		// For example row(" a ", null) gives ["a", ""], because each cell is also trimmed.
		for (String s : strValue)
			vtRow.add(StringUtil.nvl(s, "").trim());
		return vtRow;
	}
}
