/*
 * Serves one cluster node connection over a NIO socket. run first requires a connect message with
 * a matching token (serveLogin). It then pushes an initial information snapshot and loops, passing
 * each received message to receivedMessage until the channel closes or the gateway leaves the
 * running state. processMessage answers keepalive directly; for any other command it checks the
 * session and request id, then queues the request into QueueIN. Replies and pushed updates go
 * through sendMessage, which serializes the ClusterMessage to the client. bLogined gates
 * updateClientInfo, so nothing is pushed before login or after run ends.
 */
package meldevel.gateway.subsystem.cluster.listener;

import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.component.StatusClassifier;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.TranslateTable;
import meldevel.gateway.core.gw.nio.NioSocketMessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;
import meldevel.gateway.subsystem.cluster.ClusterMessage;
import meldevel.gateway.subsystem.cluster.TokenChecker;
import meldevel.gateway.subsystem.management.SystemMonitorSS;
import meldevel.gateway.util.perf.AvgCallsPerTimeCounter;
import meldevel.gateway.util.perf.PerfUtils;

public class ClusterNioSocketChannel extends NioSocketMessageChannel implements ClusterChannel {
    private final static Logger log = LoggerFactory.getLogger(ClusterNioSocketChannel.class);
    /**
     * Set true only after serveLogin succeeds and reset when run finishes. updateClientInfo, which
     * ClusterListener calls for every channel, sends nothing while it is false.
     */
    private volatile boolean bLogined = false;
    private SystemMonitorSS ss;
    private QueueIN queueIn;
    /**
     * Created in run before the login exchange, because sendMessage increments it on every call.
     */
    private AvgCallsPerTimeCounter perfSend = null;
    private StatusClassifier statusClassifier;

    /**
     * Only the socket constructor sets statusClassifier. With it null, the classification in
     * handleException throws, and the reply status falls back to "-1".
     */
    protected ClusterNioSocketChannel() throws Exception {
    }

    public ClusterNioSocketChannel(Gateway gateway) throws Exception {
        super(gateway, null, null);
    }

    public ClusterNioSocketChannel(Gateway gateway, SocketChannel sck, Selector selector) throws Exception {
        super(gateway, sck, selector);
        statusClassifier = gateway.getGatewayManager().getStatusClassifier();
    }

    public void handleException(MessageContext msgContext, Exception e) {
        // Without a context, the error is only logged and no reply is sent.
        if (msgContext == null) {
            ExceptionHelper.printStackTrace(this, new Exception("Message context is null"));
            return;
        }
        String strError = decodeException(e);
        msgContext.setErrorDescription(strError);

        // nvl turns a null exception message into "" so the trimming and replacing below cannot
        // fail.
        String strDescription = StringUtil.nvl(e.getMessage(), "");
        ClusterMessage msgResponse = new ClusterMessage();
        ClusterMessage msgRequest = (ClusterMessage) msgContext.getRequest();
        // Echoes session, command and requestid so the peer can match the error to its request.
        // Without a request, the placeholders "0", "unknown" and "0" are used.
        if (msgRequest != null) {
            msgResponse.setParameter("session", msgRequest.getParameter("session"));
            msgResponse.setParameter("command", msgRequest.getParameter("command"));
            msgResponse.setParameter("requestid", msgRequest.getParameter("requestid"));

            msgResponse.setParameter("serverprotocol", msgContext.getProperty("serverprotocol"));
            msgResponse.setParameter("servercommand", msgContext.getServerCommand());
            msgResponse.setParameter("dspid", msgContext.getDispatcherID());

        } else {
            msgResponse.setParameter("session", "0");
            msgResponse.setParameter("command", "unknown");
            msgResponse.setParameter("requestid", "0");
        }

        // Strips CR, LF and tab before classifying; for example "Timed out\r\n" is classified as
        // "Timed out".
        String str = StringUtil.replaceAll(strDescription.trim(), "\r", "");
        str = StringUtil.replaceAll(str, "\n", "");
        str = StringUtil.replaceAll(str, "\t", "");

        try {
            msgResponse.setParameter("status", String.valueOf(statusClassifier.classifyIntError(str, "")));
        } catch (Exception ex1) {
            msgResponse.setParameter("status", "-1");
        }

        // Both branches put strError in the reply. An already built response is only logged at
        // debug level and then replaced.
        if (msgContext.getClientResponse() != null) {
            try {
                String strContent = msgContext.getClientResponse().getContent();
                log.debug("Exception occured after making response, the created response is {}", strContent);
                msgResponse.setParameter("message", strError);
            } catch (Exception ex) {
                log.error("Fill error message", ex);
                msgResponse.setParameter("message", strError);
            }
        } else {
            msgResponse.setParameter("message", strError);
        }
        msgContext.setClientResponse(msgResponse);
        // The status is already set here, so sendMessage keeps the classified value instead of
        // applying the context status.
        sendMessage(msgContext, msgResponse);
    }

