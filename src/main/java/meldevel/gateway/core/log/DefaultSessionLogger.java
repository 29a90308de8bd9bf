/*
 * Queues snapshots of session contexts for begin, end and fault events in one bounded Vector,
 * which is read oldest first. Each log method stamps the action on the context and records it in
 * the context's sAttached collection, so each action is queued at most once per context. attach
 * then clones the context and appends the clone while holding the vector's lock. detachLogRecord
 * takes the oldest snapshot under the same lock, or null when none is queued.
 */
package meldevel.gateway.core.log;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSessionLogger
        implements SessionLogger {

    private static final Logger log = LoggerFactory.getLogger(DefaultSessionLogger.class);

    /**
     * Checked before each append; changing it only affects later appends.
     */
    private int miMaxLoggingSize = 10000;
    private Vector<SessionContext> mvtLogging = new Vector();

    public SessionContext detachLogRecord() {
        // Locking the vector itself makes the size check and remove one step and pairs with the
        // lock in attach.
        synchronized (mvtLogging) {
            if (mvtLogging.size() > 0) {
                return mvtLogging.remove(0);
            }
            return null;
        }
    }

    private void attach(SessionContext ctx) {
        log.debug("attach Session log {}", ctx);
        // A null context is ignored here without queuing anything.
        if (ctx != null)
            synchronized (mvtLogging) {
                if (mvtLogging.size() < miMaxLoggingSize) {
                    // a snapshot is stored, since the session context keeps changing
                    mvtLogging.add(ctx.cloneSessionContext());
                } else
                    log.warn("Max logging size reached, {} of {}", mvtLogging.size(), miMaxLoggingSize);
            }
    }

    public void logBegin(SessionContext ctx) {
        log.trace("logBegin",new Exception());
        // iAction is set before cloning so the snapshot carries this event's action; it is also
        // overwritten when the event is a duplicate and nothing is queued.
        ctx.iAction = SessionContext.ACTION_BEGIN;
        if (!ctx.sAttached.contains(SessionContext.ACTION_BEGIN)) {
            // The action is recorded before attach, so an event refused at the cap is not queued
            // on a later call.
            ctx.sAttached.add(SessionContext.ACTION_BEGIN);
            attach(ctx);
        } else {
            log.warn("SessionContext is attached {}", ctx);
        }
    }

    public void logEnd(SessionContext ctx) {
        log.trace("logEnd",new Exception());
        ctx.iAction = SessionContext.ACTION_END;
        // Same duplicate check as logBegin, keyed on ACTION_END.
        if (!ctx.sAttached.contains(SessionContext.ACTION_END)) {
            ctx.sAttached.add(SessionContext.ACTION_END);
            attach(ctx);
        } else {
            log.warn("SessionContext is attached {}", ctx);
        }
    }

    public void logFault(SessionContext ctx) {
        log.trace("logFail",new Exception());
        ctx.iAction = SessionContext.ACTION_FAULT;
        // Same duplicate check, keyed on ACTION_FAULT.
        if (!ctx.sAttached.contains(SessionContext.ACTION_FAULT)) {
            ctx.sAttached.add(SessionContext.ACTION_FAULT);
            attach(ctx);
        } else {
            log.warn("SessionContext is attached {}", ctx);
        }
    }

    public void setMaxLoggingSize(int iValue) {
        miMaxLoggingSize = iValue;
    }
}
