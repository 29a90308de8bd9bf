/*
 * Exports database rows to fixed-width text files, one file per row returned by a listing query.
 * fillParameter reads the configuration, turns the FileStructure table into parallel arrays of
 * file field names, lengths and align codes plus a comma list of database columns, and hands them
 * to a TextExporter; validateParameter then checks them, including a probe query against the
 * table. processSession runs the optional preparation SQL, then exportData lists the files and,
 * for each one, builds the data query and calls exportFile, which writes through the shared
 * TextExporter inside its own transaction. Per-file state lives in the mstrFile* fields and
 * mstrSQLGetData, so exportFile relies on exportData having set them first.
 */
package meldevel.gateway.thread;

import com.meldevel.database.Database;
import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;
import com.meldevel.util.StringEscapeUtil;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

/**
 * Also acts as its own TextExportProcessor: fillParameter registers this object with the
 * TextExporter, and the processor methods near the end are the overridable hooks.
 */
public class DBTextExporter extends AbstractDBGatewayThread implements TextExportProcessor {
	private static final String LEFT_ALIGN = "left";
	private static final String RIGHT_ALIGN = "right";
	private static final String CENTER_ALIGN = "center";
	protected String mstrSQLPrepareData = null;
	protected String mstrSQLListFileExport = null;
	protected String mstrSQLAfterExport = null;
	/**
	 * Comma-joined database column names in FileStructure order, e.g. rows with columns A and B
	 * give "A,B"; used as the select list of both the probe query and the data query.
	 */
	protected String mstrDBExportField;
	/**
	 * The same columns upper-cased and in the same order, so getFieldIndex finds a column's
	 * position whatever case the caller uses.
	 */
	protected Vector mvtDBExportField = null;

	/**
	 * Parallel arrays with one slot per FileStructure row; index i of each array describes the
	 * same output field.
	 */
	protected String[] arrFileExportField = null;
	protected int[] arrFileExportLength = null;
	protected int[] arrFileExportAlign = null;
	protected String mstrFilterCondition;
	protected String mstrTableName;

	protected String mstrExportDir;
	protected String mstrTempDir;
	protected String mstrStyle;
	protected String mstrFileFormat;
	protected boolean mbIncludeHeader;
	protected String mstrCompressMethod;
	protected String mstrEOFSymbol;
	protected String mstrEORSymbol;
	protected int miMaxRecord;
	/**
	 * validateParameter requires 1 <= MinSeq <= ExpectedSeq <= MaxSeq.
	 */
	protected int miMinSeq;
	protected int miMaxSeq;
	protected int miExpectedSeq;
	protected String mstrSeqFormat;

	/**
	 * Data query for the current file, rebuilt for each file before exportFile runs it.
	 */
	protected String mstrSQLGetData;

	/**
	 * Values for the file being exported, overwritten on each pass of exportData's loop.
	 */
	protected String mstrFilePath;
	protected String mstrTmpFile;
	protected String mstrFileId;
	protected String mstrFileName;

	/**
	 * Created in fillParameter; one instance is reused for every file, with its file names and
	 * result set reset per file.
	 */
	protected TextExporter exporter = null;

