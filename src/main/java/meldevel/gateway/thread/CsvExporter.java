/*
 * Exports the results of configured SQL queries to delimited text files, optionally GZip- or
 * Zip-compressed, relying on fillParameter to have copied the Tables and ExtParameter rows and
 * built the date formatter. Each session opens one pooled connection, expands every ExtParameter
 * value containing '&' into alternatives, and processRecursive walks every combination. For each
 * combination the parameter expressions are evaluated in one SELECT FROM DUAL, the results replace
 * $NAME placeholders in the file name and each table's SQL, and every table's header and rows are
 * appended to one temporary file. process then moves that file, compressed or not, into the export
 * directory.
 */
package meldevel.gateway.thread;

import com.meldevel.database.Database;
import com.meldevel.thread.ManageableThread;
import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;
import com.meldevel.util.FileUtil;
import com.meldevel.util.SmartZip;
import com.meldevel.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;

import meldevel.gateway.DBParameter;

public class CsvExporter extends ManageableThread {

	/**
	 * Directory finished files are moved to; it is joined to the file name by plain concatenation.
	 */
	protected String mstrExportDir;
	/**
	 * Directory where each file is written and compressed before the move; the raw file here is
	 * deleted after every export attempt.
	 */
	protected String mstrTempDir;
	/**
	 * Only the exact texts GZip and Zip compress; any other value moves the file as written.
	 */
	protected String mstrCompressed;
	protected String mstrDateFormat;
	protected String mstrSeparator;
	protected String mstrFilePrefix;

	/**
	 * Rows read and rows written for the current table; exportTable resets both and process logs
	 * them, their difference being rows whose conversion failed.
	 */
	protected int miRecordCount;
	protected int miExportedCount;
	/**
	 * Rows of [Name, SQL], copied from the Tables parameter by fillParameter.
	 */
	protected Vector mvtTables;

	/**
	 * Pattern from DateFormat, applied only to columns reported as Types.DATE.
	 */
	private SimpleDateFormat fmt;
	/**
	 * Rows of [Name, Value], where Value is an SQL expression selected from DUAL; a Value with '&'
	 * holds alternatives.
	 */
	protected Vector mvtExtParameters;

	/**
	 * Output buffer size in bytes; fillParameter replaces this default with WriteBufferSize.
	 */
	protected int miWriterBuffer = 10240;

	private DBParameter db = new DBParameter();
	/**
	 * Rows per fetch passed to the driver; fillParameter replaces this default with FetchSize.
	 */
	private int miFetchSize = 1000;

	public CsvExporter() {
	}

	/**
	 * Lists the editable settings: database settings first, then the export settings, then those
	 * of the superclass.
	 */
	public Vector<ThreadParameter> getParameterDefinition() {
		Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();

		db.getParameterDefinition(this, vtReturn);

		vtReturn.add(createParameter("ExportDir", "", 2,
				"100", ""));

		vtReturn.add(createParameter("TempDir", "", 2,
				"100", ""));

		Vector<ThreadParameter> vtDefinition = new Vector<ThreadParameter>();
		vtDefinition.add(createParameter("Name", "", 2,
				"50", "", "0"));
		vtDefinition.add(createParameter("SQL", "", 8,
				"2048", "", "1"));

		vtReturn.add(createParameter("Tables", "", 6,
				vtDefinition, ""));

		vtDefinition = new Vector<ThreadParameter>();
		vtDefinition.add(createParameter("Name", "", 2,
				"50", "", "0"));
		vtDefinition.add(createParameter("Value", "", 8,
				"512", "", "1"));

		vtReturn.add(createParameter("ExtParameter", "", 6,
				vtDefinition, ""));

		Vector vtValue = new Vector();
		vtValue.add("Not compressed");
		vtValue.add("GZip");
		vtValue.add("Zip");

		vtReturn.add(createParameter("Compressed", "", 4,
				vtValue, ""));

		vtReturn.add(createParameter("DateFormat", "", 2,
				"256", ""));

		vtReturn.add(createParameter("Separator", "", 2,
				"20", ""));

		vtReturn.add(createParameter("FilenameFormat", "", 2,
				"256", ""));
		
		vtReturn.add(createParameter("WriteBufferSize", "", 1,
				"9999999990", ""));

		vtReturn.add(createParameter("FetchSize", "", 1,
				"9999990", ""));

		vtReturn.addAll(super.getParameterDefinition());

		return vtReturn;
	}

