/*
 * Handles management requests for the gateway: serialized system and gateway information, killing
 * sessions by id or by user, an extension action, and module-access logging. Request methods read
 * their input from request, write to response, and check privileges against the user of channel.
 * open must run before them: it takes the main connection from the cached group and gives it to
 * the authenticator, and gives the log utility a separate connection from the default group plus
 * the client IP. close releases that log connection after the superclass close.
 */
package meldevel.gateway.core;

import com.meldevel.database.Database;
import com.meldevel.thread.ManageableThread;
import com.meldevel.thread.ThreadProcessor;
import com.meldevel.transport.ProcessorStorage;
import com.meldevel.util.AppException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GatewayLogUtil;
import meldevel.gateway.core.gw.ConnectionProperty;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SerializableUtil;
import meldevel.gateway.management.data.SystemInformation;
import meldevel.gateway.subsystem.management.SystemMonitorSS;

public class GatewayThreadProcessor extends ThreadProcessor {
    private final Logger logger = LoggerFactory.getLogger(GatewayThreadProcessor.class);
    /**
     * Connection owned by this processor for log writes only; opened in open, closed and reset to
     * null in close.
     */
    private Connection logCon = null;

    public GatewayThreadProcessor() throws Exception {
        super();
        // The trailing Exception is taken by slf4j as a throwable, so the debug log carries the
        // stack trace of whoever created the processor.
        logger.debug("Create default {}", GatewayThreadProcessor.this.hashCode(), new Exception());
    }

    public GatewayThreadProcessor(GatewayManager mgr) throws Exception {
        super(mgr);
        logger.debug("Create with GatewayManager {}", GatewayThreadProcessor.this.hashCode(), new Exception());
    }

    public GatewayManager getGatewayManager() {
        return (GatewayManager) getManager();
    }

    public void logModuleAccess(Connection cn,
            String strModuleName,
            String strUserID,
            String strIPAddress) throws Exception {
        // The procedure takes user id, module name and IP in that order, which differs from this
        // method's parameter order.
        String strSQL = "BEGIN LOG_MODULE_ACCESS(?,?,?); END;";
        CallableStatement stmt = cn.prepareCall(strSQL);
        try {
            stmt.setString(1, strUserID);
            stmt.setString(2, strModuleName);
            stmt.setString(3, strIPAddress);
            stmt.execute();
        } finally {
            // The statement is closed even when execute fails; the connection stays with the
            // caller.
            Database.closeObject(stmt);
        }
    }

    @Override
    public Object _processRequest(String strFunction, ProcessorStorage storage) throws Exception {
        // Always throws, so requests cannot be dispatched through this entry point.
        throw new Exception("Method not implement");
    }

    public void getSystemInfo() throws Exception {
        // The monitoring subsystem is looked up by name; if it is not registered, the request
        // fails.
        SystemMonitorSS ss = (SystemMonitorSS) getGatewayManager().getSubSystem(SystemMonitorSS.SUB_SYSTEM_NAME);
        if (ss == null) {
            throw new Exception("System does not supported getSystemInfo");
        }

        SystemInformation si = ss.getSystemInformation();

        // The information object is serialized and stored in the response under the key "SYSTEM".
        byte[] buf = SerializableUtil.getBytes(si);
        response.setByteArray("SYSTEM", buf);
    }

    public void getGatewayInfo() throws Exception {
        SystemMonitorSS ss = (SystemMonitorSS) getGatewayManager().getSubSystem(SystemMonitorSS.SUB_SYSTEM_NAME);
        if (ss == null) {
            throw new Exception("System does not supported getGatewayInfo");
        }

        GatewayInformation gi = ss.getGatewayInformation();

        byte[] buf = SerializableUtil.getBytes(gi);
        response.setByteArray("GATEWAY", buf);
    }

