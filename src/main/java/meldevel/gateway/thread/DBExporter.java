/*
 * Exports the rows of a configured database table to a text file as a thread job. fillParameter
 * reads the thread's parameters into fields and builds a TextExporter from the file layout.
 * validateParameter checks those fields and test-queries the column list against the table.
 * processSession then runs an optional prepare statement, and exportData builds the SELECT and the
 * file name and hands the result set to the exporter. This object is also the exporter's callback
 * processor, and fillParameter must run before validation or export because later steps read the
 * fields it fills.
 */
package meldevel.gateway.thread;

import com.meldevel.database.Database;
import com.meldevel.thread.DBManageableThread;
import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;
import com.meldevel.util.StringEscapeUtil;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

public class DBExporter extends DBManageableThread implements TextExportProcessor {
    private static final String LEFT_ALIGN = "left";
    private static final String RIGHT_ALIGN = "right";
    private static final String CENTER_ALIGN = "center";
    /**
     * Comma-separated column list placed verbatim into both SELECT statements; columns ID and NAME
     * give "ID,NAME".
     */
    protected String mstrDBExportField;
    /**
     * Upper-cased column names in FileStructure order, searched by getFieldIndex.
     */
    protected Vector mvtDBExportField = null;
    /**
     * Parallel arrays with one slot per FileStructure row, holding the file column name, its width
     * and its align code (1 left, 2 right, 0 center).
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
    protected int miMinSeq;
    protected int miMaxSeq;
    /**
     * Next number to put in a file name; it is advanced and saved to config each time a name is
     * built, wrapping from MaxSeq back to MinSeq.
     */
    protected int miExpectedSeq;
    protected String mstrSeqFormat;
    protected String mstrSQLPrepareData = null;
    protected String mstrSQLAfterExport = null;
    protected String mstrSQLGetData;
    protected String mstrFilePath;
    protected String mstrTmpFile;
    protected String mstrFileName;
    /**
     * Text substituted for $LastNumberDays in the data query; -1 when the parameter is empty, and
     * validateParameter rejects 0.
     */
    private int miLastNumberDays;
    protected TextExporter exporter = null;
    
    @Override
    public java.util.Vector getParameterDefinition()
    {
        // Lists the thread's own parameters first, then the inherited ones; FileStructure is a
        // table whose four columns are read by position in fillParameter.
        Vector vtReturn = new java.util.Vector();
        vtReturn.add(createParameter("SqlPrepareData", "", 2, "4000", ""));
        vtReturn.add(createParameter("SqlAfterExport", "", 2, "4000", ""));
        Vector vtValue = new Vector();
        vtValue.add(createParameter("ExportFieldName", "", 2, "", "Column name in exported file", "0"));
        vtValue.add(createParameter("Length", "", 1, "990", "Length of the field", "1"));
        Vector vtDefinition = new Vector();
        vtDefinition.add("Left");
        vtDefinition.add("Right");
        vtDefinition.add("Center");
        vtValue.add(createParameter("Align", "", 4, vtDefinition, "Field align", ""));
        vtValue.add(createParameter("DBFieldName", "", 2, "", "Table field name in database", "3"));
        vtReturn.add(createParameter("FileStructure", "", 6, vtValue, "Contain volume care information"));
        vtReturn.add(createParameter("TableName", "", 2, "200", ""));
        vtReturn.add(createParameter("DataFilterCondition", "", 2, "4000", ""));
        vtReturn.add(createParameter("LastNumberDay", "", 1, "99990", ""));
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
        // Walks backwards so that removing ConnectDB does not shift an element still to be
        // checked; fillParameter turns the connection on unconditionally instead.
        for (int iIndex = (vtReturn.size() - 1); iIndex >= 0; iIndex--) {
            String strParameterName = ((ThreadParameter)vtReturn.elementAt(iIndex)).getName();
            if (strParameterName.equals("ConnectDB")) {
                vtReturn.removeElementAt(iIndex);
            }
        }

        return vtReturn;
    }

