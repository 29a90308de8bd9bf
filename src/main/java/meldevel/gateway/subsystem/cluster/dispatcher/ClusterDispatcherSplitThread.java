/*
 * Forwards gateway requests to a remote cluster node over a ClusterSocket and matches the replies,
 * which arrive later, to their waiting MessageContext by request id. doOpen builds the send and
 * receive rate counters and then calls open(). open() connects, sends a synchronous connect
 * command carrying the node name and a token, stores the returned session id, and only then starts
 * the socket's receiver thread. dispatchMessage registers each context in mpContext before the
 * translator posts the request. receiveMessages runs on the receiver thread through the callback,
 * removes that entry and attaches the response. A read error on that thread is stored in the
 * exception field, which makes isOpen report false.
 */
package meldevel.gateway.subsystem.cluster.dispatcher;

import com.meldevel.queue.Attributable;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.io.IOException;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.excp.AppRuntimeException;
import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.GatewayLogger;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.core.queue.ChannelNotExisted;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.core.translator.Translator;
import meldevel.gateway.management.data.GatewayInformation;
import meldevel.gateway.management.data.SystemInformation;
import meldevel.gateway.subsystem.cluster.ClusterMessage;
import meldevel.gateway.subsystem.cluster.TokenGenerator;
import meldevel.gateway.util.perf.AvgCallsPerTimeCounter;
import meldevel.gateway.util.perf.PerfUtils;

/**
 * Each instance holds one connection to one cluster node, whose id comes from the owning
 * ClusterDispatcher.
 */
public class ClusterDispatcherSplitThread extends Dispatcher {

    private final Logger log = LoggerFactory.getLogger(ClusterDispatcherSplitThread.class);

    private ClusterSocket socket;
    /**
     * Pending requests keyed by request id. The map is concurrent because dispatchMessage adds
     * entries on the dispatching thread while receiveMessages removes them on the socket's
     * receiver thread.
     */
    private final Map<String, MessageContext> mpContext = new ConcurrentHashMap<>();
    private String mstrHost;
    private int miPort;
    private int miTimeout;
    /**
     * Written by the receiver thread through the callback and read by isOpen and close on other
     * threads, so it is volatile.
     */
    private volatile Exception exception;
    /**
     * Stays null until open() reads a connect reply. After a denied connect it holds "" rather
     * than null. While it is null, close() logs nothing and processMessage adds no session
     * parameter.
     */
    private String strSessionID = null;
    private GWEvent gwEvent;

    private AvgCallsPerTimeCounter perfSend = null;
    private AvgCallsPerTimeCounter perfReceive = null;

    /**
     * Runs on the socket's receiver thread. Each decoded message goes to receiveMessages, and a
     * read failure is stored rather than thrown, since that thread has no caller to report to.
     */
    private ClusterSocket.Callback callback = new ClusterSocket.Callback() {
        @Override
        public void onReceiptMessage(final ClusterMessage msg) {
            receiveMessages(msg);
        }

        @Override
        public void throwException(Exception ex) {
            exception = ex;
        }
    };

    /**
     * When true, a reply also copies server command, protocol and dispatcher id into the context,
     * and processMessage keeps the outgoing cluster message on the context.
     */
    private boolean mbMapClusterMessage;
    private GatewayLogger logger;

    public ClusterDispatcherSplitThread(final DispatcherManager mgr) {
        super(mgr);
        gwEvent = this.mgatewayManager.getEvent();
    }

    /**
     * DSP_CONNECTING fires before connecting, DSP_CONNECTED after connect and keepalive succeed,
     * and DSP_CONNECT_FAILURE on failure. The failure is rethrown, and checkError runs either way.
     */
    protected void doOpen() throws Exception {
        // Both counters are rebuilt on every open, before open() starts the receiver thread,
        // because receiveMessages calls perfReceive and dispatchMessage calls perfSend. Both use
        // the same sample settings.
        perfSend = new AvgCallsPerTimeCounter();
        perfSend.setTimePrecision(PerfUtils.TimePrecision.Sec);
        perfSend.setSampleSize(10000);
        perfSend.setSampleDuration(5 * 1000);

        perfReceive = new AvgCallsPerTimeCounter();
        perfReceive.setTimePrecision(PerfUtils.TimePrecision.Sec);
        perfReceive.setSampleSize(10000);
        perfReceive.setSampleDuration(5 * 1000);
        // getNodeId may be null; nvl turns it into the text "null" for the log lines.
        String strServerName = StringUtil.nvl(((ClusterDispatcher) getDispatcherManager()).getNodeId(), "null");
        String strLog;
        try {
            gwEvent.fireDispatcherEvent(GWEvent.DSP_CONNECTING, this);
            logMonitor("Start connecting to server " + strServerName);
            open();
            // keepAlive catches every Exception itself, so only a failure in open() reaches the
            // DSP_CONNECT_FAILURE branch below.
            keepAlive();
            gwEvent.fireDispatcherEvent(GWEvent.DSP_CONNECTED, this);
            strLog = "Connected to server " + strServerName;
            logMonitor(strLog);
            // The delay is reset and the success recorded only after connect and handshake
            // succeed; failures go through incError instead.
            getDispatcherManager().resetDelay();
            getDispatcherManager().addSuccessConnection(this);
        } catch (Exception ex) {
            gwEvent.fireDispatcherEvent(GWEvent.DSP_CONNECT_FAILURE, this);
            strLog = "Connecting to " + strServerName + " failed";
            logMonitor(strLog);
            getDispatcherManager().incError();
            throw ex;
        } finally {
            getDispatcherManager().checkError();
        }
    }

