/*
 * Writes the rows of a JDBC result set to a text file, one record per row, padding each column to
 * its configured length and alignment and writing a header line of field names if enabled. The
 * caller sets the field arrays, symbols, file names and result set, then calls exportFile, which
 * writes to the temp file, renames it to the export name and may zip or gzip it. An optional
 * processor is called before the export, once for each row and after a successful export. The file
 * size and record counts are available afterwards through the getters.
 */
package meldevel.gateway.thread;

import com.meldevel.util.FileUtil;
import com.meldevel.util.SmartZip;
import com.meldevel.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * TextExporter class export a resultset to a file
 * User defines the column name, length and align direction to create the text file
 * If the argument setIncludeHeader is set as true, the first row of exported
 * file will be the column name.
 * The rest will be rows which is generated from user's resultset.
 */
public class TextExporter {

    /**
     * The compress method is matched case-insensitively against these two values; any other value,
     * including the empty default, leaves the renamed file uncompressed.
     */
    private static final String ZIP_COMPRESSED = "zip";
    private static final String GZIP_COMPRESSED = "gzip";

    // argument for file export
    private boolean mbIncludeHeader = true;
    /**
     * Each row of this vector holds the field name at index 0, the length at index 1 and the align
     * type at index 2.
     */
    private Vector mvtFileStructure = null;

    /**
     * Appended after every field, the last one included, in both the header and the records.
     */
    private String mstrEOFSymbol = "";
    /**
     * Written after the header and after every record; it must be set before exportFile, because
     * writing a null string throws.
     */
    private String mstrEORSymbol = null;
    private String[] arrFileExportField = null; // field name
    private int[] arrFileExportLength = null; // field's length
    private int[] arrFileExportAlign = null; // field's align type
    private String mstrCompressMethod = "";
    private String mstrExportFile = null;     // exported file name, no contain compressed file type
    private String mstrTmpFile = null; // tmp file use to export data before compress


    // export file information
    private long mlFileSize;
    private int miRecordCount;
    private int miRecordSuccessCount;
    private int miRecordErrorCount;
    private int miFieldCount;

    private TextExportProcessor processor = null;

    private ResultSet rs = null;

    public boolean exportFile()
            throws Exception {
        // The field count comes from the name array, so the length and align arrays need at least
        // as many entries, and the result set needs at least as many columns.
        miFieldCount = arrFileExportField.length;

        if (processor != null)
            processor.beforeExportFile();

        // Reset on each call so the counters and size describe only this run; the size stays 0 if
        // the export fails.
        miRecordCount = 0;
        miRecordSuccessCount = 0;
        miRecordErrorCount = 0;
        mlFileSize = 0;

        File flExport = null;
        OutputStreamWriter out = null;
        try {
            // create new file
            flExport = new File(mstrTmpFile);
            // The writer uses the platform default charset.
            out = new OutputStreamWriter(new FileOutputStream(flExport));

            // write header to file
            if (mbIncludeHeader) {
                String strHeader = "";
                for (int iIndex = 0; iIndex < miFieldCount; iIndex++) {
                    String strValue = arrFileExportField[iIndex];

                    int iAlign = arrFileExportAlign[iIndex];
                    int iLength = arrFileExportLength[iIndex];
                    // Header names are padded like the data so the header columns line up with the
                    // records.
                    strHeader += alignField(strValue, iAlign, iLength);
                }

                out.write(strHeader);
                out.write(mstrEORSymbol);
            }

            // write every row of the resultset
            while (rs.next()) {
                miRecordCount++;

                if (processor != null)
                    processor.processEveryRecord(rs);

                exportRecord(rs, out);
            }

            miRecordErrorCount = miRecordCount - miRecordSuccessCount;
            // Closed before the rename so all buffered text is in the file being moved and
            // measured.
            out.close();

            // rename the export file.
            FileUtil.renameFile(mstrTmpFile, mstrExportFile);
            // Measured before compression, so the size is that of the plain text file.
            mlFileSize = new File(mstrExportFile).length();

            // compress the exported file into zip format
            if (mstrCompressMethod.equalsIgnoreCase(ZIP_COMPRESSED)) {
                // The archive is named after the export file plus ".zip", and the plain file is
                // then deleted.
                SmartZip.Zip(mstrExportFile, mstrExportFile + ".zip", false);
                FileUtil.deleteFile(mstrExportFile);
            } else { // compress file in gzip format
                if (mstrCompressMethod.equalsIgnoreCase(GZIP_COMPRESSED)) {
                    SmartZip.GZip(mstrExportFile, mstrExportFile + ".gzip");
                    FileUtil.deleteFile(mstrExportFile);
                }
            }

            if (processor != null)
                processor.afterExportFile();

            return true;
        }
        catch (Exception e) {
            // Both files are removed because the failure may happen after the rename, when only
            // the export file exists.
            try {
                // could not generate complete file, so close and delete it
                if (out != null)
                    out.close();
                File file = new File(mstrTmpFile);
                if (file.exists())
                    file.delete();
                file = new File(mstrExportFile);
                if (file.exists())
                    file.delete();
            }
            catch (Exception f) {
                // do not throw exception at this time
                // the first exception also being throw
            }
            // The first exception is rethrown; any error raised during cleanup is swallowed so it
            // cannot replace it.
            throw e;
        }
        finally {
            try {
                // Runs on both paths, after the writer may already be closed or was never opened;
                // any exception from this close is ignored.
                out.close();
            }
            catch (Exception f) {

            }
        }
    }

