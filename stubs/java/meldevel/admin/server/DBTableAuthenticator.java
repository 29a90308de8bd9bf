// Stand-in for the maker's library (meldevel.admin.server.DBTableAuthenticator): the AM_* table
// authenticator. Users: AM_USER; groups: AM_GROUP, AM_GROUP_USER; rights on AM_OBJECT modules:
// AM_USER_RIGHT(USER_ID, OBJECT_ID, RIGHT_CODE) and AM_GROUP_RIGHT(GROUP_ID, OBJECT_ID, RIGHT_CODE);
// allowed addresses: AM_USER_IP(USER_ID, IP_ADDRESS wildcard, ALLOW 0/1); access times:
// AM_ACCESS_TIME(USER_ID, DAY_ID 1..7 = mvtDayID index + 1, START_TIME, END_TIME as HH:mm:ss).
package meldevel.admin.server;

import com.meldevel.database.Database;
import com.meldevel.util.AppException;
import com.meldevel.util.AuthenticateInterface;
import com.meldevel.util.StringUtil;
import com.meldevel.util.WildcardFilter;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import meldevel.admin.server.auth.ExternalPasswordVerifier;

public class DBTableAuthenticator implements AuthenticateInterface {
	// Calendar.DAY_OF_WEEK order
	public static Vector mvtDayID = new Vector(Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"));
	protected Connection mcn;

	public Connection getConnection() {
		return mcn;
	}

	public void setConnection(Connection cn) {
		mcn = cn;
	}

	// runs strSQL with the values bound as strings, rows as Vectors of String
	private Vector query(String strSQL, String... strValue) throws Exception {
		PreparedStatement stmt = mcn.prepareStatement(strSQL);
		try {
			for (int i = 0; i < strValue.length; i++)
				stmt.setString(i + 1, strValue[i]);
			return Database.convertToVector(stmt.executeQuery());
		} finally {
			Database.closeObject(stmt);
		}
	}

	public String verifyPassword(String strUserName, String strPassword) throws Exception {
		Vector vt = query("SELECT USER_ID, PASSWORD, AUTH_METHOD FROM AM_USER WHERE UPPER(USER_NAME)=? AND NVL(STATUS,1)>0",
				strUserName.toUpperCase());
		if (vt.isEmpty())
			throw new AppException("MELDEVEL-00016", "DBTableAuthenticator.verifyPassword");
		Vector vtRow = (Vector) vt.get(0);
		boolean bOk;
		if (AuthMethod.isUseInternalPassword((String) vtRow.get(2)))
			bOk = StringUtil.nvl(vtRow.get(1), "").equals(StringUtil.encrypt(strPassword, "SHA"));
		else
			bOk = ExternalPasswordVerifier.verifyPassword((String) vtRow.get(2), strUserName, strPassword);
		if (!bOk)
			throw new AppException("MELDEVEL-00006", "DBTableAuthenticator.verifyPassword");
		return (String) vtRow.get(0);
	}

	// no expiry policy at this level (GatewayAuthenticator adds one)
	public boolean isPasswordExpired(String strUserID) throws Exception {
		return false;
	}

	// no password rule at this level (GatewayAuthenticator adds them)
	public void validatePassword(String strRealPassword) throws Exception {
	}

	public boolean checkAccessTime(String strUserID) {
		try {
			Date dt = new Date();
			String strDayID = String.valueOf(mvtDayID.indexOf(StringUtil.format(dt, "E", Locale.ENGLISH).toUpperCase()) + 1);
			String strTime = new SimpleDateFormat("HH:mm:ss").format(dt);
			Vector vt = query("SELECT START_TIME, END_TIME FROM AM_ACCESS_TIME WHERE USER_ID=? AND DAY_ID=?", strUserID, strDayID);
			for (Object o : vt) {
				String strStart = StringUtil.nvl(((Vector) o).get(0), "");
				String strEnd = StringUtil.nvl(((Vector) o).get(1), "");
				if ((strStart.length() == 0 || strTime.compareTo(strStart) >= 0)
						&& (strEnd.length() == 0 || strTime.compareTo(strEnd) <= 0))
					return true;
			}
		} catch (Exception e) {
			// a failed check denies
		}
		return false;
	}

	public void checkIP(InetAddress ipaddress, String strUserID) throws Exception {
		checkIP(ipaddress == null ? null : ipaddress.getHostAddress(), strUserID);
	}

	// the first matching row decides; no matching row allows
	public void checkIP(String strHostAddress, String strUserID) throws Exception {
		if (strHostAddress == null || strHostAddress.length() == 0)
			throw new AppException("MELDEVEL-00022", "DBTableAuthenticator.checkIP", strHostAddress);
		Vector vt = query("SELECT IP_ADDRESS, ALLOW FROM AM_USER_IP WHERE USER_ID=?", strUserID);
		for (Object o : vt) {
			Vector vtRow = (Vector) o;
			if (WildcardFilter.match((String) vtRow.get(0), strHostAddress)) {
				if ("0".equals(vtRow.get(1)))
					throw new AppException("MELDEVEL-00022", "DBTableAuthenticator.checkIP", strHostAddress);
				return;
			}
		}
	}

	public void checkPrivilege(String strUserID, String strModuleName, String strRightCode) throws Exception {
		if (!checkAccessTime(strUserID))
			throw new AppException("MELDEVEL-00015", "DBTableAuthenticator.checkPrivilege");
		for (Object o : queryPermissionData(strUserID)) {
			Vector vtRow = (Vector) o;
			if (strModuleName.equals(vtRow.get(0)) && strRightCode.equals(vtRow.get(1)))
				return;
		}
		throw new AppException("MELDEVEL-00014", "DBTableAuthenticator.checkPrivilege",
				"'" + strRightCode + "','" + strModuleName + "'");
	}

	// rows [module name, right code] granted to the user directly or through an active group
	public Vector queryPermissionData(String strUserID) throws Exception {
		return query("SELECT O.NAME, R.RIGHT_CODE FROM AM_OBJECT O, AM_USER_RIGHT R"
				+ " WHERE O.OBJECT_ID=R.OBJECT_ID AND R.USER_ID=?"
				+ " UNION SELECT O.NAME, R.RIGHT_CODE FROM AM_OBJECT O, AM_GROUP_RIGHT R, AM_GROUP_USER GU, AM_GROUP G"
				+ " WHERE O.OBJECT_ID=R.OBJECT_ID AND R.GROUP_ID=GU.GROUP_ID AND GU.GROUP_ID=G.GROUP_ID"
				+ " AND NVL(G.STATUS,1)>0 AND GU.USER_ID=?", strUserID, strUserID);
	}

	// rows [GROUP_ID] of the user's groups; iStatus 1 keeps active groups only
	public Vector queryGroupList(String strUserID, int iStatus) throws Exception {
		String strSQL = "SELECT G.GROUP_ID FROM AM_GROUP G, AM_GROUP_USER GU WHERE G.GROUP_ID=GU.GROUP_ID AND GU.USER_ID=?";
		if (iStatus == 1)
			strSQL += " AND NVL(G.STATUS,1)>0";
		return query(strSQL, strUserID);
	}

	// passwords arrive in stored (hashed) form; a plain old password is also accepted
	public void changePassword(String strUserName, String strOldPassword, String strNewPassword) throws Exception {
		Vector vt = query("SELECT PASSWORD FROM AM_USER WHERE UPPER(USER_NAME)=? AND NVL(STATUS,1)>0", strUserName.toUpperCase());
		if (vt.isEmpty())
			throw new AppException("MELDEVEL-00016", "DBTableAuthenticator.changePassword");
		String strStored = StringUtil.nvl(((Vector) vt.get(0)).get(0), "");
		if (!strStored.equals(strOldPassword) && !strStored.equals(StringUtil.encrypt(strOldPassword, "SHA")))
			throw new AppException("MELDEVEL-00006", "DBTableAuthenticator.changePassword");
		PreparedStatement stmt = mcn.prepareStatement(
				"UPDATE AM_USER SET PASSWORD=?, MODIFIED_PASSWORD=SYSDATE WHERE UPPER(USER_NAME)=?");
		try {
			stmt.setString(1, strNewPassword);
			stmt.setString(2, strUserName.toUpperCase());
			stmt.executeUpdate();
		} finally {
			Database.closeObject(stmt);
		}
	}
}
