/*
 * Authenticates gateway users against AM_USER and serves password policies from AM_GLOBAL_PROPERTY
 * through a shared Cache. The static part keeps one process-wide copy of the last
 * configuration-change timestamp, read from AP_PARAM. getPolicy periodically compares that copy
 * with the database and clears the whole Cache when the value moves. notifyConfigurationChanged
 * bumps the timestamp and then clears the cache at once. verifyPassword checks the password
 * through _verifyPassword and then requires an active group link, while changePassword,
 * validatePassword and isPasswordExpired apply the cached policies.
 */
package meldevel.gateway.core;

import com.meldevel.database.Database;
import com.meldevel.util.AppException;
import com.meldevel.util.Cache;
import com.meldevel.util.CachedObject;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.admin.server.AuthMethod;
import meldevel.admin.server.DBTableAuthenticator;
import meldevel.admin.server.auth.ExternalPasswordVerifier;
import meldevel.gateway.core.gw.ConnectionProperty;

public class GatewayAuthenticator extends DBTableAuthenticator implements ConnectionProperty {
    private static final Logger log = LoggerFactory.getLogger(GatewayAuthenticator.class);
    /**
     * Serializes checkConfigurationChange, so two threads cannot both compare against and
     * overwrite the stored timestamp at the same time.
     */
    private static final ReentrantLock lockCcheckConfigurationChange = new ReentrantLock();
    /**
     * Holds the last CONFIGURATION_LAST_CHANGED value seen. It starts empty, so the first check
     * clears the cache whenever the database holds any non-empty value.
     */
    private static String mstrLastConfigurationChange = "";

    // Doubles single quotes so the value can be embedded in a SQL string literal
    private static String escapeSqlLiteral(final String strValue) {
        return strValue == null ? null : strValue.replace("'", "''");
    }

    public static String getLastAuthenticationChange(final Connection cn) throws Exception {
        return getLastConfigurationChange(cn);
    }

    public static void notifyAuthenticationChanged(final Connection cn) throws Exception {
        notifyConfigurationChanged(cn);
    }

    /**
     * Updates the timestamp row in place and inserts it only when the update touched no rows. It
     * then runs checkConfigurationChange, so this process clears its cache right away instead of
     * waiting for the next periodic check.
     */
    public static void notifyConfigurationChanged(final Connection cn) throws Exception {
        Statement stmt = null;
        try {
            stmt = cn.createStatement();
            if (stmt.executeUpdate(
                    "UPDATE AP_PARAM SET PAR_VALUE=TO_CHAR(SYSDATE,'YYYYMMDDHH24MISS') WHERE PAR_NAME='CONFIGURATION_LAST_CHANGED' AND PAR_TYPE='SYSTEM'"
            ) <= 0) {
                stmt.executeUpdate(
                        "INSERT INTO AP_PARAM(PAR_VALUE,PAR_NAME,DESCRIPTION,PAR_TYPE) " +
                                "VALUES (TO_CHAR(SYSDATE,'YYYYMMDDHH24MISS'),'CONFIGURATION_LAST_CHANGED'," +
                                "'Thoi diem thay doi thong so he thong cuoi cung','SYSTEM')"
                );
            }
        } finally {
            Database.closeObject(stmt);
        }
        checkConfigurationChange(cn);
    }

    /**
     * Returns the policy value as a string, or "" when no property matches. The cache key wraps
     * the policy name, so repeated lookups of one name are served from the Cache until the entry
     * expires or the cache is cleared.
     */
    public static String getPolicy(final Connection cn, final String strPolicy) throws Exception {
        PolicyCacheKey key = new PolicyCacheKey(strPolicy);
        // The configuration check runs before the lookup, so a cleared cache forces a fresh read
        // below.
        if (Cache.shouldCheckCacheNow()) checkConfigurationChange(cn);
        CachedObject cache = Cache.getCache(key);
        if (cache == null) {
            Vector vt = Database.executeQuery(cn, "SELECT VALUE " +
                    "FROM AM_GLOBAL_PROPERTY " +
                    "WHERE UPPER(NAME)=UPPER('" + escapeSqlLiteral(strPolicy) + "')");
            String strReturn = "";
            if (vt.size() > 0) {
                strReturn = (String) ((Vector) vt.get(0)).get(0);
            }
            // Empty results are cached too, so a missing policy does not cause a query on every
            // call.
            cache = new CachedObject(strReturn, System.currentTimeMillis() + Cache.CACHE_DURATION);
            Cache.putCache(key, cache);
        }
        return (String) cache.mobjData;
    }

