/*
 * A scripted command receives the request values, context, dispatcher and the calling
 * ScriptTranslator, and returns the response message.
 */
package meldevel.gateway.core.translator;

import java.util.Map;

import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;

public interface CommandHandler {
    public GatewayMessage invoke(Map mapRequest, MessageContext msgContext,Dispatcher thr,ScriptTranslator translator ) throws Exception;
}