	/**
	 * Separator falls back to a comma when unset, and FilenameFormat must be given.
	 */
	public void fillParameter() throws AppException {
		db.fillParameter(this);

		mstrExportDir = loadDirectory("ExportDir", true, true);
		mstrTempDir = loadDirectory("TempDir", true, false);

		Vector vtTableSQL = (Vector) getParameter("Tables");
		Vector vt = new Vector();
		// Rows are copied into new two-element vectors [Name, Value].
		for (int i = 0; i < vtTableSQL.size(); i++) {
			Vector vtRow = (Vector) vtTableSQL.elementAt(i);
			Vector vtRow2 = new Vector();
			vtRow2.add(vtRow.get(0));
			vtRow2.add(vtRow.get(1));
			vt.add(vtRow2);
		}
		mvtTables = vt;

		vtTableSQL = (Vector) getParameter("ExtParameter");
		vt = new Vector();
		for (int i = 0; i < vtTableSQL.size(); i++) {
			Vector vtRow = (Vector) vtTableSQL.elementAt(i);
			Vector vtRow2 = new Vector();
			vtRow2.add(vtRow.get(0));
			vtRow2.add(vtRow.get(1));
			vt.add(vtRow2);
		}
		mvtExtParameters = vt;

		mstrCompressed = StringUtil.nvl(getParameter("Compressed"), "");
		mstrDateFormat = StringUtil.nvl(getParameter("DateFormat"), "");
		mstrSeparator = StringUtil.nvl(getParameter("Separator"), ",");
		mstrFilePrefix = loadMandatory("FilenameFormat");
		miWriterBuffer = loadUnsignedInteger("WriteBufferSize");
		miFetchSize = loadUnsignedInteger("FetchSize");

		// Built once here and reused for every DATE value of every table.
		fmt = new SimpleDateFormat(mstrDateFormat);

		super.fillParameter();
	}

	/**
	 * Rejects a configuration with no Tables rows, since each file is made only of table exports.
	 */
	public void validateParameter() throws Exception {
		super.validateParameter();

		Vector vtTableSQL = (Vector) getParameter("Tables");

		if (vtTableSQL.size() <= 0) {
			throw new AppException("Field 'TABLES' is empty");
		}
	}

	protected void processSession() throws Exception {
		Connection cn = null;
		try {
			// One connection serves the parameter query and every table query of all combinations.
			db.initPool(1, this);

			cn = db.getDBConnection();

			Vector vtStackValue = new Vector();
			Vector vtNonSeqValue = new Vector();
			// A value containing "&" lists alternatives and is split in a copy of its row, so every
			// session splits it again; every combination of alternatives gives one export file.
			// Other values are used unchanged in every run.
			for (int i = 0; i < mvtExtParameters.size(); i++) {
				Vector vtRow = new Vector((Vector) mvtExtParameters.elementAt(i));
				String strValue = (String) vtRow.elementAt(1);
				if (strValue.indexOf("&") >= 0) {
					vtRow.remove(1);
					String[] strLValue = strValue.split("&");
					for (int j = 0; j < strLValue.length; j++) {
						vtRow.add(strLValue[j]);
					}
					vtStackValue.add(vtRow);
				} else {
					vtNonSeqValue.add(vtRow);
				}
			}

			Vector vtStaticValue = new Vector();

			// Starting at the number of multi-valued rows fixes one per level; with A = '1&2' and
			// B = 'x&y' four files follow: A1 Bx, A1 By, A2 Bx, A2 By.
			processRecursive(vtStackValue.size(), vtStackValue, vtStaticValue,
					vtNonSeqValue, cn);

		} finally {
			// Runs even when an export throws, so the connection and pool are released.
			Database.closeObject(cn);
			db.closePool(this);
		}
	}

