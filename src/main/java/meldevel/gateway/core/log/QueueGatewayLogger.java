/*
 * Buffers message contexts in per-level blocking queues: producers attach a context to a level,
 * and consumers detach one at a time from that level, waiting up to one second. Level 0 is the
 * primary queue added in the constructor, and higher levels are created on first use, by attach or
 * by detach, with capacity miMaxLoggingSize. A context whose attached or no-log flag is set is not
 * queued, and a full queue drops the context with a warning instead of blocking the caller.
 */
package meldevel.gateway.core.log;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GatewayManager;

/**
 * Gateway logger that keeps message contexts in blocking queues, one per
 * level, to store data temporarily for logging.
 */
public final class QueueGatewayLogger implements GatewayLogger
{
    private final static Logger log = LoggerFactory.getLogger(QueueGatewayLogger.class);

    /**
     * The index is the level; a CopyOnWriteArrayList lets detaching threads read while attaches
     * grow it.
     */
    private List<BlockingQueue<MessageContext>> mvtLoggingStorageList
            = new CopyOnWriteArrayList<>();

    /**
     * Level-0 queue, built with the no-argument constructor, so its capacity does not come from
     * miMaxLoggingSize.
     */
    private BlockingQueue<MessageContext> mvtPrimaryLoggingStorage
            = new LinkedBlockingQueue<>();

    /**
     * Capacity for queues created after it is set; existing queues keep their size.
     */
    private int miMaxLoggingSize = 10000;

    public QueueGatewayLogger()
    {
        // Create the default storage level
        mvtLoggingStorageList.add(mvtPrimaryLoggingStorage);
    }

    public QueueGatewayLogger(GatewayManager cManager)
    {
        this();
    }

    public void attachLogRecord(MessageContext ctx)
    {
        // Passing a fresh exception logs the caller's stack at trace level.
        log.trace("Attach Log Trace", new Exception());
        if (ctx != null)
        {
            if (ctx.debug)
                ctx._add_trace("Attach to GatewayLogger");

            if (ctx.isNoLog())
            {
                log.warn("Message Context is no log {}", ctx);
                return;
            }
            if (ctx.isAttached())
            {
                log.warn("MessageContext has attached to log{}", ctx);
                return;
            }
            // Marked before the capacity check, so a context dropped below stays marked, and later
            // attach calls return at the check above.
            ctx.setAttached(true);
            // offer does not block; when no room is left, the context is dropped with only a
            // warning.
            if (mvtPrimaryLoggingStorage.remainingCapacity() > 0)
                mvtPrimaryLoggingStorage.offer(ctx);
            else
            {
                log.warn("Max logging size reached {} ", miMaxLoggingSize);
            }
        }
    }

    public void attachLogRecord(MessageContext ctx, int iLevel)
    {
        if (ctx != null)
        {
            if (ctx.isNoLog())
            {
                log.warn("Message Context is no log {}", ctx);
                return;
            }
            if (ctx.isAttached())
            {
                log.warn("MessageContext has attached to log{}", ctx);
                return;
            }
            ctx.setAttached(true);
            log.debug("attachLogRecord to level {}, {}", iLevel, ctx);
            // Creates every missing queue up to and including iLevel; e.g. with only level 0
            // present, level 2 adds queues for 1 and 2.
            while (iLevel >= mvtLoggingStorageList.size())
            {
                mvtLoggingStorageList.add(new LinkedBlockingQueue<>(miMaxLoggingSize));
            }
            BlockingQueue<MessageContext> vtStorage = mvtLoggingStorageList.get(iLevel);
            if (vtStorage.remainingCapacity() > 0)
                vtStorage.offer(ctx);
            else
            {
                log.warn("Max logging size reached {}", miMaxLoggingSize);
            }
        }
    }

    /**
     * Detach log record from level 0
     */
    public MessageContext detachLogRecord()
    {
        try
        {
            // Returns null if nothing arrives within one second.
            return mvtPrimaryLoggingStorage.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Grows the list as attach does, so polling an unused level creates its queue.
     */
    public MessageContext detachLogRecord(int iLevel)
    {
        while (iLevel >= mvtLoggingStorageList.size())
        {
            mvtLoggingStorageList.add(new LinkedBlockingQueue<>(miMaxLoggingSize));
        }
        BlockingQueue<MessageContext> vtStorage = mvtLoggingStorageList.get(iLevel);
        try
        {
            // Waits up to one second; null means a timeout or an interrupt, and in the latter case
            // the thread's interrupt flag is set again.
            return vtStorage.poll(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    public List<MessageContext> detachLogRecords(int recordCount) {
        return null;
    }

    @Override
    public List<MessageContext> detachLogRecords(int recordCount, int iLevel) {
        return null;
    }

    /**
     * Live list of per-level queues, with level 0 first.
     */
    public List getLoggingStorageList()
    {
        return mvtLoggingStorageList;
    }

    public void setMaxLoggingSize(int iValue)
    {
        miMaxLoggingSize = iValue;
    }

    @Override
    public int getMaxLoggingSize() {
        return miMaxLoggingSize;
    }
}
