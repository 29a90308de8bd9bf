/*
 * Translates messages by calling, through reflection, an entry method of a script class that the
 * ScriptSS subsystem provides for a script id. init only stores the id. canApply records the
 * dispatcher manager, which syncData needs to reach ScriptSS, and syncData creates a fresh script
 * instance and offers it the sync call. Until a syncData succeeds, processMessage fails with
 * "Internal gateway error" and no channel classes are reported.
 */
package meldevel.gateway.core.translator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.subsystem.script.ScriptSS;

public class ScriptableTranslator implements Translator, DBSynchronizable {
    private static Logger log = LoggerFactory.getLogger(ScriptableTranslator.class);
    private ScriptSS.ScriptInfo msi = null;
    private Object scriptObject;
    private String strScriptId;
    private DispatcherManager dispatcher;

    public boolean canApply(DispatcherManager dispatcher) {
        this.dispatcher = dispatcher;
        return true;
    }

    public Class[] getSupportedChannelClasses() {
        if (msi != null) {
            return msi.mcClasses;
        } else {
            return new Class[0];
        }
    }

    public GatewayMessage processMessage(MessageContext msgContext, Dispatcher thr) throws Exception {
        try {
            if (msi == null || scriptObject == null || msi.scriptEndPoint == null) {
                throw new CommandFailureException("Internal gateway error");
            } else {
                // msgContext and thr are passed as the entry method's two arguments, and its
                // result is cast to GatewayMessage.
                return (GatewayMessage) msi.scriptEndPoint.invoke(scriptObject, msgContext,
                        thr);
            }
        } catch (InvocationTargetException ex) {
            Throwable targetEx = ex.getTargetException();
            if (targetEx != null) {
                if (targetEx instanceof Exception) {
                    throw (Exception) targetEx;
                } else {
                    throw new Exception(targetEx);
                }
            } else {
                throw ex;
            }
        }
    }

    /**
     * Looks for a public syncData(Connection, int) on the script object and calls it if present; a
     * missing method or any failure inside it is ignored. It does nothing when the script info
     * lists no channel classes.
     */
    private void syncTranslatorData(Connection conn, int iCode) throws Exception {
        if (msi == null || msi.mcClasses == null || msi.mcClasses.length <= 0 || msi.scriptEndPoint == null || scriptObject == null) {
            return;
        }
        Method mSync = null;
        try {
            mSync = scriptObject.getClass().getMethod(
                    "syncData", new Class[]{Connection.class, Integer.TYPE});
        } catch (Exception ex) {
        };
        try {
            if (mSync == null) {
                return;
            }
            mSync.invoke(scriptObject, new Object[]{conn, new Integer(iCode)});
        } catch (Exception ex) {
        }
    }

    public GatewayManager getGatewayManager() {
        return dispatcher.getGatewayManager();
    }

    @Override
    public void syncData(Connection conn, int iCode) throws Exception {
        log.debug("Enter syncData");
        try {
            ScriptSS ss = (ScriptSS) getGatewayManager().getSubSystem("SCRIPT");
            if (ss == null) {
                throw new Exception("Get ScriptSS subsystem failed");
            }
            ScriptSS.ScriptInfo si = ss.getScriptInfo(strScriptId);
            if (si == null) {
                throw new Exception("Get script for id '" + strScriptId
                        + "' failed");
            }
            // The instance is built before msi and scriptObject change, so a failing newInstance
            // leaves the previous script in use.
            Object so = si.scriptClass.newInstance();
            msi = si;
            scriptObject = so;
            syncTranslatorData(conn, iCode);
            log.debug("Release syncData");
        } catch (Exception ex) {
            log.debug("Release syncData with error");
            throw ex;
        }
    }

    @Override
    public void init(String strParameter) {
        strScriptId = strParameter;
    }


}
