/*
 * Holds one user's account data and applies the checks made at login and on each privilege
 * request. verifyPassword rejects an expired account, then either compares a SHA hash with the
 * stored password or asks LDAP. checkIP, checkAccessTime and checkPrivilege walk rule lists kept
 * as Vectors of row Vectors and assume fixed column positions in each row. isPasswordExpired
 * weighs the password's age against a duration given in days. Failures surface as AppException
 * carrying a message code.
 */
package meldevel.gateway.core.component;

import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;
import com.meldevel.util.WildcardFilter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import meldevel.admin.server.AuthMethod;
import meldevel.admin.server.DBTableAuthenticator;
import meldevel.admin.server.auth.LDAPVerifier;

public class UserInformation {
	public String user_name;
	public String user_id;
	public String password;
	public int expire_status;
	public Date password_modified;
	public int priority;
	public int right_type;
	/**
	 * -1 means the account never expires. Otherwise it is an epoch time in milliseconds compared
	 * with the current time.
	 */
	public long expiredTime = -1;
	/**
	 * Rows are [host pattern, flag], where flag "0" denies.
	 */
	public Vector ip_list = new Vector();
	/**
	 * Rows are [day number, start HH:mm:ss, end HH:mm:ss]. An empty start or end leaves that side
	 * open.
	 */
	public Vector access_time_list = new Vector();
	/**
	 * Rows are [module name, right code].
	 */
	public Vector module = new Vector();
	public int sessionCount;
	public int sessionPerGateway;
	public String authMethod;
	public String domain;
	public String host;

	public boolean isUserExpired() {
		if (expiredTime >= 0) {
			long t = System.currentTimeMillis();
			return t > expiredTime;
		}
		return false;
	}

	public boolean isUseInternalPassword() {
		return AuthMethod.isUseInternalPassword(authMethod);
	}

	public String verifyPassword(String strPassword) throws Exception {
		if (isUserExpired()) {
			throw new AppException("MELDEVEL-00026", "UserInformation.verifyPassword");
		}
		if (isUseInternalPassword()) {
			if (password == null)
				password = "";
			// The stored password is thus expected to hold the SHA value. A null stored value is
			// compared as the empty string.
			strPassword = StringUtil.encrypt(strPassword, "SHA");
			if (!password.equals(strPassword)) {
				throw new AppException("MELDEVEL-00006", "UserInformation.verifyPassword");
			}
			return user_id;
		}
		// external password, verified through LDAP
		LDAPVerifier ldapVerifier = new LDAPVerifier();
		// Users not on internal passwords are checked by LDAP with their name, domain and host.
		if (!ldapVerifier.authenticate(user_name, strPassword, domain, host)) {
			throw new AppException("MELDEVEL-00027", "AppAuthenticator.verifyPassword");
		}
		return user_id;
	}

	public void checkIP(String strHostAddress) throws AppException {
		if (strHostAddress == null || strHostAddress.length() == 0) {
			throw new AppException("MELDEVEL-00022", "UserInformation.checkIP", strHostAddress);
		}
		// The first matching pattern decides: flag "0" rejects and any other flag accepts. An
		// address that matches no row is let through.
		for (int iIndex = 0; iIndex < ip_list.size(); iIndex++) {
			Vector vtRow = (Vector) ip_list.get(iIndex);
			if (WildcardFilter.match((String) vtRow.get(0), strHostAddress)) {
				if ("0".equals(vtRow.get(1))) {
					throw new AppException("MELDEVEL-00022", "UserInformation.checkIP", strHostAddress);
				}
				return;
			}
		}
	}

	public boolean checkAccessTime() {
		try {
			SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
			Date dt = new Date();
			// The day number is the 1-based position of the upper-cased English short weekday name
			// in DBTableAuthenticator.mvtDayID. A name not in that list gives "0".
			String strDayID = String.valueOf(DBTableAuthenticator.mvtDayID.indexOf(StringUtil.format(dt, "E",
					new Locale("en")).toUpperCase()) + 1);
			String strTime = fmt.format(dt);
			for (int iIndex = 0; iIndex < access_time_list.size(); iIndex++) {
				Vector vtRow = (Vector) access_time_list.get(iIndex);
				if (vtRow.get(0).equals(strDayID)) {
					String strStartTime = (String) vtRow.get(1);
					String strEndTime = (String) vtRow.get(2);
					// Times compare as text, which orders correctly because both sides are
					// zero-padded HH:mm:ss. For example, "08:30:00" lies within "08:00:00" to
					// "17:00:00", and both bounds are inclusive.
					if ((strStartTime.length() == 0 || strTime.compareTo(strStartTime) >= 0)
							&& (strEndTime.length() == 0 || strTime.compareTo(strEndTime) <= 0)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isPasswordExpired(String strExpireDuration) {
		int iExpireDuration = 0;
		try {
			// A missing or non-numeric duration leaves 0, which turns expiry off.
			iExpireDuration = Integer.parseInt(strExpireDuration);
		} catch (Exception e) {}
		// Needs a positive duration in days. For example, 90 days is 90*86400*1000 ms. Status 0
		// with any positive duration always counts as expired.
		if (iExpireDuration > 0 // expired duration was defined
				&& (expire_status == 0
				|| password_modified == null // last modified date is not defined
				|| System.currentTimeMillis() - password_modified.getTime() > iExpireDuration * 86400L * 1000)) { // last modified date is overdue
			// Only status 0 or 1 can report expiry. Any other status never expires.
			if (expire_status == 1
					|| expire_status == 0)
				return true;
		}
		return false;
	}

	public void checkPrivilege(String strModuleName, String strRightCode) throws Exception {
		// check access time
		if (!checkAccessTime()) {
			throw new AppException("MELDEVEL-00015", "UserInformation.checkPrivilege");
		}
		for (int iIndex = 0; iIndex < module.size(); iIndex++) {
			Vector vtRow = (Vector) module.get(iIndex);
			// Only a row matching both the module name and the right code grants access.
			if (vtRow.elementAt(0).equals(strModuleName))
				if (vtRow.elementAt(1).equals(strRightCode))
					return;
		}
		throw new AppException("MELDEVEL-00014", "UserInformation.checkPrivilege", "'" + strRightCode + "','"
				+ strModuleName + "'");
	}
}