	/**
	 * FileStructure is a table parameter whose four columns are read back by position (0 to 3) in
	 * fillParameter; the inherited definitions are appended after this class's own.
	 */
	public Vector getParameterDefinition() {
		Vector vtReturn = new Vector();
		vtReturn.add(createParameter("SqlPrepareData", "", 2, "200", ""));
		vtReturn.add(createParameter("SqlListFileExport", "", 2, "200", ""));
		vtReturn.add(createParameter("SqlAfterExport", "", 2, "200", ""));

		Vector vtValue = new Vector();
		vtValue.add(createParameter("ExportFieldName", "", 2, "", "Column name in exported file", "0"));
		vtValue.add(createParameter("Length", "", 1, "990", "Length of the field", "1"));
		Vector vtDefinition = new Vector();
		vtDefinition.add("Left");
		vtDefinition.add("Right");
		vtDefinition.add("Center");
		vtValue.add(createParameter("Align", "", 4, vtDefinition, "Field align", "2"));
		vtValue.add(createParameter("DBFieldName", "", 2, "", "Table field name in database", "3"));
		vtReturn.add(createParameter("FileStructure", "", 6, vtValue, "Contain volume care information"));

		vtReturn.add(createParameter("TableName", "", 2, "200", ""));
		vtReturn.add(createParameter("DataFilterCondition", "", 2, "200", ""));

		vtReturn.add(createParameter("ExportDir", "", 2, "100", ""));
		vtReturn.add(createParameter("TempDir", "", 2, "100", ""));
		vtValue = new Vector();
		vtValue.add("Directly");
		vtValue.add("Daily");
		vtValue.add("Monthly");
		vtValue.add("Yearly");
		vtReturn.add(createParameter("ExportStyle", "", 4, vtValue, ""));
		vtReturn.add(createParameter("FileFormat", "", 2, "100", ""));
		vtValue = new Vector();
		vtValue.add("Y");
		vtValue.add("N");
		vtReturn.add(createParameter("IncludeHeader", "", 4, vtValue, ""));

		vtReturn.add(createParameter("EOFSymbol", "", 2, "10", ""));
		vtReturn.add(createParameter("EORSymbol", "", 2, "10", ""));
		vtValue = new Vector();
		vtValue.add("None");
		vtValue.add("Zip");
		vtValue.add("GZip");
		vtReturn.add(createParameter("CompressMethod", "", 4, vtValue, ""));

		vtReturn.add(createParameter("MaxRecord", "", 1, "99990", ""));
		vtReturn.add(createParameter("MinSeq", "", 1, "99990", ""));
		vtReturn.add(createParameter("MaxSeq", "", 1, "99990", ""));
		vtReturn.add(createParameter("ExpectedSeq", "", 1, "99990", ""));
		vtReturn.add(createParameter("SequenceFormat", "", 2, "100", ""));

		vtReturn.addAll(super.getParameterDefinition());

		// Walks backwards so that removing an entry does not shift an unchecked entry past the
		// loop index.
		for (int iIndex = vtReturn.size() - 1; iIndex >= 0; iIndex--) {
			String strParameterName = ((ThreadParameter) vtReturn.elementAt(iIndex)).getName();
			if (strParameterName.equals("ConnectDB")) {
				vtReturn.removeElementAt(iIndex);
			}
		}
		return vtReturn;
	}

