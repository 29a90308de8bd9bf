/*
 * A scripted gateway command run by ScriptFlowProcessor; processMessage returns its boolean result
 * unchanged.
 */
package meldevel.gateway.core.translator;

import java.util.Map;

import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;

public interface GatewayCommandHandler {
    public boolean invoke(Map mapRequest, MessageContext msgContext, MessageChannel channel , ScriptFlowProcessor processor) throws Exception;
}
