/*
 * Keeps the same level-based queue of message contexts as the other logger, with level 0 as the
 * primary list and every level a CopyOnWriteArrayList. Attaching marks the context and appends it
 * to a level unless it is already attached or the level is at the cap. Unlike the other logger, it
 * does not check the no-log flag. Detaching takes records from the front, singly or in batches,
 * and all detach methods synchronize on this logger, so a batch never interleaves with another
 * detach. Levels are created on demand by attaching and detaching alike.
 */
package meldevel.gateway.core.log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GatewayManager;

public final class DefaultGatewayLogger2
        implements GatewayLogger {
    private static final Logger log = LoggerFactory.getLogger(DefaultGatewayLogger2.class);

    private CopyOnWriteArrayList<CopyOnWriteArrayList<MessageContext>> mvtLoggingStorageList;
    private CopyOnWriteArrayList<MessageContext> mvtPrimaryLoggingStorage;
    private int miMaxLoggingSize;


    public DefaultGatewayLogger2() {
        this.mvtLoggingStorageList = new CopyOnWriteArrayList();
        this.mvtPrimaryLoggingStorage = new CopyOnWriteArrayList();
        this.miMaxLoggingSize = 10000;
        this.mvtLoggingStorageList.add(this.mvtPrimaryLoggingStorage);
    }

    /**
     * Builds the same empty state as the no-argument constructor.
     */
    public DefaultGatewayLogger2(GatewayManager cManager) {
        this.mvtLoggingStorageList = new CopyOnWriteArrayList();
        this.mvtPrimaryLoggingStorage = new CopyOnWriteArrayList();
        this.miMaxLoggingSize = 10000;
        this.mvtLoggingStorageList.add(this.mvtPrimaryLoggingStorage);
    }

    public void attachLogRecord(MessageContext vMsg) {
        if (vMsg != null) {
            if (vMsg.debug) vMsg._add_trace("Attach to GatewayLogger");
            if (vMsg.isAttached()) {
                log.warn("MessageContext has attached to log{}", vMsg);
                return;
            }
            // Marked attached before the cap check, so a context refused at the cap cannot be
            // attached again.
            vMsg.setAttached(true);
            if (this.mvtPrimaryLoggingStorage.size() < this.miMaxLoggingSize) {
                this.mvtPrimaryLoggingStorage.add(vMsg);
            } else {
                log.warn("Max logging size reached, {} of {}", this.mvtPrimaryLoggingStorage.size(), this.miMaxLoggingSize);
            }
        }
    }

    public void attachLogRecord(MessageContext vMsg, int iLevel) {
        if (vMsg != null) {
            if (vMsg.isAttached()) {
                log.warn("MessageContext has attached to log{}", vMsg);
                return;
            }
            vMsg.setAttached(true);
            log.debug("attachLogRecord to level {}, {}", Integer.valueOf(iLevel), vMsg);
            // Every level added is a CopyOnWriteArrayList, the element type of the level list.
            while (iLevel >= this.mvtLoggingStorageList.size()) {
                this.mvtLoggingStorageList.add(new CopyOnWriteArrayList());
            }
            // Levels are never removed, so an index below size() always refers to an existing
            // list.
            CopyOnWriteArrayList vtStorage = this.mvtLoggingStorageList.get(iLevel);
            if (vtStorage.size() < this.miMaxLoggingSize) {
                vtStorage.add(vMsg);
            } else {
                log.warn("Max logging size reached, {} of {}", vtStorage.size(), this.miMaxLoggingSize);
            }
        }
    }

    public synchronized MessageContext detachLogRecord() {
        if (this.mvtPrimaryLoggingStorage.size() > 0) {
            return this.mvtPrimaryLoggingStorage.remove(0);
        }
        return null;
    }

    public synchronized MessageContext detachLogRecord(int iLevel) {
        while (iLevel >= this.mvtLoggingStorageList.size()) {
            // Asking for a missing level creates it and everything below it, then returns null
            // because it is empty.
            this.mvtLoggingStorageList.add(new CopyOnWriteArrayList());
        }
        CopyOnWriteArrayList vtStorage = this.mvtLoggingStorageList.get(iLevel);
        if (vtStorage.size() > 0) {
            return (MessageContext) vtStorage.remove(0);
        }
        return null;
    }

    /**
     * The live outer list is returned, not a copy.
     */
    public List getLoggingStorageList() {
        return this.mvtLoggingStorageList;
    }

    public void setMaxLoggingSize(int iValue) {
        this.miMaxLoggingSize = iValue;
    }

    /**
     * Size is read once and recordCount is clamped to it: with 3 records, recordCount 5 becomes 3
     * and all three are returned. An empty list gives null rather than an empty list. A negative
     * recordCount skips the loop and returns an empty list.
     */
    public synchronized List<MessageContext> detachLogRecords(int recordCount) {
        int size = this.mvtPrimaryLoggingStorage.size();
        if (recordCount > size) {
            recordCount = size;
        }
        if (recordCount == 0) {
            return null;
        }
        List returnList = new ArrayList();
        // The size guard ends the loop early if the list empties before recordCount removals.
        for (int i = 0; (i < recordCount) && (this.mvtPrimaryLoggingStorage.size() > 0); i++) {
            returnList.add(this.mvtPrimaryLoggingStorage.remove(0));
        }
        return returnList;
    }

    /**
     * Same clamping and null-on-empty rules as the primary-level batch, applied to one level,
     * which is created first if missing.
     */
    public synchronized List<MessageContext> detachLogRecords(int recordCount, int iLevel) {
        while (iLevel >= this.mvtLoggingStorageList.size()) {
            this.mvtLoggingStorageList.add(new CopyOnWriteArrayList());
        }
        CopyOnWriteArrayList vtStorage = this.mvtLoggingStorageList.get(iLevel);
        int size = vtStorage.size();
        if (recordCount > size) {
            recordCount = size;
        }
        if (recordCount == 0) {
            return null;
        }
        List returnList = new ArrayList();
        for (int i = 0; (i < recordCount) && (vtStorage.size() > 0); i++) {
            returnList.add(vtStorage.remove(0));
        }
        return returnList;
    }

    public int getMaxLoggingSize() {
        return this.miMaxLoggingSize;
    }
}