	/**
	 * iLevel counts multi-valued rows still to fix; vtStaticValue holds the [name, alternative]
	 * pairs fixed so far and is copied per branch so sibling branches do not share choices.
	 */
	private void processRecursive(int iLevel, Vector vtStackValue,
			Vector vtStaticValue, Vector vtNonSeqValue, Connection cn)
			throws Exception {
		// All alternatives fixed: the chosen pairs precede the single-valued rows in the SELECT.
		if (iLevel == 0) {
			Vector vtExtParameters = new Vector();
			vtExtParameters.addAll(vtStaticValue);
			vtExtParameters.addAll(vtNonSeqValue);
			System.out.println(vtExtParameters);
			Map map = getExtParameter(cn, buildParameterSQL(vtExtParameters));

			// Combinations get different file names only when FilenameFormat uses their
			// placeholders.
			String strFileName = normalizeString(mstrFilePrefix, map);

			process(strFileName, cn, map);
		} else {
			iLevel--;
			// After the decrement the index is size - iLevel - 1, so the first call (iLevel =
			// size) takes row 0, the next row 1, and so on.
			Vector vt = (Vector) vtStackValue.elementAt(vtStackValue.size()
					- iLevel - 1);
			String strName = (String) vt.elementAt(0);
			// Element 0 is the name; elements from 1 on are the alternatives split at '&'.
			for (int i = 1; i < vt.size(); i++) {
				Vector vtMyStaticValue = new Vector();
				vtMyStaticValue.addAll(vtStaticValue);

				Vector vtNameValue = new Vector(2);
				vtNameValue.add(strName);
				vtNameValue.add(vt.elementAt(i));

				vtMyStaticValue.add(vtNameValue);
				processRecursive(iLevel, vtStackValue, vtMyStaticValue,
						vtNonSeqValue, cn);
			}
			iLevel++;
		}
	}

	/**
	 * Writes every table of one combination into the same temp file, then moves it; a failure is
	 * logged and swallowed so the remaining combinations still run.
	 */
	protected void process(String strFileName, Connection cn, Map mapExtParameters) throws Exception {
		try {
			logMonitor("Start exporting to file " + strFileName);
			File fl = new File(mstrTempDir + strFileName);

			for (int i = 0; i < mvtTables.size(); i++) {
				Vector vtRow = (Vector) mvtTables.elementAt(i);
				String strTableName = (String) vtRow.elementAt(0);
				String strSQL = (String) vtRow.elementAt(1);

				// Placeholders in the table SQL take this combination's values.
				strSQL = normalizeString(strSQL, mapExtParameters);

				logMonitor("Start exporting table " + strTableName.toUpperCase());
				fillLogFile();

				exportTable(strTableName, strSQL, fl, cn);

				logMonitor("Exporting table " + strTableName + " completed"
						+ "\n\tTotal records:\t\t" + miRecordCount
						+ "\n\tExported records:\t" + miExportedCount
						+ "\n\tError records:\t\t"
						+ (miRecordCount - miExportedCount));
				fillLogFile();

			}

			// The file exists only if a table export opened it; archives are built in the temp
			// directory and then renamed, so the export directory receives only finished files.
			if (fl.exists()) {
				if (mstrCompressed.equals("GZip")) {
					SmartZip.GZip(mstrTempDir + strFileName, mstrTempDir
							+ strFileName + ".gz");
					FileUtil.renameFile(mstrTempDir + strFileName + ".gz",
							mstrExportDir + strFileName + ".gz");
				} else if (mstrCompressed.equals("Zip")) {
					SmartZip.Zip(mstrTempDir + strFileName, mstrTempDir
							+ strFileName + ".zip", false);
					FileUtil.renameFile(mstrTempDir + strFileName + ".zip",
							mstrExportDir + strFileName + ".zip");
				} else {
					FileUtil.renameFile(mstrTempDir + strFileName,
							mstrExportDir + strFileName);
				}
			}

			logMonitor("Exporting to file " + strFileName + " completed.");
		} catch (Exception e) {
			e.printStackTrace();
			logMonitor("Error occured\n\t" + e.getMessage());
		} finally {
			// Removes the uncompressed temp file whether the export succeeded, failed or was
			// already moved.
			FileUtil.deleteFile(mstrTempDir + strFileName);
		}
	}