    public String killSession() throws Exception {
        try {
            // Tries the specific KillSession permission with right "E"; if that check throws,
            // falls back to the base permission key with right "K", and a failure there propagates
            // to the caller.
            checkPrivilege(channel.getUserID(), channel.getUserName(), getManager().getPermissionKey() + ".KillSession",
                    "E");
        } catch (Exception ex) {
            checkPrivilege(channel.getUserID(), channel.getUserName(), getManager().getPermissionKey(), "K");
        }

        String strSessionId = request.getString("SessionId");
        List vtGateway = getGatewayManager().getThreadList();

        // Only Gateway threads are searched; the first one that holds the session closes it and
        // the method returns.
        for (int iIndex = 0; iIndex < vtGateway.size(); iIndex++) {
            ManageableThread thr = (ManageableThread) vtGateway.get(iIndex);

            if (thr instanceof Gateway) {
                MessageChannel channelInfo = ((Gateway) thr).getChannel(strSessionId);
                if (channelInfo != null) {
                    channelInfo.close(MessageChannel.SESSION_KILLED, "Session killed by '" + channel.getUserName() + "'");
                    return "Session '" + strSessionId + "' has been killed";
                }
            }
        }

        // Reached when no gateway holds the session id.
        throw new AppException("Session '" + strSessionId + "' does not exist or already be killed");
    }

    public String killSessionByUser() throws Exception {
        // check permission
        try {
            checkPrivilege(channel.getUserID(), channel.getUserName(), getManager().getPermissionKey() + ".KillSession",
                    "E");
        } catch (Exception ex) {
            checkPrivilege(channel.getUserID(), channel.getUserName(), getManager().getPermissionKey(), "K");
        }

        String strUserId = request.getString("Username");
        String strGatewayId = request.getString("Gateway");
        List<ManageableThread> threadList = getGatewayManager().getThreadList();
        ManageableThread thr = null;

        for (ManageableThread m : threadList) {
            // Gateway chosen by exact thread name; the first match wins.
            if (m.getThreadName().equals(strGatewayId)) {
                thr = m;
                break;
            }
        }

        // A name that matches a thread that is not a Gateway is reported the same way as an
        // unknown name.
        if (thr == null || !(thr instanceof Gateway)) {
            throw new AppException("Gateway '" + strGatewayId + "' does not exist");
        } else {
            Map<String, MessageChannel> channelInfo = ((Gateway) thr).getChannelList();
            // Channels are collected first and closed after the scan, so no close runs while the
            // map's values are being iterated.
            List<MessageChannel> toKill = new ArrayList<MessageChannel>();
            for (MessageChannel c : channelInfo.values()) {
                // User names compare case-insensitively, so "Admin" matches a channel of "admin".
                if (c.getUserName().equalsIgnoreCase(strUserId))
                    toKill.add(c);
            }

            if (toKill.size() == 0)
                throw new AppException("There is no session of user id " + strUserId);
            else {
                for (MessageChannel c : toKill) {
                    c.close(MessageChannel.SESSION_KILLED, "Session killed by '" + channel.getUserName() + "'");
                }
                // The reply reports how many channels were closed.
                return toKill.size() + " session(s) of user " + strUserId + " have been killed";
            }
        }
    }

    public String extension() throws Exception {
        String strActionCode = request.getString("ACTION");

        if (strActionCode != null) {
            // Only "btnRegisterThread" is handled; any other code returns a message string instead
            // of throwing.
            if (strActionCode.equals("btnRegisterThread")) {
                return getGatewayManager().registerThread();
            } else
                return "No implement for code " + strActionCode;
        } else
            return "No action code.";
    }

    public void open() throws Exception {
        logger.debug("Open {}", GatewayThreadProcessor.this.hashCode(), new Exception());
        // Main connection from the cached group, kept in mcnMain for the request.
        mcnMain = getGatewayManager().getConnection(getGatewayManager().getCachedGroup());

        // The authenticator shares the main connection when it can accept one.
        if (authenticator instanceof ConnectionProperty) {
            ((ConnectionProperty) authenticator).setConnection(mcnMain);
        }

        if (log instanceof GatewayLogUtil) {
            try {
                //Logging must not use 'main' connection because it will be hold in mcnMain
                logCon = getGatewayManager().getConnection(getGatewayManager().getDefaultGroup());
            } catch (Exception ex) {
                // A failure here is only logged; logCon stays null and is still passed to the log
                // utility below.
                logger.warn("Cannot get connection for logging", ex);
            }

            // The client IP is set only when a channel with a main socket exists.
            if (channel != null && channel.msckMain != null) {
                ((GatewayLogUtil) log).setIPAddress(channel.msckMain.getInetAddress().getHostAddress());
            }
            ((GatewayLogUtil) log).setConnection(logCon);
        }
    }

    @Override
    public void close() {
        logger.debug("Close {}", GatewayThreadProcessor.this.hashCode(), new Exception());
        // The superclass is closed before the log connection is released.
        super.close();
        if (logCon != null) {
            Database.closeObject(logCon);
            logCon = null;
        }
    }
}