    @Override
    public void login(String strUserName, String strToken) throws Exception {
        // The channel is opened and its expiry refreshed before the token check. On a mismatch,
        // the AppException reaches serveLogin, which sends a failure reply and closes the channel.
        setOpenState(true);
        updateExpireTime();

        if (!TokenChecker.isMatchToken(strUserName, strToken)) {
            throw new AppException("Token no match");
        }

        getSessionContext().mstrUserName = "Node:" + strUserName;
        getSessionContext().mstrUserID = "0";
        getSessionContext().mdtLogin = new Date();
    }

    private ClusterMessage receiveMessage() throws Exception {
        // Waits up to the gateway message timeout for the next decoded message; null means nothing
        // arrived in time.
        return (ClusterMessage) buf.poll(getGateway().getMessageTimeout(), TimeUnit.MILLISECONDS);
    }

    protected boolean serveLogin() throws Exception {
        ClusterMessage msg = null;
        String strNode = null;
        try {
            // The first message must be a connect command. A timeout (null message) or a missing
            // parameter causes an exception here, which the catch handles like any other login
            // failure.
            msg = receiveMessage();
            strNode = (String) msg.getParameter("node");
            getGateway().logMonitor("Recept connect request from " + strNode);
            String strCommand = (String) msg.getParameter("command");
            if (!strCommand.equals("connect")) {
                throw new AppException("Invalid connect command");
            }
            String strToken = (String) msg.getParameter("token");
            login(strNode, strToken);
            // The success reply reuses the request with status "0" and the new session id.
            // processMessage later requires every non-keepalive request to carry that id.
            msg.setParameter("status", "0");
            msg.setParameter("session", getSessionContext().mstrSessionID);
            sendMessage(null, msg);
            getGateway().logMonitor("Accepted connect request from " + strNode + "-" + getSessionContext().mstrSessionID);
            return true;
        } catch (Exception e) {
            log.error("Cluster login error", e);
            // The failure reply carries status "1" and an empty session, and the channel is then
            // closed. run returns without entering the message loop.
            msg = new ClusterMessage();
            msg.setParameter("command", "connect");
            msg.setParameter("node", strNode);
            msg.setParameter("status", "1");
            msg.setParameter("session", "");
            sendMessage(null, msg);
            close(CLIENT_CONNECTION_INTERRUPTED, e.getMessage());
            return false;
        }
    }

