// Oracle stand-in: a JDBC driver for URLs jdbc:oraclemode:<rest> that delegates to MariaDB Connector/J
// (jdbc:<rest>, server in sql_mode=ORACLE) and makes it answer as Oracle does for the gateway's SQL.
package dbstandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleModeDriver implements Driver {
	private static final String PREFIX = "jdbc:oraclemode:";
	// BEGIN name(args); END;  ->  {call name(args)}
	private static final Pattern PLSQL_CALL = Pattern.compile("^\\s*BEGIN\\s+([\\w.$#]+)\\s*(\\(.*\\))?\\s*;\\s*END\\s*;?\\s*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// SYSDATE-30 (days) and SYSDATE-COLUMN (a date difference in days)
	private static final Pattern SYSDATE_DAYS = Pattern.compile("\\bSYSDATE\\s*([-+])\\s*(\\d+)\\b(?!\\s*[./*])", Pattern.CASE_INSENSITIVE);
	private static final Pattern SYSDATE_MINUS_DATE = Pattern.compile("\\bSYSDATE\\s*-\\s*(?!INTERVAL\\b)([A-Za-z_][\\w.$#]*)\\b(?!\\s*\\()", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new OracleModeDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection cn = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
		return (Connection) wrap(cn, Connection.class);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		// A fixed 1, where the Oracle driver reports its own release number.
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	static String rewriteSql(String strSql) {
		String str = SYSDATE_DAYS.matcher(strSql).replaceAll("(SYSDATE $1 INTERVAL $2 DAY)");
		return SYSDATE_MINUS_DATE.matcher(str).replaceAll("(TIMESTAMPDIFF(SECOND,$1,SYSDATE)/86400)");
	}

	static String rewriteCall(String strSql) {
		Matcher m = PLSQL_CALL.matcher(strSql);
		return m.matches() ? "{call " + m.group(1) + (m.group(2) == null ? "" : m.group(2)) + "}" : strSql;
	}

	// Oracle's answers: ORA-00001 (code 1) for a duplicate key, ORA-02289 for a missing sequence
	static SQLException translate(SQLException ex) {
		if (ex.getErrorCode() == 1062)
			return new SQLIntegrityConstraintViolationException("ORA-00001: unique constraint violated: " + ex.getMessage(),
					ex.getSQLState(), 1, ex);
		if (ex.getErrorCode() == 4091 || (ex.getErrorCode() == 1146 && String.valueOf(ex.getMessage()).toUpperCase().contains("SEQ")))
			return new SQLException("ORA-02289: sequence does not exist: " + ex.getMessage(), ex.getSQLState(), 2289, ex);
		// Any other server error reaches the caller with MariaDB's own error code and message,
		// where the Oracle driver would report an ORA- code.
		return ex;
	}

	static Object wrap(final Object target, Class<?> itf) {
		return Proxy.newProxyInstance(OracleModeDriver.class.getClassLoader(), new Class<?>[] { itf }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String strName = method.getName();
				if (strName.equals("equals"))
					return proxy == args[0];
				if (strName.equals("hashCode"))
					return System.identityHashCode(proxy);
				if (args != null && args.length > 0 && args[0] instanceof String
						&& (strName.startsWith("prepare") || strName.startsWith("execute") || strName.equals("addBatch"))) {
					args[0] = rewriteSql(strName.equals("prepareCall") ? rewriteCall((String) args[0]) : (String) args[0]);
				}
				try {
					Object obj = method.invoke(target, args);
					Class<?> clsReturn = method.getReturnType();
					return obj != null && clsReturn.isInterface() && Statement.class.isAssignableFrom(clsReturn) ? wrap(obj, clsReturn) : obj;
				} catch (InvocationTargetException ex) {
					throw ex.getCause() instanceof SQLException ? translate((SQLException) ex.getCause()) : ex.getCause();
				}
			}
		});
	}
}
