/*
 * Exports outgoing gateway files with fixed SQL against GW_FILE_EXCHANGE and the configured
 * request table instead of configured statements. prepareDataExport calls the PREPARE_EXPORT
 * procedure with the file format, record limit, current sequence, day count and filter, and
 * advances and saves ExpectedSeq when it returns status 1. exportData then lists GW_FILE_EXCHANGE
 * rows with STATUS 1 and DIRECTION 'O', exportFile selects each file's request rows within its
 * cutoff window, and afterExportFile records size and counts and sets STATUS to 2, so a finished
 * file drops out of later listings.
 */
package meldevel.gateway.thread;

import com.meldevel.database.Database;
import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Vector;

public class GatewayExporter extends DBTextExporter {
	/**
	 * Value of LastNumberDay, or -1 when that parameter is empty.
	 */
	private int miLastNumberDays;

	public Vector getParameterDefinition() {
		Vector vtReturn = super.getParameterDefinition();
		// Index 10 of the inherited list is IncludeHeader, so LastNumberDay lands right after
		// FileFormat; the insert must come before the removals below, which would shift that
		// index.
		vtReturn.insertElementAt(createParameter("LastNumberDay", "", 1, "99990", ""), 10);
		for (int iIndex = vtReturn.size() - 1; iIndex >= 0; iIndex--) {
			String strParameterName = ((ThreadParameter) vtReturn.elementAt(iIndex)).getName();
			// The three SQL parameters are dropped because this class supplies its own list query
			// and overrides the preparation and after-export steps.
			if (strParameterName.equals("ConnectDB") || strParameterName.equals("SqlPrepareData") || strParameterName.equals("SqlAfterExport")
					|| strParameterName.equals("SqlListFileExport")) {
				vtReturn.removeElementAt(iIndex);
				if (iIndex < vtReturn.size()) {
					iIndex++;
				}
			}
		}
		return vtReturn;
	}

	public void fillParameter() throws AppException {
		super.fillParameter();
		String strDay = StringUtil.nvl(getParameter("LastNumberDay"), "");
		if (strDay.length() > 0) {
			miLastNumberDays = Integer.parseInt(strDay);
		} else {
			miLastNumberDays = -1;
		}
		// A placeholder condition keeps the fixed data query in exportFile, which always appends "
		// AND " plus the filter, syntactically complete.
		if (mstrFilterCondition.length() == 0) {
			mstrFilterCondition = " 1 = 1 ";
		}
		// Its four columns are read by position in exportFile, and the cutoff times use the same
		// dd/mm/yyyy hh24:mi:ss mask that exportFile's to_date calls parse them back with.
		mstrSQLListFileExport = " SELECT FILE_ID," + "FILE_NAME, " + " to_char(BEGIN_CUTOFF_TIME,'dd/mm/yyyy hh24:mi:ss'), "
				+ " to_char(END_CUTOFF_TIME,'dd/mm/yyyy hh24:mi:ss') " + " FROM GW_FILE_EXCHANGE " + " WHERE STATUS = 1 " + " AND DIRECTION='O' "
				+ " ORDER BY FILE_ID ";
	}

	public void validateParameter() throws Exception {
		super.validateParameter();
		// Zero is rejected, while -1 (parameter left empty) passes.
		if (miLastNumberDays == 0) {
			throw new AppException("Value of LastNumberDays can not be equal to 0", "GatewayExporter.validateParameter", "LastNumberDays");
		}
		// Splits TableName on whitespace and commas and upper-cases each token, then requires a
		// GW_REQUEST token: "gw_request r, gw_file f" gives GW_REQUEST, R, GW_FILE, F and passes,
		// while "owner.gw_request" does not.
		Vector vtPattern = new Vector();
		String[] strPattern = mstrTableName.split("\\s");
		for (int i = 0; i < strPattern.length; i++) {
			String[] strPatternDetails = strPattern[i].split(",");
			for (int j = 0; j < strPatternDetails.length; j++) {
				vtPattern.add(strPatternDetails[j].toUpperCase());
			}
		}
		String strTableName = "gw_request";
		if (vtPattern.indexOf(strTableName.toUpperCase()) < 0) {
			throw new AppException("Must have " + strTableName + " table in table name field", "GatewayExporter.validateParameter", "TableName");
		}
	}

