/*
 * Translates dispatcher messages by running a CommandHandler picked by lower-cased command name.
 * It uses an optional fallback Translator for names with no handler, and fails with "not
 * supported" when there is neither. init reads ScriptGroup, MessageChannel and FallbackClass from
 * dictionary text, and canApply must then record the dispatcher manager before syncData loads the
 * group's handlers from ScriptSS2. The static loadVar and loadInteger convert request values and
 * throw CommandFailureException on bad input.
 */
package meldevel.gateway.core.translator;

import com.meldevel.dictionary.Dictionary;
import com.meldevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.subsystem.script.ScriptSS2;

public class ScriptTranslator implements Translator, DBSynchronizable {
    private static Logger log = LoggerFactory.getLogger(ScriptTranslator.class);
    private String strScriptGroup;
    private Class[] channelClass;
    private Map<String, CommandHandler> mpCommand = new HashMap<>();
    private DispatcherManager dispatcher;
    private Translator fallbackTranslator = null;
    /**
     * Records the dispatcher manager, and gives it to the fallback, which must suit it too.
     * getGatewayManager, and so syncData, need it, so this must run before syncData.
     */
    public boolean canApply(DispatcherManager dispatcher) {
        this.dispatcher = dispatcher;
        return fallbackTranslator == null || fallbackTranslator.canApply(dispatcher);
    }

    /**
     * Returns an empty array, not null, until init has listed channel classes.
     */
    public Class[] getSupportedChannelClasses() {
        if (channelClass != null) {
            return channelClass;
        }
        return new Class[0];
    }

    /**
     * Tries a handler first, then the fallback, then the default. Status "0" is set only on the
     * handler or default path, and a fallback result returns without this translator setting any
     * status. An exception from any of the three sets "1" and is rethrown.
     */
    public GatewayMessage processMessage(MessageContext msgContext, Dispatcher thr) throws Exception {
        String strCommand = msgContext.getCommand();
        strCommand = strCommand.toLowerCase();
        GatewayMessage msgRequest = msgContext.getRequest();
        Map mapRequest = msgRequest.getValues();
        try {
            GatewayMessage response = null;
            // ScriptSS2 keys the handlers by the lower-cased command.
            if (mpCommand.containsKey(strCommand)) {
                CommandHandler ch = mpCommand.get(strCommand);
                response = ch.invoke(mapRequest, msgContext, thr, this);
            } else {
                if (fallbackTranslator != null) {
                    return fallbackTranslator.processMessage(msgContext, thr);
                }
                response = _defaultExecuteCommand(
                        msgContext,
                        mapRequest, thr);
            }
            msgContext.setStatus("0");
            return response;
        } catch (Exception ex) {
            msgContext.setStatus("1");
            throw ex;
        }
    }

    /**
     * Example message: "Command 'foo' is not supported by dispatcher " followed by the dispatcher
     * manager's thread name.
     */
    public CommandFailureException makeCommandNotSupport(MessageContext msgContext, Dispatcher thr) {
        String str = "Command '" + msgContext.getCommand() + "' is not supported by dispatcher " + thr.getDispatcherManager().getThreadName();
        return new CommandFailureException(str);
    }

    /**
     * Always throws the not-supported exception, so a command with neither handler nor fallback
     * ends with status "1".
     */
    public GatewayMessage _defaultExecuteCommand(MessageContext msgContext,
                                                 Map mapRequest,
                                                 Dispatcher thr) throws Exception {
        throw makeCommandNotSupport(msgContext, thr);
    }

    public GatewayManager getGatewayManager() {
        return dispatcher.getGatewayManager();
    }

    @Override
    public void syncData(Connection conn, int iCode) throws Exception {
        log.debug("Enter syncData");
        try {
            // If the ScriptSS2 lookup fails, the old handler map stays, and the fallback is not
            // synced because the exception leaves first.
            ScriptSS2 ss = (ScriptSS2) getGatewayManager().getSubSystem("SCRIPT2");
            if (ss == null) {
                throw new Exception("Get ScriptSS subsystem failed");
            }
            mpCommand = ss.getScriptInfo(strScriptGroup);
            log.debug("Release syncData");
        } catch (Exception ex) {
            log.debug("Release syncData with error");
            throw ex;
        }
        if (fallbackTranslator != null && fallbackTranslator instanceof DBSynchronizable){
            ((DBSynchronizable)fallbackTranslator).syncData(conn,iCode);
        }
    }

    @Override
    public void init(String strParameter) throws Exception {
        // A null or empty parameter leaves the group, the channel classes and the fallback all
        // unset.
        if (strParameter != null && strParameter.length() > 0) {
            ByteArrayInputStream bin = new ByteArrayInputStream(strParameter.getBytes());
            Dictionary dic = new Dictionary(bin);
            strScriptGroup = dic.getStringIgnoreCase("ScriptGroup");
            String strClass = dic.getStringIgnoreCase("MessageChannel");
            // A comma-separated list: "a.B,c.D" gives two classes. An unknown name throws before
            // channelClass and the fallback are set. The fallback is initialised with this same
            // parameter text.
            String[] strClassNames = StringUtil.toStringArray(strClass, ",");
            Class[] classes = new Class[strClassNames.length];
            for (int i = 0; i < strClassNames.length; i++) {
                classes[i] = Class.forName(strClassNames[i]);
            }
            channelClass = classes;
            String strFallback = dic.getStringIgnoreCase("FallbackClass");
            if (strFallback != null && !strFallback.equals("")) {
                // FallbackClass must name a Translator with a public no-argument constructor.
                Class clazzFallback = Class.forName(strFallback);
                fallbackTranslator = (Translator) clazzFallback.newInstance();
                fallbackTranslator.init(strParameter);
            }
        }
    }



    /**
     * Null or "" throws CommandFailureException with errorMsg; anything else returns its text.
     */
    public static String loadVar(Object value, String errorMsg) throws CommandFailureException {
        String strResult = StringUtil.nvl(value, "");
        if (strResult.equals("")) {
            throw new CommandFailureException(errorMsg);
        }
        return strResult;
    }

    /**
     * Null, empty or blank input gives 0 rather than an error. Example: "42" gives 42 and null
     * gives 0. " 7" throws, because trim is used only for the blank check. Any text parseInt
     * rejects, such as "12a" or "3000000000", throws CommandFailureException.
     */
    public static int loadInteger(Object value, String errorMsg) throws CommandFailureException {
        String strResult = StringUtil.nvl(value, "0");
        if (strResult.trim().length() == 0) {
            strResult = "0";
        }
        int iResult = 0;
        try {
            iResult = Integer.parseInt(strResult);
        } catch (Exception ex) {
            throw new CommandFailureException(errorMsg);
        }
        return iResult;
    }


}
