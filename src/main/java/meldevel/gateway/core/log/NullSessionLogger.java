/*
 * Implements SessionLogger with no effect: begin, end and fault calls do nothing, and
 * detachLogRecord always returns null.
 */
package meldevel.gateway.core.log;

import meldevel.gateway.core.GatewayManager;

public class NullSessionLogger implements SessionLogger {
    public NullSessionLogger() {
    }

    /**
     * The manager argument is not stored.
     */
    public NullSessionLogger(GatewayManager cManager) {
    }

    public SessionContext detachLogRecord()
    {
      return null;
    }

    public void setMaxLoggingSize(int iValue)
    {
    }

    public void logBegin(SessionContext sessionContext)
    {
    }

    public void logEnd(SessionContext sessionContext)
    {
    }

    public void logFault(SessionContext sessionContext)
    {
    }
}