	public void prepareDataExport() throws Exception {
		// Placeholders are upper-cased in any spelling, so "$Date" reaches the procedure as
		// "$DATE".
		mstrFileFormat = StringUtil.replaceAllIgnoreCase(mstrFileFormat, "$date", "$DATE");
		mstrFileFormat = StringUtil.replaceAllIgnoreCase(mstrFileFormat, "$time", "$TIME");
		mstrFileFormat = StringUtil.replaceAllIgnoreCase(mstrFileFormat, "$sequence", "$SEQUENCE");	
		String strSeq;
		CallableStatement cstm = null;
		try {
			// ExpectedSeq is zero-padded before the call and changed only after it.
			strSeq=getFormatedSequence();
			mcnMain.setAutoCommit(false);
			String strSQL = "begin PREPARE_EXPORT(?,?,?,?,?,?); end;";
			cstm = mcnMain.prepareCall(strSQL);
			cstm.registerOutParameter(6, Types.INTEGER);
			cstm.setString(1, mstrFileFormat);
			cstm.setString(2, String.valueOf(miMaxRecord));
			cstm.setString(3, strSeq);
			cstm.setString(4, String.valueOf(miLastNumberDays));
			cstm.setString(5, mstrFilterCondition);
			cstm.execute();
			int iStatus = cstm.getInt(6);
			// Status 1 means the sequence was consumed, so advance and persist it
			if (iStatus == 1) {
				miExpectedSeq++;
				// Wraps around: with MinSeq 1 and MaxSeq 999, the value after 999 is 1.
				if (miExpectedSeq > miMaxSeq) {
					miExpectedSeq = miMinSeq;
				}
				setParameter("ExpectedSeq", String.valueOf(miExpectedSeq));
				storeConfig();
			}
			mcnMain.commit();
		} catch (Exception e) {
			// Any failure rolls back and rethrows, so processSession does not go on to exportData.
			mcnMain.rollback();
			throw e;
		} finally {
			Database.closeObject(cstm);
		}
	}

	/**
	 * Replaces the data query built by exportData with one bound to this file: rows whose
	 * EXP_FILE_ID equals the file id and whose REQUEST_TIME lies in the cutoff window, both ends
	 * inclusive, plus the filter. Column 2 is the begin time and column 3 the end time, as listed
	 * by the query from fillParameter.
	 */
	protected void exportFile(Vector vtFileInfo) throws Exception {
		mstrFileId = (String) vtFileInfo.elementAt(0);
		mstrFileName = (String) vtFileInfo.elementAt(1);
		String strBeginTime = (String) vtFileInfo.elementAt(2);
		String strEndTime = (String) vtFileInfo.elementAt(3);

		mstrSQLGetData = " SELECT " + mstrDBExportField + " FROM  " + mstrTableName + " WHERE " + " REQUEST_TIME <= to_date('" + strEndTime
				+ "','dd/mm/yyyy hh24:mi:ss') " + " AND REQUEST_TIME >= to_date('" + strBeginTime + "','dd/mm/yyyy hh24:mi:ss') "
				+ " AND EXP_FILE_ID = " + mstrFileId + " AND " + mstrFilterCondition;
		super.exportFile(vtFileInfo);
	}

	/**
	 * Updates this file's GW_FILE_EXCHANGE row with the size and counts read from the shared
	 * exporter; numeric values are bound as strings.
	 */
	public void afterExportFile() throws Exception {
		PreparedStatement stmt = null;
		String strSQL = null;
		try {
			strSQL = " UPDATE GW_FILE_EXCHANGE SET " + " FILE_SIZE = ?, " + " FILE_MODIFY_DATE = sysdate, " + " TOTAL_RECORDS = ?, "
					+ " PROCESSED_RECORDS = ?, STATUS = ? " + " WHERE FILE_ID = ? ";
			stmt = mcnMain.prepareStatement(strSQL);
			stmt.setString(1, String.valueOf(exporter.getFileSize()));
			stmt.setString(2, String.valueOf(exporter.getRecordCount()));
			stmt.setString(3, String.valueOf(exporter.getSuccessRecord()));
			stmt.setString(4, "2");
			stmt.setString(5, mstrFileId);
			stmt.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			Database.closeObject(stmt);
		}
	}

	/**
	 * Left-pads ExpectedSeq with zeros to the length of SequenceFormat: 7 with "0000" gives
	 * "0007"; a value already that long is returned unchanged. Only the format's length is used,
	 * not its characters.
	 */
	protected String getFormatedSequence() {
		String strSeq = String.valueOf(miExpectedSeq);
		while (strSeq.length() < mstrSeqFormat.length()) {
			strSeq = "0" + strSeq;
		}
		return strSeq;
	}
}