    public void close() {
        try {
            if (socket != null) {
                socket.Disconnect();
            }
            socket = null;
        } catch (IOException ex) {
            log.error("Error occurred when closing socket.", ex);
        }
        // Without a session id, open() never got a connect reply, so no close is reported to the
        // monitor.
        if (strSessionID == null) {
            return;
        }
        // An error stored by the receiver thread is reported as the reason for the close.
        if (exception != null) {
            ExceptionHelper.printStackTrace(this, exception);
            logMonitor("Dispatcher closed : " + GWUtil.decodeException(exception));
            return;
        }
        logMonitor("Dispatcher closed");
    }

    @Override
    public String getProtocolName() {
        return "DSP_CLUSTER";
    }

    /**
     * Opens connection and login
     *
     * @throws Exception
     */
    public void open() throws Exception {
        // Each open builds a fresh socket. The callback must be set before Connect, because
        // ClusterSocket.InternalConnect throws when no callback is set.
        socket = new ClusterSocket();
        socket.setHost(mstrHost);
        socket.setPort(miPort);
        socket.setTimeout(miTimeout);
        socket.setCallback(callback);
        socket.Connect();
        TokenGenerator tokenGen = new TokenGenerator(getDispatcherManager().getGatewayManager().getAppName());
        ClusterMessage msg = new ClusterMessage();
        msg.setParameter("command", "connect");
        msg.setParameter("node", getDispatcherManager().getGatewayManager().getAppName());
        msg.setParameter("token", tokenGen.getToken());
        logMonitor("Sending connect command");
        // The handshake is synchronous: sendMessage reads the reply straight from the input
        // stream. This works only because the receiver thread is not yet running and so cannot
        // consume that reply.
        ClusterMessage response = sendMessage(msg);
        String strStatus = StringUtil.nvl(response.getParameter("status"), "");
        strSessionID = StringUtil.nvl(response.getParameter("session"), "");
        // Example: status "0" with session "abc" passes. Status "0" with no session, or any other
        // status, throws "Connect denied", and the receiver thread is not started.
        if (!strStatus.equals("0") || strSessionID.equals("")) {
            throw new AppException("Connect denied");
        }
        socket.receiveMessage();
    }

    public boolean isOpen() {
        return exception == null && super.isOpen() && (socket != null) && (socket.isConnected());
    }

