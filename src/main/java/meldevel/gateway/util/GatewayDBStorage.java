package meldevel.gateway.util;

import com.meldevel.database.Database;
import com.meldevel.dictionary.Dictionary;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.thread.ManageableThread;
import com.meldevel.thread.ParameterUtil;
import com.meldevel.thread.Storage;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps a thread's parameters as NAME/VALUE rows of a parameter table keyed by the thread id
 * (table and column names come from the subclass). A table value is stored as Dictionary text:
 * one "[Row]" per row holding "ColumnN = value" cells; a nested table cell is a "[ColumnN]" node.
 * A thread kept in the database has no schedule, so it runs every DelayTime seconds.
 */
public abstract class GatewayDBStorage implements Storage {
	private static final String ROW = "Row";
	private static final String COLUMN = "Column";
	private final ManageableThread mthr;

	public GatewayDBStorage(ManageableThread thr) {
		mthr = thr;
	}

	protected abstract String getThreadTableName();

	protected abstract String getThreadParamTableName();

	protected abstract String getThreadNameFieldName();

	protected abstract String getThreadIDFieldName();

	protected abstract String getParameterNameFieldName();

	protected abstract String getParameterValueFieldName();

	@Override
	public void loadConfig() throws Exception {
		Connection cn = mthr.getManager().getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = cn.prepareStatement("SELECT " + getParameterNameFieldName() + ", " + getParameterValueFieldName()
					+ " FROM " + getThreadParamTableName() + " WHERE " + getThreadIDFieldName() + " = ?");
			stmt.setString(1, mthr.getThreadID());
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
				mthr.setParameter(rs.getString(1), decode(rs.getString(2)));
			rs.close();
		} finally {
			Database.closeObject(stmt);
			Database.closeObject(cn);
		}
	}

	/**
	 * Rewrites every parameter row of the thread in one transaction.
	 */
	@Override
	public void storeConfig() throws Exception {
		Map mapValue;
		Map mapParam = getParameterMap();
		synchronized (mapParam) {
			mapValue = new LinkedHashMap(mapParam);
		}
		Connection cn = mthr.getManager().getConnection();
		PreparedStatement stmt = null;
		boolean bAutoCommit = cn.getAutoCommit();
		try {
			cn.setAutoCommit(false);
			stmt = cn.prepareStatement("DELETE FROM " + getThreadParamTableName() + " WHERE " + getThreadIDFieldName() + " = ?");
			stmt.setString(1, mthr.getThreadID());
			stmt.executeUpdate();
			Database.closeObject(stmt);
			stmt = cn.prepareStatement("INSERT INTO " + getThreadParamTableName() + " (" + getThreadIDFieldName() + ", "
					+ getParameterNameFieldName() + ", " + getParameterValueFieldName() + ") VALUES (?, ?, ?)");
			for (Object objEntry : mapValue.entrySet()) {
				Map.Entry ent = (Map.Entry) objEntry;
				if (ent.getValue() == null)
					continue;
				stmt.setString(1, mthr.getThreadID());
				stmt.setString(2, String.valueOf(ent.getKey()));
				stmt.setString(3, encode(ent.getValue()));
				stmt.executeUpdate();
			}
			cn.commit();
		} catch (Exception ex) {
			cn.rollback();
			throw ex;
		} finally {
			Database.closeObject(stmt);
			cn.setAutoCommit(bAutoCommit);
			Database.closeObject(cn);
		}
	}

	@Override
	public Dictionary loadSchedule() throws Exception {
		return new Dictionary();
	}

	@Override
	public void storeSchedule() throws Exception {
	}

	/**
	 * The thread tables hold no running status.
	 */
	@Override
	public void updateStatus() {
	}

	/**
	 * Writes the thread's name back into its row of the thread table.
	 */
	@Override
	public void updateStorage() throws Exception {
		Connection cn = mthr.getManager().getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = cn.prepareStatement("UPDATE " + getThreadTableName() + " SET " + getThreadNameFieldName() + " = ? WHERE "
					+ getThreadIDFieldName() + " = ?");
			stmt.setString(1, mthr.getThreadName());
			stmt.setString(2, mthr.getThreadID());
			stmt.executeUpdate();
		} finally {
			Database.closeObject(stmt);
			Database.closeObject(cn);
		}
	}

	/**
	 * The thread's whole value map, values not in its definition included (e.g. the current host
	 * ConnectParameter records); it is protected in ManageableThread, so it is reached by reflection.
	 */
	private Map getParameterMap() throws Exception {
		Field fld = ManageableThread.class.getDeclaredField("mmapParam");
		fld.setAccessible(true);
		return (Map) fld.get(mthr);
	}

	private static String encode(Object objValue) {
		if (!(objValue instanceof Vector))
			return objValue.toString();
		StringBuilder sb = new StringBuilder();
		writeTable(sb, "", (Vector) objValue);
		return sb.toString();
	}

	private static void writeTable(StringBuilder sb, String strIndent, Vector vtTable) {
		for (Object objRow : vtTable) {
			sb.append(strIndent).append('[').append(ROW).append("]\n");
			Vector vtRow = objRow instanceof Vector ? (Vector) objRow : new Vector(java.util.Collections.singletonList(objRow));
			for (int i = 0; i < vtRow.size(); i++) {
				Object objCell = vtRow.get(i);
				if (objCell instanceof Vector) {
					sb.append(strIndent).append("\t[").append(COLUMN).append(i).append("]\n");
					writeTable(sb, strIndent + "\t\t", (Vector) objCell);
				} else {
					sb.append(strIndent).append('\t').append(COLUMN).append(i).append(" = ")
							.append(ParameterUtil.escape(objCell == null ? "" : objCell.toString())).append('\n');
				}
			}
		}
	}

	/**
	 * Text starting with a "[Row]" line is a table; anything else is a plain value.
	 */
	private static Object decode(String strValue) throws Exception {
		if (strValue == null || !strValue.startsWith("[" + ROW + "]"))
			return strValue == null ? "" : strValue;
		Dictionary dic = new Dictionary(new ByteArrayInputStream(strValue.getBytes(StandardCharsets.UTF_8)));
		return readTable(dic.mndRoot, false);
	}

	/**
	 * A nested table whose rows all have one cell reads back as a Vector of its values.
	 */
	private static Vector readTable(DictionaryNode nd, boolean bNested) {
		Vector vtTable = new Vector();
		boolean bSingle = true;
		for (Object objRow : nd.getChildList()) {
			Vector vtRow = new Vector();
			int iPos = 0;
			for (Object objCell : ((DictionaryNode) objRow).getChildList()) {
				DictionaryNode ndCell = (DictionaryNode) objCell;
				int iIndex = iPos++;
				try {
					iIndex = Integer.parseInt(ndCell.mstrName.substring(COLUMN.length()));
				} catch (Exception ex) {
					// keep the position
				}
				Object objCellValue = ndCell.getChildList().isEmpty() ? ParameterUtil.unescape(ndCell.mstrValue) : readTable(ndCell, true);
				while (vtRow.size() <= iIndex)
					vtRow.add("");
				vtRow.set(iIndex, objCellValue);
			}
			bSingle &= vtRow.size() == 1;
			vtTable.add(vtRow);
		}
		if (bNested && bSingle) {
			Vector vtFlat = new Vector();
			for (Object objRow : vtTable)
				vtFlat.add(((Vector) objRow).get(0));
			return vtFlat;
		}
		return vtTable;
	}
}