    @Override
    public void fillParameter() throws AppException
    {
        super.fillParameter();
        mstrSQLPrepareData = StringUtil.nvl(this.getParameter("SqlPrepareData"), "");
        mstrSQLAfterExport = StringUtil.nvl(this.getParameter("SqlAfterExport"), "");
        String strDay = StringUtil.nvl(this.getParameter("LastNumberDay"), "");
        if (strDay.length() > 0) {
            // Integer.parseInt throws NumberFormatException for non-numeric text.
            miLastNumberDays = Integer.parseInt(strDay);
        }
        else {
            // -1 marks an absent day count; it is still substituted if the filter contains
            // $LastNumberDays.
            miLastNumberDays = -1;
        }
        Object obj = getParameter("FileStructure");
        Vector vtStructure = new Vector();
        // A missing or non-Vector FileStructure leaves zero fields, so all arrays are empty and
        // the column list stays an empty string.
        if ((obj != null) && (obj instanceof Vector)) {
            vtStructure = (Vector)((Vector)obj).clone();
        }
        int iFieldCount = vtStructure.size();
        arrFileExportField = new String[iFieldCount];
        arrFileExportLength = new int[iFieldCount];
        arrFileExportAlign = new int[iFieldCount];
        mvtDBExportField = new Vector();
        mstrDBExportField = "";
        // Try to load file structure
        for (int iIndex = 0; iIndex < vtStructure.size(); iIndex++) {
            // Each row holds four cells in the order declared in getParameterDefinition: file
            // column, length, align and database column.
            Vector vtRow = (Vector)vtStructure.elementAt(iIndex);
            String strFileField = StringUtil.nvl(vtRow.elementAt(0), "");
            String strFieldLength = StringUtil.nvl(vtRow.elementAt(1), "");
            String strFieldAlign = StringUtil.nvl(vtRow.elementAt(2), "");
            String strDBField = StringUtil.nvl(vtRow.elementAt(3), "");
            // Kiem tra tinh hop le cua cau truc file
            if (strFileField.length() == 0) {
                throw new AppException("Field name must be declared for exported file", "DBTextExporter.validateParameter", "ExportFieldName");
            }
            else if (strFieldLength.length() == 0) {
                throw new AppException("Field length must be declared for exported file", "DBTextExporter.validateParameter", "Length");
            }
            else if (strFieldAlign.length() == 0) {
                throw new AppException("Field align must be declared for exported file", "DBTextExporter.validateParameter", "Align");
            }
            else if (strDBField.length() == 0) {
                throw new AppException("Database table field name must be declared to export file", "DBTextExporter.validateParameter", "DBFieldName");
            }
            // Hop le thi nap vao bien
            arrFileExportField[iIndex] = strFileField;
            arrFileExportLength[iIndex] = Integer.parseInt(strFieldLength);
            // Align text is matched ignoring case, so the offered values Left, Right and Center
            // map to 1, 2 and 0.
            if (strFieldAlign.equalsIgnoreCase(LEFT_ALIGN)) {
                arrFileExportAlign[iIndex] = 1;
            }
            else if (strFieldAlign.equalsIgnoreCase(RIGHT_ALIGN)) {
                arrFileExportAlign[iIndex] = 2;
            }
            else if (strFieldAlign.equalsIgnoreCase(CENTER_ALIGN)) {
                arrFileExportAlign[iIndex] = 0;
            }
            else {
                throw new AppException("Unknown align format for export field file", "DBTextExporter.validateParameter", "Align");
            }
            // Stored upper-case so that getFieldIndex finds the column whatever case the caller
            // passes.
            mvtDBExportField.add(strDBField.toUpperCase());
            mstrDBExportField += strDBField + ",";
        }
        // Drops the trailing comma, so "ID,NAME," becomes "ID,NAME"; this is skipped when there
        // are no fields.
        if (mstrDBExportField.length() > 0) {
            mstrDBExportField = mstrDBExportField.substring(0, mstrDBExportField.length() - 1);
        }
        // Get filter condition
        mstrFilterCondition = StringUtil.nvl(getParameter("DataFilterCondition"), "");
        /* Get Table Name */
        mstrTableName = StringUtil.nvl(getParameter("TableName"), "");
        //other parameter from config
        mstrExportDir = loadDirectory("ExportDir", true, true);
        mstrTempDir = loadDirectory("TempDir", true, true);
        mstrStyle = StringUtil.nvl(getParameter("ExportStyle"), "");
        mstrFileFormat = loadString("FileFormat");
        mbIncludeHeader = loadYesNo("IncludeHeader").equals("Y");
        mstrCompressMethod = StringUtil.nvl(getParameter("CompressMethod"), "");
        // Escape sequences typed in the configuration, such as \r\n, become the real control
        // characters used as record and file terminators.
        mstrEORSymbol = StringEscapeUtil.unescapeJava(StringUtil.nvl(getParameter("EORSymbol"), ""));
        mstrEOFSymbol = StringEscapeUtil.unescapeJava(StringUtil.nvl(getParameter("EOFSymbol"), ""));
        miMinSeq = loadUnsignedInteger("MinSeq");
        miMaxSeq = loadUnsignedInteger("MaxSeq");
        miExpectedSeq = loadUnsignedInteger("ExpectedSeq");
        mstrSeqFormat = loadString("SequenceFormat");
        //Connect DB is compulsory
        mbAutoConnectDB = true;
        //process data special style directly, daily,...
        if (mstrStyle.equals("Daily")) {
            // The dated subfolder comes from the moment fillParameter runs: Daily appends yyyyMMdd
            // to ExportDir, Monthly yyyyMM and Yearly yyyy.
            mstrExportDir = loadDirectory("", mstrExportDir + StringUtil.format(new java.util.Date(), "yyyyMMdd"), true, false);
        }
        else if (mstrStyle.equals("Monthly")) {
            mstrExportDir = loadDirectory("", mstrExportDir + StringUtil.format(new java.util.Date(), "yyyyMM"), true, false);
        }
        else if (mstrStyle.equals("Yearly")) {
            mstrExportDir = loadDirectory("", mstrExportDir + StringUtil.format(new java.util.Date(), "yyyy"), true, false);
        }
        else if (!mstrStyle.equals("Directly") && (mstrStyle.length() != 0)) {
            throw new AppException("Value ExportStyle is invalid", "DBTextExporter.validateParameter", "ExportStyle");
        }
        // Initialize exporter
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

    @Override
    public void validateParameter() throws Exception
    {
        // Checks the fields set by fillParameter, so it must run after that method.
        super.validateParameter();
        if (miLastNumberDays == 0) {
            throw new AppException("Value of LastNumberDays can not be equal to 0", "DBExporter.validateParameter", "LastNumberDays");
        }
        if (mstrTableName.length() == 0) {
            throw new AppException("Value of TableName must be specified", "DBExporter.validateParameter", "TableName");
        }
        // Needs a working connection, because checkSQLCommand queries the table with the
        // configured columns.
        if (!checkSQLCommand()) {
            throw new AppException("Invalidate table name or field name in database", "DBExporter.validateParameter", "");
        }
        if (mstrEORSymbol.length() == 0) {
            throw new AppException("Value of EORSymbol must be specified", "DBExporter.validateParameter", "EORSymbol");
        }
        // The checks stop at the first failure; for example, MinSeq 1, MaxSeq 999 and ExpectedSeq
        // 1000 pass the first four checks and fail the range check.
        if (miMinSeq <= 0) {
            throw new AppException("Value of MinSeq can not be equal or less than 0", "DBExporter.validateParameter", "MinSeq");
        }
        else if (miMaxSeq <= 0) {
            throw new AppException("Value of MaxSeq can not be equal or less than 0", "DBExporter.validateParameter", "MaxSeq");
        }
        else if (miExpectedSeq <= 0) {
            throw new AppException("Value of ExpectedSeq can not be equal or less than 0", "DBExporter.validateParameter", "ExpectedSeq");
        }
        else if (miMinSeq > miMaxSeq) {
            throw new AppException("Value of MinSeq must be small than Max_seq", "DBExporter.validateParameter", "MinSeq");
        }
        else if ((miExpectedSeq < miMinSeq) || (miExpectedSeq > miMaxSeq)) {
            throw new AppException("Value ExpectedSeq of must be between " + miMinSeq + " and " + miMaxSeq + " ", "DBExporter.validateParameter", "ExpectedSeq");
        }
        // The format must be at least as wide as MaxSeq so that every number fits its padding;
        // MaxSeq 999 needs three or more characters, such as "000".
        if (mstrSeqFormat.length() < String.valueOf(miMaxSeq).length()) {
            throw new AppException("Value of SeqFormat is invalid", "DBExporter.validateParameter", "SeqFormat");
        }
        // Only the characters 0 and 9 are accepted; getFormatedSequence uses nothing but the
        // format's length.
        for (int i = 0; i < mstrSeqFormat.length(); i++) {
            if (
                !mstrSeqFormat.substring(i, i + 1).equals("0") &&
                    !mstrSeqFormat.substring(i, i + 1).equals("9")) {
                throw new AppException("Value of SeqFormat is invalid", "DBExporter.validateParameter", "SeqFormat");
            }
        }
    }
    
    private boolean checkSQLCommand()
    {
        Connection cn = null;
        Statement stmt = null;
        try {
            cn = mmgrMain.getConnection();
            // ROWNUM <= 0 selects no rows, so the query only proves that the table and columns
            // resolve; any exception, including a connection failure, yields false.
            String strSQL = " SELECT " + mstrDBExportField + " FROM " + mstrTableName + " WHERE ROWNUM <= 0 ";
            stmt = cn.createStatement();
            stmt.executeQuery(strSQL);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            // Both objects are closed in finally, whether the check passed or failed.
            Database.closeObject(stmt);
            Database.closeObject(cn);
        }
    }

    /**
     * Runs the prepare SQL, then the export. The after-export SQL runs once, inside the export's
     * transaction (TextExporter calls afterExportFile), so it is committed with a written file and
     * skipped when the export fails.
     */
    protected void processSession() throws Exception
    {
        // The prepare statement runs on mcnMain before the SELECT, so its changes are visible to
        // the exported data.
        prepareDataExport();
        exportData();
    }

    protected void exportData() throws Exception
    {
        // Building the name advances and stores the sequence before any data is read, so a failed
        // export still uses up that number.
        mstrFileName = getCurrentFileName();
        //Marshall SQL command
        mstrSQLGetData = " SELECT " + mstrDBExportField + " FROM  " + mstrTableName;
        if (mstrFilterCondition.length() > 0) {
            mstrSQLGetData += " WHERE " + mstrFilterCondition;
        }
        // The replacement is plain text and ignores case across the whole statement, not just the
        // filter.
        mstrSQLGetData = StringUtil.replaceAllIgnoreCase(mstrSQLGetData, "$LastNumberDays", String.valueOf(miLastNumberDays));
        //Process exporting
        exportFile();
    }

    /**
     * Xuat du lieu lay tu cau SQL ra file.
     * Neu co loi khi xuat thi ghi log va rollback
     *
     * @throws Exception
     */
    protected void exportFile() throws Exception
    {
        Statement stmt = null;
        try {
            // An exception from createStatement or executeQuery propagates to the caller, unlike
            // failures inside the inner try.
            stmt = mcnMain.createStatement();
            ResultSet rs = stmt.executeQuery(mstrSQLGetData);
            // When the directory has no value it falls back to "/", so a file name EXP_0007.txt
            // becomes /EXP_0007.txt.
            mstrFilePath = StringUtil.nvl(mstrExportDir, "/") + mstrFileName;
            mstrTmpFile = StringUtil.nvl(mstrTempDir, "/") + mstrFileName;
            exporter.setExportFileName(mstrFilePath);
            exporter.setTempFileName(mstrTmpFile);
            exporter.setDataExport(rs);
            logMonitor("Start exporting data to file " + mstrFileName);
            try {
                // With auto-commit off, statements issued during the export, such as the
                // after-export SQL, are committed together only after exporter.exportFile returns.
                mcnMain.setAutoCommit(false);
                exporter.exportFile();
                mcnMain.commit();
                String strLog = "Export file " + mstrFileName + " completed\n\tResult:";
                strLog += "\n\t\tTotal records:\t\t" + String.valueOf(exporter.getRecordCount());
                strLog += "\n\t\tSuccess records:\t" + String.valueOf(exporter.getSuccessRecord());
                strLog += "\n\t\tError records:\t\t" + String.valueOf(exporter.getErrorRecord());
                logMonitor(strLog);
            }
            catch (Exception e) {
                String strLog = "Error occured\n\t" + e.getLocalizedMessage();
                strLog += "\nExport file " + mstrFileName + " failed\n\t";
                logMonitor(strLog);
                mcnMain.rollback();
            }
        }
        finally {
            Database.closeObject(stmt);
        }
    }

    /**
     * Ham thuc hien cau SQL chuan bi du lieu truoc khi xuat (neu co)
     *
     * @throws Exception
     */
    @Override
    public void prepareDataExport() throws Exception
    {
        // An empty or unset SqlPrepareData runs no statement.
        String strSQL = StringUtil.nvl(mstrSQLPrepareData, "");
        if (strSQL.length() > 0) {
            PreparedStatement stmt = null;
            try {
                // Executed as an update with no bound values, in whatever commit mode mcnMain is
                // in at that moment.
                stmt = mcnMain.prepareStatement(strSQL);
                stmt.executeUpdate();
            }
            finally {
                Database.closeObject(stmt);
            }
        }
    }

    /**
     * No per-record work is done in this class.
     */
    @Override
    public void processEveryRecord(ResultSet rsSrc) throws Exception
    {

    }

    /**
     * Nothing is done before the file is written.
     */
    @Override
    public void beforeExportFile() throws Exception
    {

    }

    /**
     * xu ly mot so viec sau khi export file
     *
     * @throws Exception
     */
    @Override
    public void afterExportFile() throws Exception
    {
        // Runs SqlAfterExport on mcnMain when it is set; with auto-commit switched off by
        // exportFile, it shares that commit or rollback.
        String strSQL = StringUtil.nvl(mstrSQLAfterExport, "");
        if (strSQL.length() > 0) {
            PreparedStatement stmt = null;
            try {
                stmt = mcnMain.prepareStatement(strSQL);
                stmt.executeUpdate();
            }
            finally {
                Database.closeObject(stmt);
            }
        }
    }

    protected int getFieldIndex(String strFieldName)
    {
        // Returns the column's position in FileStructure order, or -1 when the name is not an
        // exported column.
        return mvtDBExportField.indexOf(strFieldName.toUpperCase());
    }

    protected String getFormatedSequence() throws Exception
    {
        // Left-pads with zeros to the format's length: ExpectedSeq 7 with format "0000" gives
        // "0007".
        String strSeq = String.valueOf(miExpectedSeq);
        while (strSeq.length() < mstrSeqFormat.length()) {
            strSeq = "0" + strSeq;
        }
        // Advances and wraps: with MinSeq 1 and MaxSeq 9999, the value after 9999 is 1.
        miExpectedSeq++;
        if (miExpectedSeq > miMaxSeq) {
            miExpectedSeq = miMinSeq;
        }
        // Writes the new value back to the parameter and stores the config, so the next run
        // continues from it.
        this.setParameter("ExpectedSeq", String.valueOf(miExpectedSeq));
        storeConfig();
        return strSeq;
    }

    protected String getCurrentFileName() throws Exception
    {
        String strFileName = mstrFileFormat;
        // $date becomes yyyyMMdd and $time HHmmss, both of the same moment.
        java.util.Date dtNow = new java.util.Date();
        strFileName = StringUtil.replaceAllIgnoreCase(strFileName, "$date", StringUtil.format(dtNow, "yyyyMMdd"));
        strFileName = StringUtil.replaceAllIgnoreCase(strFileName, "$time", StringUtil.format(dtNow, "HHmmss"));
        // getFormatedSequence is called even when the format has no $sequence, because the
        // argument is evaluated first, so every call consumes a number.
        strFileName = StringUtil.replaceAllIgnoreCase(strFileName, "$sequence", getFormatedSequence());
        return strFileName;
    }

}
