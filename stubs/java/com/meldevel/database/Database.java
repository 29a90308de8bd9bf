// Stand-in for the maker's library (com.meldevel.database.Database): static JDBC helpers.
// Rows come back as a Vector of row Vectors of String (null for SQL NULL); SQLExceptions propagate as is.
package com.meldevel.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import com.meldevel.util.AppException;

public final class Database {
	private Database() {
	}

	public static Vector executeQuery(Connection cn, String strSQL) throws Exception {
		Statement stmt = cn.createStatement();
		try {
			return convertToVector(stmt.executeQuery(strSQL));
		} finally {
			closeObject(stmt);
		}
	}

	public static int executeUpdate(Connection cn, String strSQL) throws Exception {
		Statement stmt = cn.createStatement();
		try {
			return stmt.executeUpdate(strSQL);
		} finally {
			closeObject(stmt);
		}
	}

	// reads every row; the caller closes the statement
	public static Vector convertToVector(ResultSet rs) throws Exception {
		Vector vtReturn = new Vector();
		int iColumnCount = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			Vector vtRow = new Vector(iColumnCount);
			for (int i = 1; i <= iColumnCount; i++)
				vtRow.add(rs.getString(i));
			vtReturn.add(vtRow);
		}
		return vtReturn;
	}

	public static String getSequenceValue(Connection cn, String strSequence) throws Exception {
		return getValue(cn, "DUAL", strSequence + ".NEXTVAL", null);
	}

	// first column of the first row of SELECT column FROM table WHERE where; no row throws MELDEVEL-00009
	public static String getValue(Connection cn, String strTable, String strColumn, String strWhere) throws Exception {
		String strSQL = "SELECT " + strColumn + " FROM " + strTable;
		if (strWhere != null && strWhere.length() > 0)
			strSQL += " WHERE " + strWhere;
		Vector vt = executeQuery(cn, strSQL);
		if (vt.isEmpty())
			throw new AppException("MELDEVEL-00009", "Database.getValue", "Cannot get value");
		return (String) ((Vector) vt.get(0)).get(0);
	}

	public static void closeObject(Connection cn) {
		try {
			if (cn != null)
				cn.close();
		} catch (Exception e) {
			// ignored
		}
	}

	public static void closeObject(Statement stmt) {
		try {
			if (stmt != null)
				stmt.close();
		} catch (Exception e) {
			// ignored
		}
	}

	public static void closeObject(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (Exception e) {
			// ignored
		}
	}
}
