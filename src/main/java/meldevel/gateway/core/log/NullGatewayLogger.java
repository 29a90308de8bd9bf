/*
 * Implements GatewayLogger without storing anything: attaching only marks the context attached,
 * warning and returning if it already was. Every detach call returns null, the storage list is
 * empty and the maximum size reads as 0, so a consumer polling this logger never receives a
 * context.
 */
package meldevel.gateway.core.log;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GatewayManager;

/**
 * Gateway logger that only marks contexts as attached and stores nothing.
 */
public final class NullGatewayLogger implements GatewayLogger
{
    private final static Logger log = LoggerFactory.getLogger(NullGatewayLogger.class);

    public NullGatewayLogger()
    {
    }

    public NullGatewayLogger(GatewayManager cManager)
    {
    }

    /**
     * Unlike QueueGatewayLogger, the no-log flag is not checked here.
     */
    public void attachLogRecord(MessageContext ctx)
    {
        if (ctx != null)
        {
            if (ctx.debug)
                ctx._add_trace("Attach to NullGatewayLogger");

            if (ctx.isAttached())
            {
                log.warn("MessageContext has attached to log{}", ctx);
                return;
            }
            ctx.setAttached(true);

        }
    }

    /**
     * The level is only logged, and no trace step is added even when debug is on.
     */
    public void attachLogRecord(MessageContext ctx, int iLevel)
    {
        if (ctx != null)
        {
            if (ctx.isAttached())
            {
                log.warn("MessageContext has attached to log{}", ctx);
                return;
            }
            ctx.setAttached(true);
            log.debug("attachLogRecord to level {}, {}", iLevel, ctx);
        }
    }

    public MessageContext detachLogRecord()
    {
        return null;
    }

    public MessageContext detachLogRecord(int iLevel)
    {
        return null;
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
     * Immutable empty list, so callers cannot add storage to it.
     */
    public List getLoggingStorageList()
    {
        return Collections.EMPTY_LIST;
    }

    public void setMaxLoggingSize(int iValue)
    {

    }

    /**
     * Always 0; setMaxLoggingSize has no effect.
     */
    @Override
    public int getMaxLoggingSize() {
        return 0;
    }
}
