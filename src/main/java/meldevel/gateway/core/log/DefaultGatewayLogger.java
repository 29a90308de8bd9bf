/*
 * Queues message contexts in numbered levels for later retrieval, each level being a list held in
 * an outer list, with level 0 the primary list made in the constructor. Attach methods mark a
 * context as attached and append it to a level unless it is flagged no-log, is already attached,
 * or the level holds the maximum count. Detach methods remove from the front, so records come out
 * oldest first. Both attach and detach by level create missing levels on demand. Appends run
 * without a lock on copy-on-write lists, while single detaches are synchronized.
 */
package meldevel.gateway.core.log;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultGatewayLogger implements GatewayLogger {

    private static final Logger log = LoggerFactory.getLogger(DefaultGatewayLogger.class);

    /**
     * Outer list indexed by level; index 0 holds the same list object as mvtPrimaryLoggingStorage.
     */
    private List<List<MessageContext>> mvtLoggingStorageList;
    private List<MessageContext> mvtPrimaryLoggingStorage;
    /**
     * Per-level cap, 10000 by default, checked before each append.
     */
    private int miMaxLoggingSize;

    public DefaultGatewayLogger() {
        mvtLoggingStorageList = new CopyOnWriteArrayList<>();
        mvtPrimaryLoggingStorage = new CopyOnWriteArrayList<>();
        miMaxLoggingSize = 10000;
        // Registering the primary list as level 0 makes level-based calls with 0 reach the same
        // records as the calls without a level.
        mvtLoggingStorageList.add(mvtPrimaryLoggingStorage);
    }

    @Override
    public void attachLogRecord(MessageContext ctx) {
        // The new Exception is only logged, not thrown, to record the caller's stack at trace
        // level.
        log.trace("Attach Log Trace",new Exception());
        if (ctx != null) {
            if (ctx.debug) ctx._add_trace("Attach to GatewayLogger");
            if (ctx.isNoLog()) {
                log.warn("Message Context is no log {}",ctx);
                return;
            }
            if(ctx.isAttached()){
                log.warn("MessageContext has attached to log{}",ctx);
                return;
            }
            // The flag is set before the cap check, so a context dropped at the cap still counts
            // as attached and a later attach of it is refused.
            ctx.setAttached(true);
            if (mvtPrimaryLoggingStorage.size() < miMaxLoggingSize) {
                mvtPrimaryLoggingStorage.add(ctx);
            } else {
                log.warn("Max logging size reached, {} of {}",mvtPrimaryLoggingStorage.size(),miMaxLoggingSize);
            }
        }
    }

    @Override
    public void attachLogRecord(MessageContext ctx, int iLevel) {
        if (ctx != null) {
            if (ctx.isNoLog()) {
                log.warn("Message Context is no log {}",ctx);
                return;
            }
            if(ctx.isAttached()){
                log.warn("MessageContext has attached to log{}",ctx);
                return;
            }
            ctx.setAttached(true);
            log.debug("attachLogRecord to level {}, {}",iLevel,ctx);
            // Fills in empty levels up to iLevel; with only level 0 present, iLevel 2 adds levels
            // 1 and 2. A negative iLevel skips the loop and get throws IndexOutOfBoundsException.
            while (iLevel >= mvtLoggingStorageList.size()) {
                mvtLoggingStorageList.add(new Vector());
            }
            List<MessageContext> vtStorage = mvtLoggingStorageList.get(iLevel);
            if (vtStorage.size() < miMaxLoggingSize) {
                vtStorage.add(ctx);
            } else {
                log.warn("Max logging size reached, {} of {}",vtStorage.size(),miMaxLoggingSize);
            }
        }
    }

    @Override
    public synchronized MessageContext detachLogRecord() {
        if (mvtPrimaryLoggingStorage.size() > 0) {
            return mvtPrimaryLoggingStorage.remove(0);
        }
        return null;
    }

    @Override
    public synchronized MessageContext detachLogRecord(int iLevel) {
        // Detaching from a level that does not exist yet creates it, finds it empty and returns
        // null.
        while (iLevel >= mvtLoggingStorageList.size()) {
            mvtLoggingStorageList.add(new CopyOnWriteArrayList<MessageContext>());
        }
        List<MessageContext> vtStorage = mvtLoggingStorageList.get(iLevel);
        if (vtStorage.size() > 0) {
            return vtStorage.remove(0);
        }
        return null;
    }

    @Override
    public List getLoggingStorageList() {
        // The live outer list is returned, so callers see and can change the stored levels.
        return mvtLoggingStorageList;
    }

    @Override
    public int getMaxLoggingSize() {
        return miMaxLoggingSize;
    }

    @Override
    public void setMaxLoggingSize(int iValue) {
        // The new cap only affects later appends; a level already above it keeps its records.
        miMaxLoggingSize=iValue;
    }

    public List detachLogRecords() {
        return null;
    }

    @Override
    public List detachLogRecords(int recordCount) {
        return null;
    }

    @Override
    public List detachLogRecords(int recordCount, int iLevel) {
        return null;
    }
}
