/*
 * Life cycle of a message processor: init with the gateway and parameter text, processMessage and
 * postProcess per message, a hook for exceptions, and destroy at shutdown.
 */
package meldevel.gateway.core.translator;

import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;

public interface Processor {
    public boolean processMessage(MessageContext msgContext, MessageChannel channel) throws Exception;
    public boolean postProcess(MessageContext record,MessageChannel channel);
    public void init(Gateway gateway,String strParameter) throws Exception;
    public boolean handleException(MessageChannel messageChannel, MessageContext ctx,Exception ex);
    public void destroy() throws Exception;
}
