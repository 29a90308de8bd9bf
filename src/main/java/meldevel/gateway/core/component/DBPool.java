/*
 * Contract for the gateway's JDBC connection sources: plain, group-selected and alias-selected
 * retrieval, shutdown with a force flag, a diagnostics dump, and driver class names for three
 * databases.
 */
package meldevel.gateway.core.component;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBPool {

	public abstract Connection getConnection() throws SQLException;

	public abstract void close(boolean force);

	public static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
	public static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	public static final String MSSQL_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";

	public abstract Connection getConnection(String group, String alias)
			throws SQLException;

	public abstract Connection getConnection(String group) throws SQLException;

	public abstract String dumpInformation();
}
