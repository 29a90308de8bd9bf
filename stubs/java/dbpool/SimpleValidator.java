// Stand-in for the maker's library (dbpool.SimpleValidator): a pool connection is valid when the query runs.
package dbpool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import snaq.db.ConnectionValidator;

public class SimpleValidator implements ConnectionValidator {
	private String mstrSQL;

	public SimpleValidator(String strSQL) {
		mstrSQL = strSQL;
	}

	public boolean isValid(Connection cn) throws SQLException {
		try (Statement stmt = cn.createStatement()) {
			stmt.executeQuery(mstrSQL).close();
			return true;
		} catch (SQLException e) {
			return false;
		}
	}
}
