/*
 * Contract for a step run on each message context; it may throw.
 */
package meldevel.gateway.core.handlers;

import meldevel.gateway.core.log.MessageContext;

public interface Handler{
    void invoke(MessageContext msgContext) throws Exception;   
}