    public void run() {
        bLogined = false;
        try {
            startReceiptMessage();
            perfSend = new AvgCallsPerTimeCounter();
            perfSend.setTimePrecision(PerfUtils.TimePrecision.Sec);
            perfSend.setSampleSize(10000);
            perfSend.setSampleDuration(5000);
            if (!serveLogin()) return;
            bLogined = true;
            // After login, the expiry is refreshed and this node immediately gets its first
            // information snapshot, instead of waiting for the next broadcast.
            updateExpireTime();
            updateClientInfo();
            try {
                // Any state other than running ends the loop.
                while (isOpen() && (getGateway().getState() == Gateway.STATE_RUNNING)) {
                    ClusterMessage msgRequest = receiveMessage();
                    // On a poll timeout, the thread sleeps 1 ms and polls again. The loop
                    // condition then rechecks the open and running state.
                    if (msgRequest == null) {
                        Thread.sleep(1);
                        continue;
                    }
                    // Rechecked after the wait, because the gateway state can change while poll
                    // blocks.
                    if (getGateway().getState() != Gateway.STATE_RUNNING) {
                        break;//Shutdown
                    }
                    receivedMessage(null, msgRequest);
                }
            } catch (Throwable ex) {
                log.error("In-loop process message failed", ex);
                // Rethrown so that the outer catch blocks close the channel with a reason that
                // matches the error type.
                throw ex;
            }
            if (log.isDebugEnabled()) {
                log.debug("isOpen:{}", isOpen());
                log.debug("Client:{}", getClient());
                log.debug("getGateway().getState():{}", getGateway().getState());
            }
            // A normal loop exit, whether from a closed channel or a stopping gateway, still
            // closes the connection.
            close(CLIENT_CONNECTION_INTERRUPTED, "Unknown reason");
        } catch (SocketTimeoutException e) {
            close(CLIENT_CONNECTION_EXPIRED, e.getMessage());
        } catch (IOException e) {
            close(CLIENT_CONNECTION_INTERRUPTED, e.getMessage());
        } catch (java.lang.Exception e) {
            close(CLIENT_CONNECTION_INTERRUPTED, e.getMessage());
            ExceptionHelper.printStackTrace(this, e);
        } catch (Throwable e) {
            close(CLIENT_CONNECTION_INTERRUPTED, e.getMessage());
            ExceptionHelper.printStackTrace(this, e);
        } finally {
            // Clears the flag so broadcasts stop reaching this channel, and stops the receiver.
            // The channel is closed once more only if the gateway still lists its session.
            bLogined = false;
            stopReceiptMessage();
            if (getGateway().getChannel(getSessionID()) != null) {
                close(CLIENT_CONNECTION_INTERRUPTED, "");
            }
        }
    }

    public void sendMessage(MessageContext ctx, GatewayMessage msg) {
        perfSend.incrementCall();
        if (log.isDebugEnabled()) {
            log.debug("Enter sendMessage:{}msg:{}", perfSend.getDisplayValue(), msg);
        }
        try {
            // When the gateway is not running, nothing is written, but messageSent is still called
            // for a non-null context.
            if (getGateway().getState() == Gateway.STATE_RUNNING) {
                ClusterMessage cMsg = (ClusterMessage) msg;
                // With a context, the message takes the context's status unless it has one (an
                // error reply keeps the status handleException classified).
                if (ctx != null && cMsg.getParameter("status") == null) cMsg.setParameter("status", ctx.getStatus());
                // With no client, nothing is written and the send flag stays false.
                if (getClient() != null) {
                    ByteBuffer buf = cMsg.storeToByteBuffer();
                    getClient().sendMessage(buf);
                    msg.setSendFlag(true);
                }
                log.debug("Sent message:{}", msg);
            } else {
                log.debug("Gateway is stopping");
            }
            if (ctx != null) messageSent(ctx);
        } catch (Exception e) {
            log.error("Error when send message", e);
            try {
                if (log.isDebugEnabled()) log.debug("Re attach message to queue");
                getGatewayManager().getQueueOUT().attach(ctx);
            } catch (Exception ex) {
                log.debug("Attach message to queue failed", ex);
            }
            close(CLIENT_CONNECTION_INTERRUPTED, e.getMessage());
        } finally {
            log.debug("Release sendMessage");
        }
    }

    public String getProtocolName() {
        return "CLUSTER_GW";
    }

    public Map getMappedValues(GatewayMessage gatewayMessage, TranslateTable table) {
        // Cluster messages use no translation values, so an empty map is returned for any message.
        return Collections.EMPTY_MAP;
    }

    @Override
    public void updateClientInfo(SystemInformation si, GatewayInformation gi, Vector vtServerSupported) {
        if (bLogined) {
            ClusterMessage msg = new ClusterMessage();
            msg.setParameter("command", "updateSystemInfo");
            msg.setParameter("session", getSessionContext().mstrSessionID);
            msg.setParameter("status", "0");
            // The objects travel as system parameters rather than as ordinary message parameters.
            msg._setSystemParameter("SystemInformation", si);
            msg._setSystemParameter("GatewayInformation", gi);
            msg._setSystemParameter("ServerSupported", vtServerSupported);
            sendMessage(null, msg);
        }
    }