    /**
     * Every Exception is caught and logged here, so a bad reply never reaches the receiver loop
     * and never stops that thread.
     */
    private void receiveMessages(final ClusterMessage msg) {
        perfReceive.incrementCall();
        log.debug("Enter receiveMessages:{}", perfReceive.getDisplayValue());
        try {
            if (getDispatcherManager().isLogCommandProcess()) {
                String str = String.format("[%s] Receive message : %s", strSessionID, msg);
                logMonitor(str);
            }
            // Keepalive and system-info messages are consumed locally; every other message is
            // treated as the reply to a pending request.
            if (!handleLocalMessage(msg)) {
                Object obj = msg.getParameter("requestid");
                // remove lets a reply complete its context only once; a second reply with the same
                // id finds nothing and is only debug-logged. A missing requestid makes
                // ConcurrentHashMap.remove throw NullPointerException, which the outer catch logs.
                MessageContext msgContext = mpContext.remove((String) obj);
                if (msgContext != null) {
                    try {
                        msgContext.setClientResponse(msg.getRawMessage());
                        msgContext.setProperty("BALANCES", msg.getParameter("BALANCES"));

                        if (mbMapClusterMessage) {
                            msgContext.getServerCommand().addAll((Vector) msg.getParameter("servercommand"));
                            msgContext.setServerProtocol((String) msg.getParameter("serverprotocol"));
                            msgContext.setDispatcherID((String) msg.getParameter("dspid"));
                        }

                        // A missing status defaults to "-1". Status "0" sets context status "0".
                        // Status "2" sets "1" but attaches no exception. Any other status, for
                        // example "-1", sets "1" and attaches a CommandFailureException carrying
                        // the reply's message or the default text.
                        Object objStatus = StringUtil.nvl(msg.getParameter("status"), "-1");
                        if ("0".equals(objStatus)) {
                            msgContext.setStatus("0");
                            attachResponseMessage(msgContext);
                        } else if ("2".equals(objStatus)) {
                            msgContext.setStatus("1");
                            attachResponseMessage(msgContext);
                        } else {
                            String strMessage = StringUtil.nvl(msg.getParameter("message"), "[CL] Internal server error");
                            msgContext.setStatus("1");
                            attachResponseMessage(msgContext, new CommandFailureException(strMessage));
                        }
                    } catch (ChannelNotExisted ex) {
                        // The gateway logger is fetched lazily on first use and kept. The context
                        // is handed to it before the exception is rethrown to the outer catch,
                        // which logs it.
                        if (logger == null) {
                            logger = getGatewayManager().getLogger();
                        }
                        logger.attachLogRecord(msgContext);
                        throw ex;
                    }
                } else {
                    debugMonitor("Cannot get MessageContext");
                }
            }
        } catch (Exception ex) {
            log.error("Error occurred: " + GWUtil.decodeException(ex), ex);
            logMonitor("Error occurred: " + GWUtil.decodeException(ex));
        }
        log.debug("Enter releaseMessages");
    }

