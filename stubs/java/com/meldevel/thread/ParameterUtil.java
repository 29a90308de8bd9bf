// Stand-in for the maker's library (com.meldevel.thread.ParameterUtil): parameter definitions and
// value checks. Also the text form of parameter values used by thread files and the management
// port (Dictionary syntax): a scalar is "Name = Value" (a line break written as \n, \r, a backslash
// as \\); a table is "[Name]" holding one "[Row]" per row with "Column = Value" cells; a nested table
// cell is a table in the cell; a nested one-column table reads back as a Vector of its values.
package com.meldevel.thread;

import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.AppException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ParameterUtil {

	public ParameterUtil() {
	}

	public static ThreadParameter createParameter(String strName) {
		return new ThreadParameter(strName);
	}

	public static ThreadParameter createParameter(String strName, String strDefault, int iType, Object objDefinition) {
		return createParameter(strName, strDefault, iType, objDefinition, "", "", "");
	}

	public static ThreadParameter createParameter(String strName, String strDefault, int iType, Object objDefinition,
			String strDescription) {
		return createParameter(strName, strDefault, iType, objDefinition, strDescription, "", "");
	}

	public static ThreadParameter createParameter(String strName, String strDefault, int iType, Object objDefinition,
			String strDescription, String strIndex) {
		return createParameter(strName, strDefault, iType, objDefinition, strDescription, strIndex, "");
	}

	public static ThreadParameter createParameter(String strName, String strDefault, int iType, Object objDefinition,
			String strDescription, String strIndex, String strGroup) {
		ThreadParameter prm = new ThreadParameter(strName);
		prm.mstrDefault = strDefault;
		prm.miType = iType;
		prm.mobjDefinition = objDefinition;
		prm.mstrDescription = strDescription;
		prm.mstrIndex = strIndex;
		prm.mstrGroup = strGroup;
		return prm;
	}

	// mandatory text: null or empty throws
	public static String loadString(String strName, String strValue) throws AppException {
		if (strValue == null || strValue.trim().length() == 0)
			throw new AppException("Field %p is null or empty", "ParameterUtil.loadString", strName);
		return strValue.trim();
	}

	public static int loadInteger(String strName, String strValue) throws AppException {
		try {
			return Integer.parseInt(loadString(strName, strValue));
		} catch (NumberFormatException e) {
			throw new AppException("Field %p must be an integer", "ParameterUtil.loadInteger", strName);
		}
	}

	public static int loadUnsignedInteger(String strName, String strValue) throws AppException {
		int iValue = loadInteger(strName, strValue);
		if (iValue < 0)
			throw new AppException("Field %p must not be negative", "ParameterUtil.loadUnsignedInteger", strName);
		return iValue;
	}

	public static long loadUnsignedLong(String strName, String strValue) throws AppException {
		long lValue;
		try {
			lValue = Long.parseLong(loadString(strName, strValue));
		} catch (NumberFormatException e) {
			throw new AppException("Field %p must be an integer", "ParameterUtil.loadUnsignedLong", strName);
		}
		if (lValue < 0)
			throw new AppException("Field %p must not be negative", "ParameterUtil.loadUnsignedLong", strName);
		return lValue;
	}

	// "Y" or "N"; empty gives ""
	public static String loadYesNo(String strName, String strValue) throws AppException {
		if (strValue == null || strValue.trim().length() == 0)
			return "";
		String str = strValue.trim().toUpperCase();
		if (!str.equals("Y") && !str.equals("N"))
			throw new AppException("Field %p must be Y or N", "ParameterUtil.loadYesNo", strName);
		return str;
	}

	// returns the path ending with a separator ("" when empty and optional)
	public static String loadDirectory(String strName, String strValue, boolean bMandatory, boolean bMustExist)
			throws AppException {
		if (strValue == null || strValue.trim().length() == 0) {
			if (bMandatory)
				throw new AppException("Field %p is null or empty", "ParameterUtil.loadDirectory", strName);
			return "";
		}
		String strDir = strValue.trim();
		if (!strDir.endsWith("/") && !strDir.endsWith(File.separator))
			strDir += File.separator;
		if (bMustExist && !new File(strDir).isDirectory())
			throw new AppException("Directory of field %p does not exist: " + strDir, "ParameterUtil.loadDirectory",
					strName);
		return strDir;
	}

	// a new instance of the class, loaded through cl
	public static Object loadClass(ClassLoader cl, String strName, String strClassName) throws AppException {
		try {
			return Class.forName(loadString(strName, strClassName), true, cl).getDeclaredConstructor().newInstance();
		} catch (AppException e) {
			throw e;
		} catch (Throwable e) {
			throw new AppException("Cannot create class of field %p: " + e, "ParameterUtil.loadClass", strName);
		}
	}

	// ---- text form of parameter values (framework use) ----

	static ThreadParameter findParameter(Vector vtDefinition, String strName) {
		if (vtDefinition != null)
			for (Object o : vtDefinition)
				if (o instanceof ThreadParameter && ((ThreadParameter) o).mstrName.equals(strName))
					return (ThreadParameter) o;
		return null;
	}

	static List<DictionaryNode> children(DictionaryNode nd) {
		List<DictionaryNode> vt = new ArrayList<DictionaryNode>();
		if (nd != null && nd.mvtChild != null)
			for (Object o : nd.mvtChild)
				vt.add((DictionaryNode) o);
		return vt;
	}

	private static Vector columns(ThreadParameter prm) {
		return prm != null && prm.mobjDefinition instanceof Vector ? (Vector) prm.mobjDefinition : null;
	}

	private static boolean isTable(DictionaryNode nd, ThreadParameter prm) {
		return (prm != null && prm.miType == 6) || !children(nd).isEmpty();
	}

	public static String escape(String str) {
		return str.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}

	public static String unescape(String str) {
		if (str == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			char n = i + 1 < str.length() ? str.charAt(i + 1) : 0;
			if (c == '\\' && (n == 'n' || n == 'r' || n == '\\')) {
				sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : '\\');
				i++;
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	// puts the values under nd into mapValue; vtDefinition (may be null) tells tables and columns
	static void readParameters(DictionaryNode nd, Map mapValue, Vector vtDefinition) {
		for (DictionaryNode ndItem : children(nd)) {
			ThreadParameter prm = findParameter(vtDefinition, ndItem.mstrName);
			mapValue.put(ndItem.mstrName, isTable(ndItem, prm) ? readTable(ndItem, columns(prm)) : unescape(ndItem.mstrValue));
		}
	}

	private static Vector readTable(DictionaryNode nd, Vector vtColumn) {
		Vector vtTable = new Vector();
		for (DictionaryNode ndRow : children(nd)) {
			Vector vtRow = new Vector();
			if (vtColumn != null)
				for (Object col : vtColumn)
					vtRow.add(((ThreadParameter) col).miType == 6 ? new Vector() : "");
			List<DictionaryNode> vtCell = children(ndRow);
			for (int iPos = 0; iPos < vtCell.size(); iPos++) {
				DictionaryNode ndCell = vtCell.get(iPos);
				ThreadParameter col = findParameter(vtColumn, ndCell.mstrName);
				int iIndex = col != null ? vtColumn.indexOf(col) : iPos;
				Object objValue = unescape(ndCell.mstrValue);
				if (isTable(ndCell, col)) {
					Vector vtNested = readTable(ndCell, columns(col));
					Vector vtNestedColumn = columns(col);
					if (vtNestedColumn != null && vtNestedColumn.size() == 1) {
						Vector vtFlat = new Vector();
						for (Object o : vtNested)
							vtFlat.add(((Vector) o).isEmpty() ? "" : ((Vector) o).get(0));
						vtNested = vtFlat;
					}
					objValue = vtNested;
				}
				while (vtRow.size() <= iIndex)
					vtRow.add("");
				vtRow.set(iIndex, objValue);
			}
			vtTable.add(vtRow);
		}
		return vtTable;
	}

	// writes the values of mapValue at strIndent
	static void writeParameters(StringBuilder sb, String strIndent, Map mapValue, Vector vtDefinition) {
		List<Map.Entry> vtEntry;
		synchronized (mapValue) {
			vtEntry = new ArrayList<Map.Entry>(mapValue.entrySet());
		}
		for (Map.Entry ent : vtEntry)
			writeValue(sb, strIndent, String.valueOf(ent.getKey()), ent.getValue(),
					findParameter(vtDefinition, String.valueOf(ent.getKey())));
	}

	private static void writeValue(StringBuilder sb, String strIndent, String strName, Object objValue,
			ThreadParameter prm) {
		if (!(objValue instanceof Vector)) {
			sb.append(strIndent).append(strName).append(" = ").append(objValue == null ? "" : escape(objValue.toString()))
					.append('\n');
			return;
		}
		Vector vtColumn = columns(prm);
		sb.append(strIndent).append('[').append(strName).append("]\n");
		for (Object objRow : (Vector) objValue) {
			sb.append(strIndent).append("\t[Row]\n");
			Vector vtRow = objRow instanceof Vector ? (Vector) objRow : new Vector(java.util.Collections.singletonList(objRow));
			for (int i = 0; i < vtRow.size(); i++) {
				ThreadParameter col = vtColumn != null && i < vtColumn.size() ? (ThreadParameter) vtColumn.get(i) : null;
				writeValue(sb, strIndent + "\t\t", col != null ? col.mstrName : "Column" + i, vtRow.get(i), col);
			}
		}
	}

	// writes a configuration node as read (values raw)
	static void writeNode(StringBuilder sb, String strIndent, DictionaryNode nd) {
		List<DictionaryNode> vtChild = children(nd);
		if (!vtChild.isEmpty()) {
			sb.append(strIndent).append('[').append(nd.mstrName).append("]\n");
			for (DictionaryNode ndChild : vtChild)
				writeNode(sb, strIndent + "\t", ndChild);
		} else if (nd.mstrValue == null)
			sb.append(strIndent).append(nd.mstrName).append('\n');
		else
			sb.append(strIndent).append(nd.mstrName).append(" = ").append(nd.mstrValue).append('\n');
	}
}
