/*
 * Routes each incoming message to a GatewayCommandHandler chosen by its lower-cased command name,
 * and hands commands with no handler to an optional fallback Processor. init reads the script
 * group and fallback class from dictionary text. syncData then replaces the handler map with the
 * one ScriptSS2 holds for that group, so no command matches until syncData has run. Handlers can
 * call back into process, createSubContext and mergeContext to run further messages on a channel
 * and wait for them.
 */
package meldevel.gateway.core.translator;

import com.meldevel.dictionary.Dictionary;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.subsystem.script.ScriptSS2;

public class ScriptFlowProcessor implements Processor, DBSynchronizable {
    private static Logger log = LoggerFactory.getLogger(ScriptFlowProcessor.class);
    private String strScriptGroup;
    private Map<String, GatewayCommandHandler> mpCommand = new HashMap<>();
    private Gateway gateway;
    private Processor fallbackProcessor = null;

    /**
     * Null or "" throws CommandFailureException carrying errorMsg; any other value comes back as
     * its text.
     */
    public static String loadVar(Object value, String errorMsg) throws CommandFailureException {
        String strResult = StringUtil.nvl(value, "");
        if (strResult.equals("")) {
            throw new CommandFailureException(errorMsg);
        }
        return strResult;
    }

    /**
     * Server commands gathered in the sub-context reach the parent only when mergeContext is
     * called.
     */
    public MessageContext createSubContext(MessageContext ctxParent) {
        MessageContext subContext = MessageContext.cloneMessageContext(ctxParent);
        subContext.setNoLog(true);// sub-context is not logged
        return subContext;
    }

    public void mergeContext(MessageContext ctxParent, MessageContext subContext) {
        ctxParent.getServerCommand().addAll(subContext.getServerCommand());
    }

    /**
     * Hands every context to the channel at once, each with the same latch sized to the array,
     * then waits once for a single message timeout. With three contexts and a 5000 ms timeout the
     * wait is about 5000 ms at most, not 15000. An empty array returns at once, and a timeout
     * simply returns, so callers must check each context.
     */
    public void process(MessageContext msgContext[], MessageChannel channel) throws Exception {
        int n = msgContext.length;
        CountDownLatch counter = new CountDownLatch(n);
        for (MessageContext ctx : msgContext) {
            channel.attachMessageAsync(ctx, channel.getMessageTimeout(), counter);
        }
        try {
            counter.await(channel.getMessageTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            log.error("Process interrupted",ex);
        }
    }

    /**
     * Waits on the returned Future for one message timeout; a timeout or any failure is logged and
     * not rethrown.
     */
    public void process(MessageContext msgContext, MessageChannel channel) throws Exception {
        Future future = channel.attachMessageAsync(msgContext, channel.getMessageTimeout(), null);
        try {
            future.get(channel.getMessageTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            log.error("Process interrupted",ex);
        }
    }

    @Override
    public boolean processMessage(MessageContext msgContext, MessageChannel channel) throws Exception {
        GatewayMessage msgRequest = msgContext.getRequest();
        Map mapRequest = msgRequest.getValues();
        try {
            String strCommand = msgRequest.getCommandName();
            // ScriptSS2 keys the handlers by the lower-cased command, as looked up here.
            strCommand = strCommand.toLowerCase();
            msgContext.setCommand(strCommand);
            msgContext.updateCommandID(channel.getGateway());//cap nhat command code sau khi setCommand
            channel.messageReceived(msgContext);
            if (mpCommand.containsKey(strCommand)) {
                GatewayCommandHandler ch = mpCommand.get(strCommand);
                // The log record is attached here only for commands this processor handles;
                // fallback-routed messages leave logging to the fallback.
                boolean stop = ch.invoke(mapRequest, msgContext, channel , this);
                channel.getGatewayLogger().attachLogRecord(msgContext);
                return stop;
            } else {
                if (fallbackProcessor == null) {
                    return false;
                } else {
                    return fallbackProcessor.processMessage(msgContext,channel);
                }
            }
        } catch (Exception ex) {
            try {
                if(!(ex instanceof AppException)){
                    ex.printStackTrace();
                };
                msgContext.setStatus("1");
                channel.doHandleException(msgContext,ex);
            } finally {
                channel.getGatewayLogger().attachLogRecord(msgContext);
            };
            return true;
        }
    }

    @Override
    public boolean postProcess(MessageContext record, MessageChannel channel) {
        if (fallbackProcessor != null){
            return fallbackProcessor.postProcess(record,channel);
        }
        return false;
    }

    /**
     * A null or empty parameter leaves the script group and the fallback unset. Keys are matched
     * ignoring case. The fallback is initialised with the same gateway and parameter text.
     */
    public void init(Gateway gateway,String strParameter) throws Exception {
        this.gateway = gateway;
        if (strParameter != null && strParameter.length() > 0) {
            ByteArrayInputStream bin = new ByteArrayInputStream(strParameter.getBytes());
            Dictionary dic = new Dictionary(bin);
            strScriptGroup = dic.getStringIgnoreCase("ScriptGroup");
            String strFallback = dic.getStringIgnoreCase("FallbackClass");
            if (strFallback != null && !strFallback.equals("")) {
                // FallbackClass must name a Processor with a public no-argument constructor, or
                // init throws.
                Class clazzFallback = Class.forName(strFallback);
                fallbackProcessor = (Processor) clazzFallback.newInstance();
                fallbackProcessor.init(gateway, strParameter);
            }
        }
    }

    public void destroy() throws Exception {
        if (fallbackProcessor != null) {
            fallbackProcessor.destroy();
        }
    }

    @Override
    public void syncData(Connection connection, int iCode) throws Exception {

        log.debug("Enter syncData");
        try {
            // If the subsystem lookup fails, the exception leaves the old handler map in place and
            // the fallback is not synced.
            ScriptSS2 ss = (ScriptSS2) gateway.getGatewayManager().getSubSystem("SCRIPT2");

            if (ss == null) {
                throw new Exception("Get ScriptSS subsystem failed");
            }
            mpCommand = ss.getScriptInfo(strScriptGroup);
            log.debug("Release syncData");
        } catch (Exception ex) {
            log.debug("Release syncData with error");
            throw ex;
        }
        if (fallbackProcessor != null && fallbackProcessor instanceof DBSynchronizable){
            ((DBSynchronizable)fallbackProcessor).syncData(connection,iCode);
        }
    }

    @Override
    public boolean handleException(MessageChannel messageChannel, MessageContext ctx, Exception ex) {
        // Returns false for every exception; this processor handles its errors inside
        // processMessage through channel.doHandleException.
        return false;
    }
}