	private static String convertJavaToOracleDateFormat(String strJavaFormat) {
		String str = strJavaFormat.replaceAll("mm", "mi");
		str = str.replaceAll("HH", "hh24");
		return str;
	}

	/**
	 * Encodes the line as UTF-8 and ends it with CRLF.
	 */
	private void writeString(OutputStream out, String str) throws IOException {
		byte[] b = str.getBytes("UTF-8");

		out.write(b);
		out.write("\r\n".getBytes());
	}

	/**
	 * Appends one query's header and rows to fl; SQL and I/O errors propagate to process, while a
	 * row that fails to convert is skipped.
	 */
	private void exportTable(String strTableName, String strSQL, File fl,
			Connection cn) throws SQLException, IOException, InterruptedException {

		Statement stmt = null;
		ResultSet rs = null;
		BufferedOutputStream writer = null;
		FileOutputStream fw = null;

		miExportedCount = 0;
		miRecordCount = 0;
		
		int[] iFieldType = null;
		try {
			// Append mode lets later tables of the same combination add to what earlier tables
			// wrote.
			fw = new FileOutputStream(fl, true);
			writer = new BufferedOutputStream(fw, miWriterBuffer);

			stmt = cn.createStatement();
			rs = stmt.executeQuery(strSQL);
			
			rs.setFetchSize(miFetchSize);

			ResultSetMetaData rsmd = rs.getMetaData();
			iFieldType = cacheFieldType(rsmd);

			// write DESC
			writeString(writer, getFieldDesc(rsmd));

			while (rs.next()) {
				miRecordCount++;
				String strLine = "";
				try {
					strLine = getRowData(rs, iFieldType);
				} catch (Exception ex) {
					System.out.println(ex.getMessage());
					continue;
				}
				miExportedCount++;

				writeString(writer, strLine);

				// Pauses 100 ms after every 1000 rows read; 2500 rows add two pauses, 200 ms in
				// all.
				if (miRecordCount % 1000 == 0){
					Thread.sleep(100);
				}
			}
			
			writer.flush();
		} finally {
			// Closing the buffered writer also closes fw; fw is closed on its own when the writer
			// was never created.
			if (writer != null) {
				writer.close();
			}
			if (fw != null) {
				fw.close();
			}
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
	}

	/**
	 * Maps JDBC's 1-based columns to a 0-based array: column 3's type lands at index 2.
	 */
	private int[] cacheFieldType(ResultSetMetaData rsmd) throws SQLException {
		int iColCount = rsmd.getColumnCount();
		int[] iColType = new int[iColCount];
		for (int i = 1; i <= iColCount; i++) {
			int iType = rsmd.getColumnType(i);
			iColType[i - 1] = iType;
		}
		return iColType;
	}

	/**
	 * Values are written as returned, with no quoting, and a null becomes an empty field; with ','
	 * the values 1, null, abc give '1,,abc'.
	 */
	private String getRowData(ResultSet rs, int[] iFieldType)
			throws SQLException {
		int iColCount = iFieldType.length;
		StringBuffer buf = new StringBuffer();

		for (int i = 1; i <= iColCount; i++) {
			int iType = iFieldType[i - 1];

			switch (iType) {
			// Only Types.DATE goes through the date pattern; timestamps and all other types use
			// getString.
			case Types.DATE:
				Timestamp dt = rs.getTimestamp(i);
				if (dt != null) {
					String strData = fmt.format(dt);
					buf.append(strData).append(mstrSeparator);
				} else {
					buf.append(mstrSeparator);
				}
				break;

			default:
				if (rs.getObject(i) != null) {
					buf.append(rs.getString(i)).append(mstrSeparator);
				} else {
					buf.append(mstrSeparator);
				}
				break;
			}
			;
		}
		// Every field added a trailing separator; dropping the last one leaves separators only
		// between fields.
		buf.delete(buf.length() - mstrSeparator.length(), buf.length());
		return buf.toString();
	}

	/**
	 * Keys are the column names the driver reported, so placeholder case must match them; with
	 * REGION = north, 'out_$REGION.csv' becomes 'out_north.csv'.
	 */
	private static String normalizeString(String str,
			Map<String, String> mapExtParameters) {

		String strTemp = str;

		for (Map.Entry<String, String> e : mapExtParameters.entrySet()) {
			// \b stops $ID from matching inside $IDX. The value is put in literally; NULL gives
			// empty text.
			strTemp = strTemp.replaceAll("\\$" + e.getKey() + "\\b",
					Matcher.quoteReplacement(StringUtil.nvl(e.getValue(), "")));
		}

		return strTemp;
	}

	/**
	 * Rows [A, 1+1] and [B, 'x'] give SELECT (1+1) A,('x') B FROM DUAL; no rows give an empty
	 * string, which getExtParameter skips.
	 */
	private static String buildParameterSQL(Vector vtExtParameters) {
		if (vtExtParameters.size() > 0) {
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT ");

			for (int i = 0; i < vtExtParameters.size(); i++) {
				Vector vtRow = (Vector) vtExtParameters.elementAt(i);
				String strBindName = (String) vtRow.elementAt(0);
				String strValue = (String) vtRow.elementAt(1);
				buf.append("(").append(strValue).append(") ")
						.append(strBindName).append(",");
			}
			// Drops the comma after the last column.
			buf.deleteCharAt(buf.length() - 1);

			buf.append(" FROM DUAL");

			return buf.toString();
		} else {
			return "";
		}
	}

	/**
	 * Maps each column name to its string value from the first row only; SQL nulls stay null until
	 * normalizeString turns them into empty text.
	 */
	@SuppressWarnings("unchecked")
	private static Map getExtParameter(Connection cn, String strSQL)
			throws SQLException {

		Statement stmt = null;
		ResultSet rs = null;

		Map map = new HashMap();

		// No extra parameters configured: nothing to query
		if (strSQL.length() == 0) {
			return map;
		}

		try {
			stmt = cn.createStatement();
			rs = stmt.executeQuery(strSQL);
			if (rs.next()) {
				ResultSetMetaData rsmd = rs.getMetaData();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					String strFieldName = rsmd.getColumnName(i);
					String strFieldValue = rs.getString(i);
					map.put(strFieldName, strFieldValue);
				}
			}
		} finally {
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
		return map;
	}

	/**
	 * Header line: column names joined by the separator, DATE columns tagged ' DATE', all
	 * upper-cased; columns id and created (DATE) with ';' give 'ID;CREATED DATE'.
	 */
	private String getFieldDesc(ResultSetMetaData rsmd) throws SQLException {
		int iColCount = rsmd.getColumnCount();
		StringBuffer buf = new StringBuffer();

		for (int i = 1; i <= iColCount; i++) {
			String strField = rsmd.getColumnName(i);
			int iType = rsmd.getColumnType(i);

			switch (iType) {
			case Types.DATE:
				buf.append(strField).append(" DATE").append(mstrSeparator);
				break;
			default:
				buf.append(strField).append(mstrSeparator);
				break;
			}
		}
		buf.delete(buf.length() - mstrSeparator.length(), buf.length());
		return buf.toString().toUpperCase();
	}

}