    public static String getLastConfigurationChange(final Connection cn) throws Exception {
        String strSQL = "SELECT PAR_VALUE FROM AP_PARAM " +
                "WHERE PAR_TYPE='SYSTEM' AND PAR_NAME='CONFIGURATION_LAST_CHANGED'";
        Vector vt = Database.executeQuery(cn, strSQL);
        // A null column value comes back as "", the same as a missing row.
        if (vt.size() > 0) return StringUtil.nvl(((Vector) vt.get(0)).get(0), "");
        return "";
    }

    public static boolean checkConfigurationChange(final Connection cn) throws Exception {
        lockCcheckConfigurationChange.lock();
        try {
            String strLastConfigurationChange = getLastConfigurationChange(cn);
            // Uses plain string equality, so any difference, not only a later time, counts as a
            // change.
            if (strLastConfigurationChange.compareTo(mstrLastConfigurationChange) == 0) return false;
            mstrLastConfigurationChange = strLastConfigurationChange;
            // Clears every cached entry, not just policy entries.
            Cache.clearCache();
            log.info("Cache was cleared for update configuration change at {}", new Date());
            return true;
        } finally {
            lockCcheckConfigurationChange.unlock();
        }
    }

    /**
     * Returns USER_ID for a matching active user. A null STATUS counts as active through
     * NVL(STATUS,1)>0, and the name is upper-cased on both sides of the comparison.
     */
    public String _verifyPassword(String strUserName, String strPassword) throws Exception {
        PreparedStatement stmt = null;
        String strSQL;
        try {
            strSQL = "SELECT " +
                    "USER_ID, PASSWORD,AUTH_METHOD " +
                    "FROM AM_USER " +
                    "WHERE UPPER(USER_NAME)=? AND NVL(STATUS,1)>0";
            stmt = getConnection().prepareStatement(strSQL);
            stmt.setString(1, strUserName.toUpperCase());
            ResultSet rs = stmt.executeQuery();
            // With no row, whether the user is unknown or inactive, this throws before any
            // password check.
            if (!rs.next())
                throw new AppException("MELDEVEL-00016", "DBTableAuthenticator.verifyPassword");
            String strReturn = rs.getString(1);
            String strDBPassword = rs.getString(2);
            String strAuthMethod = rs.getString(3);
            rs.close();
            stmt.close();

            // Internal accounts compare the SHA form from StringUtil.encrypt with the stored
            // value. A null stored value becomes "", so equals() has a non-null receiver. Other
            // accounts go to ExternalPasswordVerifier with the plain password.
            if (AuthMethod.isUseInternalPassword(strAuthMethod)) {
                strPassword = StringUtil.encrypt(strPassword, "SHA");
                if (strDBPassword == null) strDBPassword = "";
                if (!strDBPassword.equals(strPassword))
                    throw new AppException("MELDEVEL-00006", "GatewayAuthenticator.verifyPassword");
            } else {
                if (!ExternalPasswordVerifier.verifyPassword(strAuthMethod, strUserName, strPassword))
                    throw new AppException("MELDEVEL-00006", "LDAPAuthenticator.verifyPassword");
            }
            return strReturn;
        } finally {
            Database.closeObject(stmt);
        }
    }