	/**
	 * Steps run in a fixed order: the FileStructure rows must be parsed before the exporter is
	 * built, and ExportDir must be loaded before ExportStyle can extend it. Throws AppException on
	 * the first incomplete or unknown entry.
	 */
	public void fillParameter() throws AppException {
		super.fillParameter();
		mstrSQLPrepareData = StringUtil.nvl(getParameter("SqlPrepareData"), "");
		mstrSQLListFileExport = StringUtil.nvl(getParameter("SqlListFileExport"), "");
		mstrSQLAfterExport = StringUtil.nvl(getParameter("SqlAfterExport"), "");
		Object obj = getParameter("FileStructure");
		Vector vtStructure = new Vector();
		// A missing or non-Vector FileStructure leaves an empty structure, giving zero-length
		// arrays and an empty column list.
		if (obj != null && obj instanceof Vector) {
			vtStructure = (Vector) ((Vector) obj).clone();
		}

		int iFieldCount = vtStructure.size();
		arrFileExportField = new String[iFieldCount];
		arrFileExportLength = new int[iFieldCount];
		arrFileExportAlign = new int[iFieldCount];
		mvtDBExportField = new Vector();
		mstrDBExportField = "";
		for (int iIndex = 0; iIndex < vtStructure.size(); iIndex++) {
			Vector vtRow = (Vector) vtStructure.elementAt(iIndex);
			String strFileField = StringUtil.nvl(vtRow.elementAt(0), "");
			String strFieldLength = StringUtil.nvl(vtRow.elementAt(1), "");
			String strFieldAlign = StringUtil.nvl(vtRow.elementAt(2), "");
			String strDBField = StringUtil.nvl(vtRow.elementAt(3), "");
			// All four cells of a row are required; one empty cell stops the whole load.
			if (strFileField.length() == 0) {
				throw new AppException("Field name must be declared for exported file", "DBTextExporter.validateParameter", "ExportFieldName");
			}
			if (strFieldLength.length() == 0) {
				throw new AppException("Field length must be declared for exported file", "DBTextExporter.validateParameter", "Length");
			}
			if (strFieldAlign.length() == 0) {
				throw new AppException("Field align must be declared for exported file", "DBTextExporter.validateParameter", "Align");
			}
			if (strDBField.length() == 0) {
				throw new AppException("Database table field name must be declared to export file", "DBTextExporter.validateParameter", "DBFieldName");
			}
			arrFileExportField[iIndex] = strFileField;
			// A non-numeric length makes parseInt throw NumberFormatException rather than
			// AppException.
			arrFileExportLength[iIndex] = Integer.parseInt(strFieldLength);
			// Align codes: 1 = left, 2 = right, 0 = center
			if (strFieldAlign.equalsIgnoreCase(LEFT_ALIGN)) {
				arrFileExportAlign[iIndex] = 1;
			} else {
				if (strFieldAlign.equalsIgnoreCase(RIGHT_ALIGN)) {
					arrFileExportAlign[iIndex] = 2;
				} else {
					if (strFieldAlign.equalsIgnoreCase(CENTER_ALIGN)) {
						arrFileExportAlign[iIndex] = 0;
					} else {
						throw new AppException("Unknown align format for export field file", "DBTextExporter.validateParameter", "Align");
					}
				}
			}
			// Only the lookup vector is upper-cased; the select list keeps the names as written.
			mvtDBExportField.add(strDBField.toUpperCase());
			mstrDBExportField += strDBField + ",";
		}
		// Drops the trailing comma; with no rows the list stays empty.
		if (mstrDBExportField.length() > 0) {
			mstrDBExportField = mstrDBExportField.substring(0, mstrDBExportField.length() - 1);
		}

		mstrFilterCondition = StringUtil.nvl(getParameter("DataFilterCondition"), "");
		mstrTableName = StringUtil.nvl(getParameter("TableName"), "");

		mstrExportDir = loadDirectory("ExportDir", true, true);
		mstrTempDir = loadDirectory("TempDir", true, true);
		mstrStyle = StringUtil.nvl(getParameter("ExportStyle"), "");
		mstrFileFormat = loadString("FileFormat");
		mbIncludeHeader = loadYesNo("IncludeHeader").equals("Y");
		mstrCompressMethod = StringUtil.nvl(getParameter("CompressMethod"), "");
		mstrEORSymbol = StringEscapeUtil.unescapeJava(StringUtil.nvl(getParameter("EORSymbol"), ""));
		mstrEOFSymbol = StringEscapeUtil.unescapeJava(StringUtil.nvl(getParameter("EOFSymbol"), ""));
		miMaxRecord = loadUnsignedInteger("MaxRecord");
		miMinSeq = loadUnsignedInteger("MinSeq");
		miMaxSeq = loadUnsignedInteger("MaxSeq");
		miExpectedSeq = loadUnsignedInteger("ExpectedSeq");
		mstrSeqFormat = loadString("SequenceFormat");
		// Forced on here, standing in for the ConnectDB option that getParameterDefinition
		// removes.
		mbAutoConnectDB = true;
		// Daily, Monthly and Yearly append the current date formatted as yyyyMMdd, yyyyMM or yyyy
		// to ExportDir, so files of one period share a subdirectory; Directly or an empty style
		// keeps ExportDir unchanged, and any other value throws.
		if (mstrStyle.equals("Daily")) {
			mstrExportDir = loadDirectory("", mstrExportDir + StringUtil.format(new Date(), "yyyyMMdd"), true, false);
		} else {
			if (mstrStyle.equals("Monthly")) {
				mstrExportDir = loadDirectory("", mstrExportDir + StringUtil.format(new Date(), "yyyyMM"), true, false);
			} else {
				if (mstrStyle.equals("Yearly")) {
					mstrExportDir = loadDirectory("", mstrExportDir + StringUtil.format(new Date(), "yyyy"), true, false);
				} else {
					if (!mstrStyle.equals("Directly") && mstrStyle.length() != 0) {
						throw new AppException("Value ExportStyle is invalid", "DBTextExporter.validateParameter", "ExportStyle");
					}
				}
			}
		}

		// The exporter receives the three parallel arrays, the record and file symbols and the
		// compression choice; setExportProcessor(this) registers this object as its processor.
		exporter = new TextExporter();
		exporter.setExportField(arrFileExportField);
		exporter.setExportFieldAlign(arrFileExportAlign);
		exporter.setExportFieldLength(arrFileExportLength);
		exporter.setEOFSymbol(mstrEOFSymbol);
		exporter.setIncludeHeader(mbIncludeHeader);
		exporter.setEORSymbol(mstrEORSymbol);
		exporter.setCompressMethod(mstrCompressMethod);
		exporter.setExportProcessor(this);
	}