    private void exportRecord(ResultSet rsSrc, OutputStreamWriter output)
            throws IOException, SQLException, Exception {
        String strRow = "";
        for (int iIndex = 0; iIndex < miFieldCount; iIndex++) {
            // JDBC columns start at 1, hence iIndex + 1; a null value becomes an empty string,
            // which is then padded like any other value.
            String strValue = StringUtil.nvl(rsSrc.getString(iIndex + 1), "");

            // align data include space and zero char
            int iAlign = arrFileExportAlign[iIndex];
            int iLength = arrFileExportLength[iIndex];
            strRow += alignField(strValue, iAlign, iLength);
        }

        output.write(strRow);
        output.write(mstrEORSymbol);

        // Counted only after the row and its record symbol are both written.
        miRecordSuccessCount++;
    }

    public void setIncludeHeader(boolean bIncludeHeader) {
        mbIncludeHeader = bIncludeHeader;
    }

    public boolean isIncludeHeader() {
        return mbIncludeHeader;
    }

    public void setFileStructure(Vector vtStructureFile) {
        mvtFileStructure = vtStructureFile;

        // assign the value of fileExport array
        Vector vtRow;
        for (int iIndex = 0; iIndex < mvtFileStructure.size(); iIndex++) {
            vtRow = (Vector) mvtFileStructure.get(iIndex);
            // The three arrays must already exist with room for every row, since this loop writes
            // into them; a missing length or align becomes -1, which alignField treats as no
            // padding.
            arrFileExportField[iIndex] = StringUtil.nvl(vtRow.get(0), "");
            arrFileExportLength[iIndex] = Integer.parseInt(StringUtil.nvl(vtRow.get(1), "-1"));
            arrFileExportAlign[iIndex] = Integer.parseInt(StringUtil.nvl(vtRow.get(2), "-1"));
        }
    }

    public void setExportField(String[] arrExportField) {
        arrFileExportField = arrExportField;
    }

    public String[] getExportField() {
        return arrFileExportField;
    }

    public void setExportFieldLength(int[] arrExportFieldLength) {
        arrFileExportLength = arrExportFieldLength;
    }

    public int[] getExportFieldLength() {
        return arrFileExportLength;
    }

    public void setExportFieldAlign(int[] arrExportFieldAlign) {
        arrFileExportAlign = arrExportFieldAlign;
    }

    public int[] getExportFieldAlign() {
        return arrFileExportAlign;
    }

    public Vector getFileStructure() {
        return mvtFileStructure;
    }

    public void setEOFSymbol(String strEOFSymbol) {
        mstrEOFSymbol = strEOFSymbol;
    }

    public String getEOFSymbol() {
        return mstrEOFSymbol;
    }

    public void setEORSymbol(String strNewLine) {
        mstrEORSymbol = strNewLine;
    }

    public String getEORSymbol() {
        return mstrEORSymbol;
    }

    public void setCompressMethod(String strCompressMethod) {
        mstrCompressMethod = strCompressMethod;
    }

    public String getCompressMethod() {
        return mstrCompressMethod;
    }

    public void setExportFileName(String strFileName) {
        mstrExportFile = strFileName;
    }

    public String getExportFileName() {
        return mstrExportFile;
    }

    public void setTempFileName(String strFileName) {
        mstrTmpFile = strFileName;
    }

    public String getTempFileName() {
        return mstrTmpFile;
    }

    public long getFileSize() {
        return mlFileSize;
    }

    public int getRecordCount() {
        return miRecordCount;
    }

    public int getSuccessRecord() {
        return miRecordSuccessCount;
    }

    public int getErrorRecord() {
        return miRecordErrorCount;
    }

    public int getFieldCount() {
        return miFieldCount;
    }

    private String alignField(String strValue, int iAlign, int iLength) {
        // A length of zero or less writes the value as it is, e.g. "abc" with length -1 becomes
        // "abc" plus the field symbol.
        if (iLength <= 0)
            return strValue + mstrEOFSymbol;

        return StringUtil.align(strValue, iAlign, iLength) + mstrEOFSymbol;
    }

    public void setDataExport(ResultSet resultSet) {
        rs = resultSet;
    }

    public ResultSet getDataExport() {
        return rs;
    }


   /***************
    ** Processor **
    ***************/

    public void setExportProcessor(TextExportProcessor pro) {
        processor = pro;
    }

    public TextExportProcessor getExportProcessor() {
        return processor;
    }

}