    /**
     * Runs the password check first, then the outer-joined group query. A user with no group row
     * still passes, because NVL turns the missing G.STATUS into 1. A user whose only groups have
     * STATUS 0 or less gets no row and is rejected.
     */
    public String verifyPassword(String strUserName, String strPassword) throws Exception {
        PreparedStatement stmt = null;
        try {
            String strResult = _verifyPassword(strUserName, strPassword);
            String strSQL = "SELECT 1 " +
                    " FROM AM_USER U, AM_GROUP_USER UG, AM_GROUP G" +
                    " WHERE Upper(U.USER_NAME) = ? " +
                    " AND U.USER_ID = UG.USER_ID(+)" +
                    "   AND UG.GROUP_ID = G.GROUP_ID(+)" +
                    " AND NVL(G.STATUS,1)>0";
            stmt = getConnection().prepareStatement(strSQL);
            stmt.setString(1, strUserName.toUpperCase());
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) throw new AppException("MELDEVEL-00016", "DBTableAuthenticator.verifyPassword");
            return strResult;
        } catch (AppException e) {
            // AppException is rethrown unchanged. Other exceptions also propagate, because the
            // finally block only closes the statement.
            throw e;
        } finally {
            Database.closeObject(stmt);
        }
    }

    /**
     * These instance forms delegate to the static methods, passing this authenticator's connection
     * mcn.
     */
    public String getPolicy(String strPolicy) throws Exception {
        return getPolicy(mcn, strPolicy);
    }

    public boolean checkConfigurationChange() throws Exception {
        return checkConfigurationChange(mcn);
    }

    @Override
    public void changePassword(String strUserName, String strOldPassword, String strNewPassword) throws Exception {
        String method = "PASSWORD";
        try {
            // A failed lookup is ignored and method stays "PASSWORD", so the internal-password
            // check below proceeds on that default.
            method = Database.getValue(getConnection(),
                    "AM_USER",
                    "AUTH_METHOD",
                    "UPPER(USER_NAME)=UPPER('" + escapeSqlLiteral(strUserName) + "')");
        } catch (Exception ex) {
        }
        if (!AuthMethod.isUseInternalPassword(method)) {
            throw new AppException("MELDEVEL-10019", "AppAuthenticator.changePassword");
        }
        // When strong passwords are required ("1"), reusing the old password is rejected before
        // the superclass makes any change.
        if (getPolicy("REQUIRE_STRONG_PASSWORD").equals("1")) {
            if (strOldPassword.equals(strNewPassword))
                throw new AppException("MELDEVEL-10014", "validatePassword");
        }
        super.changePassword(strUserName, strOldPassword, strNewPassword);
    }

    /**
     * For example, with MINIMUM_PASSWORD_LENGTH "8", the password "abc" gives 3 < 8, so
     * MELDEVEL-10013 is thrown with "8" as its argument.
     */
    public void validatePassword(String strRealPassword) throws Exception {
        if (getPolicy("REQUIRE_STRONG_PASSWORD").equals("1")) {
            if (strRealPassword.equals("")) throw new AppException("MELDEVEL-10012", "validatePassword");
        }
        int iMinPasswordLength = 0;
        try {
            // A missing or non-numeric policy leaves the minimum at 0, which no length can break.
            iMinPasswordLength = Integer.parseInt(getPolicy("MINIMUM_PASSWORD_LENGTH"));
        } catch (Exception e) {
        }
        if (strRealPassword.length() < iMinPasswordLength)
            throw new AppException("MELDEVEL-10013", "validatePassword", String.valueOf(iMinPasswordLength));
    }

    /**
     * Returns true only when a row for the user passes the filter and its status is 0 or 1. With
     * no row, the status stays "" and the result is false.
     */
    public boolean isPasswordExpired(String strUserID) throws Exception {
        int iExpireDuration = 0;
        try {
            iExpireDuration = Integer.parseInt(getPolicy("PASSWORD_EXPIRE_DURATION"));
        } catch (Exception e) {
        }
        PreparedStatement stmt = null;
        try {
            // The opening parenthesis is closed in both branches below. With a duration of 90, the
            // filter ends in OR SYSDATE-MODIFIED_PASSWORD>=90). With 0 or an unparsable policy,
            // the age test is left out.
            String strSQL = "SELECT NVL(EXPIRE_STATUS,0) " +
                    "FROM AM_USER " +
                    "WHERE USER_ID=? " +
                    "AND (NVL(EXPIRE_STATUS,0)=0 OR MODIFIED_PASSWORD IS NULL";
            if (iExpireDuration > 0)
                strSQL = strSQL + " OR SYSDATE-MODIFIED_PASSWORD>=" + iExpireDuration + ")";
            else
                strSQL = strSQL + ")";
            stmt = mcn.prepareStatement(strSQL);
            stmt.setString(1, strUserID);
            ResultSet rs = stmt.executeQuery();
            String strStatus = "";
            if (rs.next()) {
                strStatus = rs.getString(1);
            }
            rs.close();
            boolean bReturn = false;
            if (strStatus.equals("1")) {
                bReturn = true;
            } else if (strStatus.equals("0")) {
                bReturn = true;
            }
            return bReturn;
        } finally {
            Database.closeObject(stmt);
        }
    }
}