	/**
	 * Runs after fillParameter, since every check reads fields it set. The table name must be
	 * non-empty before checkSQLCommand builds a query from it.
	 */
	public void validateParameter() throws Exception {
		super.validateParameter();

		if (mstrTableName.length() == 0) {
			throw new AppException("Value of TableName must be specified", "DBTextExporter.validateParameter", "TableName");
		}
		if (!checkSQLCommand()) {
			throw new AppException("Invalidate table name or field name in database", "DBTextExporter.validateParameter", "");
		}

		// EORSymbol is required, while EOFSymbol may be empty.
		if (mstrEORSymbol.length() == 0) {
			throw new AppException("Value of EORSymbol must be specified", "DBTextExporter.validateParameter", "EORSymbol");
		}
		if (miMaxRecord <= 0) {
			throw new AppException("Value of MaxRecord can not be equal or less than 0", "DBTextExporter.validateParameter", "MaxRecord");
		}

		if (miMinSeq <= 0) {
			throw new AppException("Value of MinSeq can not be equal or less than 0", "DBTextExporter.validateParameter", "MinSeq");
		}
		if (miMaxSeq <= 0) {
			throw new AppException("Value of MaxSeq can not be equal or less than 0", "DBTextExporter.validateParameter", "MaxSeq");
		}
		if (miExpectedSeq <= 0) {
			throw new AppException("Value of ExpectedSeq can not be equal or less than 0", "DBTextExporter.validateParameter", "ExpectedSeq");
		}

		// Together with the checks above this enforces 1 <= MinSeq <= ExpectedSeq <= MaxSeq; e.g.
		// MinSeq 1, MaxSeq 999, ExpectedSeq 1000 fails the range check.
		if (miMinSeq > miMaxSeq) {
			throw new AppException("Value of MinSeq must be small than Max_seq", "DBTextExporter.validateParameter", "MinSeq");
		}

		if (miExpectedSeq < miMinSeq || miExpectedSeq > miMaxSeq) {
			throw new AppException("Value ExpectedSeq of must be between " + miMinSeq + " and " + miMaxSeq + " ", "DBTextExporter.validateParameter", "ExpectedSeq");
		}

		// The format needs at least as many characters as MaxSeq has digits: MaxSeq 999 accepts
		// "000" or "0000" but rejects "00"; each character must then be 0 or 9.
		if (mstrSeqFormat.length() < String.valueOf(miMaxSeq).length()) {
			throw new AppException("Value of SeqFormat is invalid", "DBTextExporter.validateParameter", "SeqFormat");
		}
		for (int i = 0; i < mstrSeqFormat.length(); i++) {
			if (!(mstrSeqFormat.substring(i, i + 1).equals("0") || mstrSeqFormat.substring(i, i + 1).equals("9"))) {
				throw new AppException("Value of SeqFormat is invalid", "DBTextExporter.validateParameter", "SeqFormat");
			}
		}
	}

	/**
	 * Returns false on any exception, whether from a bad table or column name or from a connection
	 * failure, so validateParameter reports them all with one message. It takes its own connection
	 * from mmgrMain and closes it, leaving mcnMain untouched.
	 */
	private boolean checkSQLCommand() {
		Connection cn = null;
		Statement stmt = null;
		try {
			cn = mmgrMain.getConnection();
			// Probes the table and columns without fetching any row
			String strSQL = " SELECT " + mstrDBExportField + " FROM " + mstrTableName + " WHERE ROWNUM <= 0 ";
			stmt = cn.createStatement();
			stmt.executeQuery(strSQL);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			Database.closeObject(stmt);
			Database.closeObject(cn);
		}
	}

	/**
	 * Preparation runs first, and an exception from it skips exportData entirely.
	 */
	protected void processSession() throws Exception {
		prepareDataExport();
		exportData();
	}