    /**
     * Returns true only for the commands keepalive and updateSystemInfo, compared ignoring case. A
     * message with no command throws NullPointerException here, which receiveMessages catches and
     * logs.
     */
    private boolean handleLocalMessage(final ClusterMessage msg) {
        boolean handled = true;
        String strCommand = (String) msg.getParameter("command");
        if (strCommand.equalsIgnoreCase("keepalive")) {
            // keepalive needs no further handling
        } else if (strCommand.equalsIgnoreCase("updateSystemInfo")) {
            // These system-level parameters go to ClusterDispatcher.updateBalanceInfo; a missing
            // one is passed on as whatever _getSystemParameter returns.
            SystemInformation si = (SystemInformation) msg._getSystemParameter("SystemInformation");
            GatewayInformation gi = (GatewayInformation) msg._getSystemParameter("GatewayInformation");
            Vector<INConnectionInfo> vtServerSupported = (Vector<INConnectionInfo>) msg._getSystemParameter("ServerSupported");
            ((ClusterDispatcher) getDispatcherManager()).updateBalanceInfo(si, gi, vtServerSupported);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Stamps dispatcher id and protocol, checks that the channel is present and open and has a
     * translator, then registers the context and lets the translator build and post the cluster
     * request. The reply arrives later through receiveMessages.
     */
    protected void dispatchMessage(final MessageContext msgContext) {
    	msgContext.setDispatcherID(getDispatcherManager().getThreadID());
        msgContext.setServerProtocol(getProtocolName());
        MessageChannel channel = (MessageChannel) msgContext.getProperty("$MESSAGE_CHANNEL");
        try {
            if (channel == null) {
                throw new AppException("[GW]Channel is not present in message");
            }
            if (!channel.isOpen()) {
                throw new AppException("[GW]Channel is closed");
            }
            Translator translator = getTranslator(channel);
            if (translator == null) {
                throw new AppException("[GW]Translator for channel " + channel.toString() + " is not available");
            }
            if (getDispatcherManager().isLogCommandProcess()) {
                logMonitor("Processing message : \r\n" + msgContext.getRequest().getContent());
            }
            try {
                // The context is registered before processMessage writes the request, because the
                // reply can arrive on the receiver thread as soon as the request is sent.
                mpContext.put(msgContext.getRequestID(), msgContext);
                translator.processMessage(msgContext, this);
                perfSend.incrementCall();

            } catch (CommandFailureException ex) {
                log.error("Command error", ex);
                if (getDispatcherManager().isLogCommandProcess()) {
                    logMonitor("Failured : \r\n" + GWUtil.decodeException(ex));
                }
                msgContext.setException(ex);
                msgContext.setStatus("1");
                // No reply will come for it, so it is answered here
                mpContext.values().remove(msgContext);
                attachResponseMessage(msgContext, ex);
            }
        } catch (AppRuntimeException ex) {
            log.error("Error occurred: " + GWUtil.decodeException(ex), ex);
            msgContext.setStatus("1");
            mpContext.values().remove(msgContext);
            attachResponseMessage(msgContext, ex);
        } catch (AppException ex) {
            log.error("Error occurred: " + GWUtil.decodeException(ex), ex);
            msgContext.setStatus("1");
            mpContext.values().remove(msgContext);
            attachResponseMessage(msgContext, ex);
        } catch (Exception ex) {
            log.error("Error occurred: " + GWUtil.decodeException(ex), ex);
            mpContext.values().remove(msgContext);
            attachResponseMessage(msgContext, ex);
            logMonitor("Error occured: " + GWUtil.decodeException(ex));
            close();
        }
    }

    /**
     * Called back by the translator. It posts without waiting and returns null, since the reply is
     * delivered later through receiveMessages. The session id is added once it is known.
     */
    @Override
    public GatewayMessage processMessage(MessageContext msgContext, GatewayMessage request) throws Exception {
        ClusterMessage msg = (ClusterMessage) request;
        if (msgContext != null && mbMapClusterMessage) {
            msgContext.setClusterRequest(msg);
        }
        if (strSessionID != null) {
            msg.setParameter("session", strSessionID);
        }
        postMessage(msg);
        return null;
    }

    public void setTimeout(int miTimeout) {
        this.miTimeout = miTimeout;
    }

    public void setHost(String mstrHost) {
        this.mstrHost = mstrHost;
    }

    public void setPort(int miPort) {
        this.miPort = miPort;
    }

    /**
     * Posts a keepalive without waiting for a reply. A SocketException closes the dispatcher;
     * other errors are only logged, so no Exception leaves this method.
     */
    public void keepAlive() throws Exception {
        try {
        	log.debug("Sending keepalive");
            ClusterMessage msg = new ClusterMessage();
            msg.setParameter("command", "keepalive");
            postMessage(msg);
            updateKeepAliveTime();
            log.debug("Sent keepalive");
        } catch (SocketException ex) {
            log.error("Keepalive error", ex);
            logMonitor("Error occured : " + GWUtil.decodeException(ex));
            close();
        } catch (Exception ex) {
            log.error("Keepalive error", ex);
            logMonitor("Error occured : " + GWUtil.decodeException(ex));
        }
    }

    /**
     * Blocks until one reply is read from the socket; open() calls it only for the handshake,
     * before the receiver thread starts.
     */
    private ClusterMessage sendMessage(ClusterMessage msg) throws Exception {
        if (getDispatcherManager().isLogCommandProcess()) {
            String str = String.format("[%s] Sending message : %s", strSessionID, msg);
            logMonitor(str);
        }
        return socket.sendMessage(msg);
    }

    /**
     * Writes without waiting. Replies to these messages are read by the receiver thread.
     */
    private void postMessage(ClusterMessage msg) throws Exception {
        if (getDispatcherManager().isLogCommandProcess()) {
            String str = String.format("[%s] Sending message : %s", strSessionID, msg);
            logMonitor(str);
        }
        socket.postMessage(msg);
    }

    /**
     * The list always has exactly one element, the node id, which may be null.
     */
    public java.util.List getKeysId() {
        Vector vtReturn = new Vector();
        vtReturn.add(((ClusterDispatcher) getDispatcherManager()).getNodeId());
        return vtReturn;
    }

    public boolean shouldNotify() {
        return false;
    }

    /**
     * Accepts only a MessageContext whose channel has a translator. It does not check that the
     * channel is open; dispatchMessage does that later.
     */
    public boolean validate(Attributable msg) {
        if (!(msg instanceof MessageContext)) {
            return false;
        }
        MessageContext msgContext = (MessageContext) msg;
        MessageChannel channel = (MessageChannel) msgContext.getProperty("$MESSAGE_CHANNEL");
        if (channel == null) {
            return false;
        }
        if (getTranslator(channel) == null) {
            return false;
        }
        return true;
    }

    @Override
    public List<INConnectionInfo> getKeysInfo() {
        // Collections.EMPTY_LIST is a shared immutable list, so callers cannot add to it.
        return Collections.EMPTY_LIST;
    }

    public void setMappingClusterMessage(boolean bMapClusterMessage) {
        this.mbMapClusterMessage = bMapClusterMessage;
    }
}
