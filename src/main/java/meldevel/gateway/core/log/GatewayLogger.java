/*
 * Declares a store of message contexts that are attached and later detached singly or in batches,
 * from a default store or a numbered level, with an adjustable size cap.
 */
package meldevel.gateway.core.log;

import java.util.List;

public interface GatewayLogger {
    void attachLogRecord(MessageContext ctx);

    void attachLogRecord(MessageContext ctx, int iLevel);

    MessageContext detachLogRecord();

    MessageContext detachLogRecord(int iLevel);

    List<MessageContext> detachLogRecords(int recordCount);

    List<MessageContext> detachLogRecords(int recordCount, int iLevel);

    List getLoggingStorageList();

    int getMaxLoggingSize();

    void setMaxLoggingSize(int iValue);
}
