/*
 * Callbacks for a text export: preparation, per-row ResultSet handling, and hooks around file
 * output.
 */
package meldevel.gateway.thread;

import java.sql.ResultSet;

public interface TextExportProcessor {
    void prepareDataExport() throws Exception;
    void processEveryRecord(ResultSet rs) throws Exception;
    void beforeExportFile() throws Exception;
    void afterExportFile() throws Exception;
}