    public void updateClientInfo() {
        // Builds a fresh snapshot for this channel alone, with the same trimming that
        // ClusterListener.boardcastInfo applies before broadcasting.
        if (bLogined) {
            if (ss == null) {
                ss = (SystemMonitorSS) getGatewayManager().getSubSystem(SystemMonitorSS.SUB_SYSTEM_NAME);
            }
            SystemInformation si = ss.getSystemInformation();
            GatewayInformation gi = ss.getGatewayInformation();
            if (queueIn == null)
                queueIn = mgateway.getGatewayManager().getQueueIN();

            Vector<INConnectionInfo> vtServerSupported = queueIn.getQueueKeyInfo();

            si = ClusterListener.clearUnNecesseary(si);
            gi = ClusterListener.clearUnNecesseary(gi);
            updateClientInfo(si, gi, vtServerSupported);
        }
    }

    @Override
    public void attachMessage(MessageContext msg) throws Exception {
        // After invoke, the attach time is reset and the context is queued into the inbound queue.
        // queueIn is fetched lazily and shared with updateClientInfo.
        invoke(msg);
        msg.resetAttachTime();
        if (queueIn == null) queueIn = mgateway.getGatewayManager().getQueueIN();
        queueIn.attach(msg);
    }

    @Override
    public void checkGatewayCommand(String strCommand) throws Exception {
    }

    @Override
    public String checkServerId(String strServerId) throws Exception {
        return strServerId;
    }

    @Override
    public void checkUserCommand(String strCommand) throws Exception {
    }

    @Override
    protected void processMessage(MessageContext msgContext, GatewayMessage msg) throws Exception {
        ClusterMessage msgRequest = (ClusterMessage) msg;
        String strRequestId = (String) msgRequest.getParameter("requestid");
        msgContext.setRequestID(strRequestId);
        // Command and cmdid are lowercased, with missing values treated as "", so "KeepAlive"
        // matches and an absent command falls into the validated branch.
        String strCommandLower = StringUtil.nvl(msgRequest.getParameter("command"), "").toLowerCase();
        String strCommandId = StringUtil.nvl(msgRequest.getParameter("cmdid"), "").toLowerCase();
        msgContext.setCommand(strCommandLower);
        msgContext.setCommandID(strCommandId);

        // A keepalive is echoed back with status "0", without checking the session or request id.
        if (strCommandLower.equals("keepalive")) {
            msgRequest.setParameter("status", "0");
            sendMessage(null, msgRequest);
        } else {
            String strSession = (String) msgRequest.getParameter("session");
            // Any other command needs the session id assigned at login and a non-empty requestid.
            // Otherwise an AppException is thrown before anything is queued.
            if ((strSession == null) ||
                    !(getSessionContext().mstrSessionID.equals(strSession))) {
                throw new AppException("Invalid session id");
            }
            if (strRequestId == null || strRequestId.length() == 0) {
                throw new AppException("Invalid request id");
            }
            String strIsdn = (String) msgRequest.getParameter("msisdn");
            String strServerID = (String) msgRequest.getParameter("serverid");
            String strDispatcherType = (String) msgRequest.getParameter("$server_type");
            String strDispatcherId = (String) msgRequest.getParameter("$DSP_ID");
            msgContext.setIsdn(strIsdn);
            // The server id is stored under both the ISI and IRI attributes.
            msgContext.setAttribute("ISI", strServerID);
            msgContext.setAttribute("IRI", strServerID);
            msgContext.setAttribute("$server_type", strDispatcherType);
            msgContext.setAttribute("$DSP_ID", strDispatcherId);
            attachMessage(msgContext, getMessageTimeout(), false);
        }
    }

    @Override
    protected Object createMesage(ByteBuffer buf) throws Exception {
        // Every received buffer is decoded as a ClusterMessage, which the casts in receiveMessage
        // and processMessage rely on.
        return new ClusterMessage(buf);
    }
}