	/**
	 * Runs SqlListFileExport on mcnMain and reads every row into memory before exporting; each row
	 * must hold the file id at column 0 and the file name at column 1, both as strings. A null or
	 * empty result exports nothing.
	 */
	protected void exportData() throws Exception {
		String strSQL = StringUtil.nvl(mstrSQLListFileExport, "");
		Statement stmt = null;
		try {
			stmt = mcnMain.createStatement();
			Vector vtFileList = Database.convertToVector(stmt.executeQuery(strSQL));
			if (vtFileList == null || vtFileList.size() == 0) {
				return;
			}

			int iFileCount = vtFileList.size();
			// The stop command is checked between files only, so a file already being written is
			// finished first.
			for (int iFileIndex = 0; iFileIndex < iFileCount; iFileIndex++) {
				// Stop command received
				if (miThreadCommand == 2) {
					break;
				}

				Vector vtFileInfo = (Vector) vtFileList.elementAt(iFileIndex);
				mstrFileId = (String) vtFileInfo.elementAt(0);
				mstrFileName = (String) vtFileInfo.elementAt(1);
				// Rebuilt from scratch for each file so the previous file's $FILEID value is not
				// carried over; the filter is appended only when set.
				mstrSQLGetData = " SELECT " + mstrDBExportField + " FROM  " + mstrTableName;
				if (mstrFilterCondition.length() > 0) {
					mstrSQLGetData += " WHERE " + mstrFilterCondition;
				}
				// $FILEID is replaced however it is written; string literals keep their case.
				mstrSQLGetData = StringUtil.replaceAllIgnoreCase(mstrSQLGetData, "$FILEID", mstrFileId);
				exportFile(vtFileInfo);
			}
		} finally {
			Database.closeObject(stmt);
		}
	}

	/**
	 * Runs mstrSQLGetData, points the exporter at the export path and temp path built from the
	 * configured directories plus the file name, and exports. Auto-commit is turned off and the
	 * work committed on success; on failure the error is logged, the transaction rolled back and
	 * the exception swallowed, so exportData moves on to the next file. Auto-commit is left off
	 * afterwards.
	 */
	protected void exportFile(Vector vtFileInfo) throws Exception {
		Statement stmt = null;
		try {
			stmt = mcnMain.createStatement();
			ResultSet rs = stmt.executeQuery(mstrSQLGetData);
			mstrFilePath = StringUtil.nvl(mstrExportDir, "/") + mstrFileName;
			mstrTmpFile = StringUtil.nvl(mstrTempDir, "/") + mstrFileName;
			exporter.setExportFileName(mstrFilePath);
			exporter.setTempFileName(mstrTmpFile);
			exporter.setDataExport(rs);
			logMonitor("Start exporting data to file " + mstrFileName);
			try {
				mcnMain.setAutoCommit(false);
				exporter.exportFile();
				mcnMain.commit();
				String strLog = "Export file " + mstrFileName + " completed\n\tResult:";
				strLog += "\n\t\tTotal records:\t\t" + String.valueOf(exporter.getRecordCount());
				strLog += "\n\t\tSuccess records:\t" + String.valueOf(exporter.getSuccessRecord());
				strLog += "\n\t\tError records:\t\t" + String.valueOf(exporter.getErrorRecord());
				logMonitor(strLog);
			} catch (Exception e) {
				String strLog = "Error occured\n\t" + e.getLocalizedMessage();
				strLog += "\nExport file " + mstrFileName + " failed\n\t";
				logMonitor(strLog);
				mcnMain.rollback();
			}
		} finally {
			// Closing the statement also closes the result set handed to the exporter.
			Database.closeObject(stmt);
		}
	}

	/**
	 * Runs SqlPrepareData once per session when configured; an empty setting does nothing. Errors
	 * propagate, so exportData is skipped.
	 */
	public void prepareDataExport() throws Exception {
		String strSQL = StringUtil.nvl(mstrSQLPrepareData, "");
		if (strSQL.length() > 0) {
			PreparedStatement stmt = null;
			try {
				stmt = mcnMain.prepareStatement(strSQL);
				stmt.executeUpdate();
			} finally {
				Database.closeObject(stmt);
			}
		}
	}

	/**
	 * Processor hooks left empty here; subclasses can override them.
	 */
	public void processEveryRecord(ResultSet rsSrc) throws Exception {
	}

	public void beforeExportFile() throws Exception {
	}

	/**
	 * Runs SqlAfterExport when configured; no parameters are bound, so the statement carries no
	 * per-file value.
	 */
	public void afterExportFile() throws Exception {
		String strSQL = StringUtil.nvl(mstrSQLAfterExport, "");
		if (strSQL.length() > 0) {
			PreparedStatement stmt = null;
			try {
				stmt = mcnMain.prepareStatement(strSQL);
				stmt.executeUpdate();
			} finally {
				Database.closeObject(stmt);
			}
		}
	}

	/**
	 * Case-insensitive position of a column in FileStructure order, or -1 when the column is not
	 * exported; a null name throws NullPointerException.
	 */
	protected int getFieldIndex(String strFieldName) {
		return mvtDBExportField.indexOf(strFieldName.toUpperCase());
	}
}
