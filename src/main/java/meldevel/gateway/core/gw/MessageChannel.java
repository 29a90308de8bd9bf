/*
 * Holds one client session of a gateway and carries its requests and responses between the client
 * and the gateway queues. A request enters through receivedMessage, which may pace it, runs the
 * TPS check and the processor chain, and then calls the subclass processMessage. Work for the
 * gateway goes through attachMessage to a ChannelExecutor on the gateway thread pool, which puts
 * the record on the inbound queue and can wait on a per-record lock. The receiver thread from
 * startReceiptMessage takes this session's responses from the outbound queue, sends them or hands
 * their exceptions to doHandleException, and then wakes the waiting caller. login must succeed
 * before user rights apply, and close stops the receiver, wakes every waiter and clears both
 * queues for the session.
 */
package meldevel.gateway.core.gw;

import com.meldevel.dictionary.ErrorDictionary;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.sql.Connection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.component.GWDataLayer;
import meldevel.gateway.core.component.UserInformation;
import meldevel.gateway.core.component.UserManager;
import meldevel.gateway.core.excp.CommandFailureException;
import meldevel.gateway.core.excp.GatewayException;
import meldevel.gateway.core.log.GatewayLogger;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.log.SessionContext;
import meldevel.gateway.core.message.GatewayMessage;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueOUT;
import meldevel.gateway.core.queue.TimedoutException;
import meldevel.gateway.core.translator.Processor;
import meldevel.gateway.util.perf.AvgCallsPerTimeCounter;

/**
 * Concrete subclasses supply the protocol side: how to send, handle errors, process requests, map
 * values and report the client address, plus run, since this abstract class declares Runnable
 * without defining it.
 */
public abstract class MessageChannel extends Hashtable implements Runnable {

    /**
     * Reason codes stored with the session record. The code here passes UNKNOWN_REASON to close on
     * TPS overload, and SESSION_KILLED, UNKNOWN_REASON or MAXIMUM_CONNECTION_EXCEEDED when login
     * fails.
     */
    public static final int CLIENT_DISCONNECT = 0;
    public static final int CLIENT_CONNECTION_INTERRUPTED = 1;
    public static final int CLIENT_CONNECTION_EXPIRED = 2;
    public static final int GATEWAY_STOPPED = 3;
    public static final int MAXIMUM_CONNECTION_EXCEEDED = 4;
    public static final int SESSION_KILLED = 5;
    public static final int UNKNOWN_REASON = 6;
    public static final int CLIENT_PASSWORD_EXPIRED = 7;
    /**
     * Attribute and index keys for message contexts. INDEX_CHANNEL and INDEX_USER_PRIORITY are
     * written by prepareMessage, and INDEX_CHANNEL is also the filter key removeInMessage uses to
     * drop this session's queued requests.
     */
    public static final String INDEX_DISPATCHER = "IDP";
    public static final String INDEX_SERVER_ID = "ISI";
    public static final String INDEX_ROUTE_ID = "IRI";
    public static final String INDEX_PREFIX_ROUTE_ID = "IPRI";
    public static final String INDEX_USER_PRIORITY = "IUP";
    public static final String INDEX_CHANNEL = "ICH";
    public static final String STATUS_SENT = "SST";
    public static final String BAKUP_TIME = "BTM";
    public static final String INDEX_REQUEST_ID = "RID";
    public static final String ATTR_COMMAND_NAME = "$CMD$";
    private final Logger log = LoggerFactory.getLogger(MessageChannel.class);
    /**
     * Named logger that gets the full trace of each response the receiver handles, written only in
     * debug mode.
     */
    private final Logger msgLog = LoggerFactory.getLogger("MESSAGE-TRACE");
    /**
     * Session identity and timing. equals, hashCode, the queue lookups and the receiver all key on
     * its session ID.
     */
    private final SessionContext context = new SessionContext();
    /**
     * Makes receivedMessage calls on one channel run one at a time when mbUsingLockProcessing is
     * on, so the pacing in waitNextCommandTime and the processing steps do not interleave.
     */
    private final Lock lockProcessing = new ReentrantLock();
    /**
     * Set by login when the user's password has passed the manager's expiry duration. Nothing in
     * this class sets it back to false.
     */
    public boolean mbPasswordExpired;
    /**
     * Absolute expiry time in epoch milliseconds. While it is 0 or less, isExpired reports false.
     */
    protected long mlExpire;
    protected Gateway mgateway;
    /**
     * Processors built by the gateway for this channel. processMessage0, doHandleException and
     * ChannelExecutor each ask them in list order, and the first that returns true ends the step.
     * close destroys them.
     */
    protected List<Processor> mOverrideProcessorList = null;
    protected Thread thReceiptMesssage = null;
    /**
     * Loop condition of the receiver thread. startReceiptMessage resets it to false, and
     * setStopFlag or stopReceiptMessage set it to true. processMessage0 also reads it to refuse
     * work once stopping has begun.
     */
    protected boolean stopRecever = false;
    /**
     * Fetched from the gateway manager on first use, by the receiver or by removeOutMessage.
     */
    protected QueueOUT queueOUT = null;
    protected boolean bDebug = false;
    /**
     * Locks of callers waiting in waitResponse, kept so close can wake them all. The copy-on-write
     * list lets close iterate while the receiver removes entries.
     */
    protected List lockTable = new CopyOnWriteArrayList();
    /**
     * Milliseconds the receiver sleeps when the outbound queue has nothing for this session. It is
     * 10 when there is no gateway manager.
     */
    protected int miIdleInterval;
    /**
     * Becomes true once a begin or a failure record has been written, and logEndSession writes
     * only after that.
     */
    boolean bLoggingBegin = false;
    private GatewayLogger gatewayLogger = null;
    /**
     * Gateway attributes copied at construction and stamped onto every outgoing request in
     * prepareMessage.
     */
    private Properties mprtAttribute = new Properties();
    private boolean mbClosed = false;
    /**
     * Earliest time in epoch milliseconds for the next command under pacing. It starts at -1,
     * which is always in the past.
     */
    private long mlCommandTime = -1;
    private QueueIN queueIN = null;
    /**
     * 0 for a normal session and 1 after logFailuredSession. A value of 1 keeps logEndSession from
     * writing an end record over the failure record.
     */
    private int miFailureStatus = 0;
    private boolean mbOpened = false;
    private int miMessageTimeout;
    /**
     * Read only in receivedMessage and set only in the constructor, so the lock and unlock checks
     * there always see the same value.
     */
    private boolean mbUsingLockProcessing = true;
    private Gateway.TPS checkTps;
    private boolean mbExpired = false;

    /**
     * With a gateway that has a manager, copies the debug flag, idle interval, message timeout,
     * attributes, lock mode and TPS mode, takes a new session ID from the manager's sequence and
     * builds the processors. Without one, the session ID is empty and the idle interval is 10 ms.
     */
    protected MessageChannel(Gateway gateway) throws Exception {
        context.mdtCreated = new Date();
        mgateway = gateway;
        if ((gateway != null) && (gateway.getGatewayManager() != null)) {
            this.bDebug = gateway.isDebug();
            context.mstrSessionID = gateway.getGatewayManager().getSessionSequence();
            miIdleInterval = gateway.getIdleInterval();
            miMessageTimeout = gateway.getMessageTimeout();
            mprtAttribute.putAll(gateway.mprtAttribute);
            context.mstrAppName = getGatewayManager().getAppName();
            context.mstrGatewayId = gateway.getThreadID();
            context.mstrAddress = "";
            mOverrideProcessorList = gateway.newProcessor();
            // Gives each DBSynchronizable processor an initial sync call with no connection and a
            // sync mode of 0.
            syncProcessors(null, 0);
            mbUsingLockProcessing = gateway.isLockProcessing();
            checkTps = gateway.getTpsChecking();
        } else {
            context.mstrSessionID = "";
            miIdleInterval = 10;
        }
    }

    /**
     * Builds a channel with no gateway. Only the creation time is set, and every other field keeps
     * its declared default.
     */
    protected MessageChannel() {
        context.mdtCreated = new Date();
        mgateway = null;
    }

    public String getUserPrefix() {

        return getGateway().getUserPrefix();
    }

    public boolean isMbExpired() {
        return mbExpired;
    }

    public void setMbExpired(boolean mbExpired) {
        this.mbExpired = mbExpired;
    }

    public long getExpireTime() {
        return mlExpire;
    }

    public Thread getReceiverThread() {
        return thReceiptMesssage;
    }

    public void setReceiverThread(Thread thread) {
        thReceiptMesssage = thread;
    }

    /**
     * return logger belongs to channel
     *
     * @return GatewayLogger
     */
    public GatewayLogger getGatewayLogger() {
        // Caches the manager's logger on first use. Every later call returns the same instance
        // without asking the manager again.
        if (gatewayLogger == null) {
            gatewayLogger = getGatewayManager().getLogger();
        }

        return gatewayLogger;
    }

    /**
     * set stop flag
     */
    protected final void setStopFlag() {
        stopRecever = true;
    }

    /**
     * set open state
     */
    public void setOpenState(boolean bOpen) {
        mbOpened = bOpen;
    }

    /**
     * check stop flag
     *
     * @return TRUE if stop flag is turned on
     */
    public final boolean isStopFlag() {
        return stopRecever;
    }

    /**
     * Raises the stop flag, then gives the receiver up to 3 s to leave its loop. GWUtil.stopThread
     * runs in the finally, whether or not the join finished. Clearing the field afterwards lets
     * startReceiptMessage create a new receiver.
     */
    protected void stopReceiptMessage() {
        stopRecever = true;
        if (thReceiptMesssage != null) {
            try {
                thReceiptMesssage.join(3000);
            } catch (InterruptedException ex) {
                log.error("stopReceiptMessage", ex);
            } finally {
                GWUtil.stopThread(thReceiptMesssage);
            }
        }
        thReceiptMesssage = null;
    }

    /**
     * Registers the channel with the gateway under its session ID if it is not there yet, then
     * starts one receiver thread. It throws if a receiver already exists, so a second start needs
     * stopReceiptMessage first.
     */
    protected void startReceiptMessage() throws Exception {
        // add channel
        if (getGateway().getChannel(getSessionID()) == null) {
            getGateway().addChannel(this);
        }

        if (thReceiptMesssage == null) {
            thReceiptMesssage = new Thread(
                    "MC-" + getSessionID() + "-" + getProtocolName() + "-Receiver") {

                public void run() {
                    // Each pass takes at most one response for this session. When none is waiting,
                    // the thread sleeps for the idle interval and polls again.
                    while (stopRecever != true) {
                        try {

                            // The start time is only taken in debug mode, where it is used to log
                            // how long the detach took.
                            long t = -1;
                            if (bDebug) {
                                t = System.currentTimeMillis();
                            }

                            if (queueOUT == null) {
                                queueOUT = getGatewayManager().getQueueOUT();
                            }

                            // Takes the next response queued for this session ID, or null when
                            // there is none.
                            MessageContext msgContext = queueOUT.detach(context.mstrSessionID);

                            if (msgContext != null) {
                                if (bDebug) {
                                    msgContext._add_trace("Detached from queue");
                                    long t1 = System.currentTimeMillis();
                                    t = t1 - t;
                                    log.debug("Detached message from out queue:" + t1 + ",time:" + t + "ms");
                                }
                                // a closed channel in debug mode ends this receiver
                                boolean bStopReceiver = false;
                                try {
                                    if (!isClosed()) {
                                        // A record already marked processed is only logged, never
                                        // sent. This happens when waitResponse timed out and
                                        // marked the record itself, so a late response never
                                        // reaches the client.
                                        if (!msgContext.isProcessed()) {
                                            try {
                                                // A response that carries an exception goes through
                                                // the processor chain and handleException. Otherwise
                                                // the client response stored in the context is sent
                                                // through doSendMessage.
                                                if (msgContext.getException() != null) {
                                                    if (bDebug) {
                                                        log.debug("HandleException",
                                                                msgContext.getException());
                                                    }

                                                    if (bDebug) {
                                                        msgContext._add_trace("Message error, go to handleException");
                                                    }
                                                    doHandleException(msgContext, msgContext.getException());
                                                } else {
                                                    if (bDebug) {
                                                        msgContext._add_trace("Go to sendMessage");
                                                    }

                                                    doSendMessage(msgContext,
                                                            msgContext.getClientResponse());
                                                }
                                            } finally {
                                                // Runs even when sending or handling throws, so the
                                                // record always gets a response date and the
                                                // processed mark before its waiter is woken.
                                                msgContext.setClientResponseDate(new Date());
                                                msgContext.setProcessed(true);

                                                if (bDebug) {
                                                    msgContext._add_trace("End of live :(");
                                                    msgLog.debug("---------------Trace of message: "
                                                            + "\r\n" + msgContext._trace()
                                                            + "\r\n----------------end of trace");
                                                }
                                            }
                                        } else {
                                            log.error("MessageContext has sent to client, {}",
                                                    msgContext);
                                        }
                                    } else {
                                        if (bDebug) {
                                            log.debug("Closed");
                                            bStopReceiver = true;
                                        }
                                    }
                                } catch (Throwable e) {
                                    doLogContext(msgContext);

                                    // notifyAll needs the monitor, so the lock is taken first.
                                    // Removing it from lockTable keeps close from notifying a lock
                                    // that no caller is waiting on.
                                    Object lock = msgContext
                                            .getProperty("$LOCK$");
                                    if (lock != null) {
                                        synchronized (lock) {
                                            lockTable.remove(lock);
                                            lock.notifyAll();
                                        }
                                    }
                                    throw e;
                                }

                                // Normal path: logs the context, then wakes any caller waiting in
                                // waitResponse on this record's lock.
                                doLogContext(msgContext);
                                Object lock = msgContext.getProperty("$LOCK$");
                                if (lock != null) {
                                    synchronized (lock) {
                                        lockTable.remove(lock);
                                        lock.notifyAll();
                                    }
                                }

                                // Only set when the channel was closed in debug mode. The record
                                // has already been logged and its waiter woken before the thread
                                // returns.
                                if (bStopReceiver) {
                                    return;
                                }

                            } else {
                                // sleep here is Thread.sleep, since the code runs inside an
                                // anonymous Thread subclass.
                                sleep(miIdleInterval);
                            }
                        } catch (Exception ex) {
                            StringBuilder buf = new StringBuilder();
                            buf.append("Error occured: ").append(GWUtil.decodeException(ex));
                            buf.append("\r\n\t").append(MessageChannel.this.toString());
                            logMonitor(buf.toString());
                            log.error("Exception when process out queue", ex);
                        }
                    }	// end while
                }
            };

            // Reset before start, so a stop requested earlier does not end the new loop at once.
            stopRecever = false;
            thReceiptMesssage.start();
        } else {
            throw new Exception("Thread ReceiptMessage is started.");
        }
    }

    /**
     * Prefixes the text with the session ID in brackets. A null string is passed on to the gateway
     * unchanged.
     */
    protected void logMonitor(String str) {
        if (str != null) {
            str = "[" + context.mstrSessionID + "] " + str;
        }

        getGateway().logMonitor(str);
    }

    /**
     * Passes the connection and sync mode to each processor that implements DBSynchronizable and
     * skips the others. A null list does nothing.
     */
    public void syncProcessors(Connection connection, int iSync) throws Exception {
        if (mOverrideProcessorList != null) {
            for (Processor p : mOverrideProcessorList) {
                if (p instanceof DBSynchronizable) {
                    ((DBSynchronizable) p).syncData(connection, iSync);
                }
            }
        }

    }

    // changes password directly through the authenticator
    public void changePassword(String strOldPassword, String strNewPassword) throws Exception {
        // A data layer for the manager's default group is set up for this call and always freed in
        // the finally. The new password is validated in plain form before any encryption.
        GWDataLayer dataLayer = new GWDataLayer(getGatewayManager(), getGatewayManager().getDefaultGroup());
        try {
            dataLayer.init();
            // validate password
            dataLayer.getAuthenticator().validatePassword(strNewPassword);
            // encrypt password if nessesary
            String strAlgorithm = getGatewayManager().getConfig().getEncryptAlgorithm();
            // With no algorithm configured, both passwords go on in plain form. An empty password
            // string is never encrypted.
            if (strAlgorithm.length() > 0) {
                // encrypt password
                if (strNewPassword.length() > 0) {
                    strNewPassword = StringUtil.encrypt(strNewPassword, strAlgorithm);
                }

                // encrypt password
                if (strOldPassword.length() > 0) {
                    strOldPassword = StringUtil.encrypt(strOldPassword, strAlgorithm);
                }
            }

            // do changePassword process
            dataLayer.getAuthenticator().changePassword(getUserName(), strOldPassword, strNewPassword);

            // password_modified and password
            if (usermanager == null) {
                usermanager = getGatewayManager().getUserManager();
            }

            // The cached user entry gets the same stored form that was passed to the
            // authenticator, plus the change time.
            usermanager.getUser(getUserName()).password = strNewPassword;
            usermanager.getUser(getUserName()).password_modified = new Date();
        } finally {
            dataLayer.free();
        }
    }

    /**
     * return protocol name of this channel
     *
     * @return String
     */
    public abstract String getProtocolName();

    public Gateway getGateway() {
        return mgateway;
    }

    /**
     * Needs a gateway. On a channel built without one, this dereferences null.
     */
    public GatewayManager getGatewayManager() {
        return mgateway.getGatewayManager();

    }

    /**
     * A record flagged no-log is neither sent here nor logged by doLogContext. A null record goes
     * straight to sendMessage.
     */
    public void doSendMessage(MessageContext record, GatewayMessage msg) {
        if ((record != null) && record.isNoLog()) {
            return;
        }

        sendMessage(record, msg);
    }

    /**
     * Hands the record to the gateway logger unless it is flagged no-log.
     */
    public void doLogContext(MessageContext record) {
        if ((record != null) && record.isNoLog()) {
            return;
        }

        getGatewayLogger().attachLogRecord(record);
    }

    public abstract void sendMessage(MessageContext record, GatewayMessage msg);

    /**
     *
     * @param ctxContext MessageContext, a new one is created if null
     * @param msg GatewayMessage
     * @return MessageContext
     * @throws Exception
     */
    public MessageContext receivedMessage(MessageContext ctxContext, GatewayMessage msg)
            throws Exception {
        // Takes the processing lock before the try and releases it in the finally, so every call
        // that locks also unlocks.
        if (mbUsingLockProcessing) {
            lockProcessing.lock();
        }

        MessageContext msgContext = null;

        try {
            // Pacing runs under the processing lock, so one session's concurrent requests take
            // their slots one after another.
            waitNextCommandTime();
            if (ctxContext != null) {
                // A context the caller passes in is reused. applyMessageContext keeps its existing
                // request ID.
                msgContext = ctxContext;
            } else {
                msgContext = MessageContext.createMessageContext();
            }

            msgContext._add_trace("add message context info");
            // Stamps session, user, address, gateway and request ID onto the context before the
            // request is attached and the received event fires.
            applyMessageContext(msgContext);
            msgContext.debug = bDebug;

            msgContext.setRequest(msg);

            // update timeout
            msgContext._add_trace("update expire time");
            // Every request received pushes the session expiry forward.
            updateExpireTime();

            msgContext._add_trace("fire event message received");
            messageReceived(msgContext);

            // Failures inside processMessage0 are handled and logged here and not rethrown, and
            // the context gets status "1". Exceptions from pacing or stamping, which come before
            // this try, do propagate to the caller.
            try {
                msgContext._add_trace("processMessage0");
                processMessage0(msgContext, msg);
                msgContext._add_trace("processMessage0 released");
            } catch (Exception e) {
                msgContext._add_trace("processMessage0 error");
                msgContext.setStatus("1");

                try {
                    log.debug("Command error", e);
                    doHandleException(msgContext, e);
                } finally {
                    doLogContext(msgContext);

                }
            }
        } finally {
            if (mbUsingLockProcessing) {
                lockProcessing.unlock();
            }
        }

        // The context is returned in both cases: after normal processing, and after a failure that
        // was handled here.
        return msgContext;
    }

    protected abstract void processMessage(MessageContext ctx, GatewayMessage msg) throws Exception;

    /**
     * return checking mode of tps
     *
     * @return Gateway.TPS
     */
    public Gateway.TPS getCheckTps() {
        return checkTps;
    }

    /**
     * Checks the gateway-wide and per-user transaction rates against their limits. Each counter is
     * used only when the TPS mode covers its side and it has a maximum or warning limit above 0. A
     * rate over the maximum either closes the channel or throws a reject fault, depending on the
     * gateway's overload action. A rate over the warning is only logged. User limits come from the
     * given right, or from getUserRight when right is null.
     */
    public void doCheckTps(MessageContext ctx, UserRight right, GatewayMessage msg) throws Exception {
        if (getCheckTps() == Gateway.TPS.NONE) {
            return;
        }

        AvgCallsPerTimeCounter perfGateway = null, perfUser = null;

        if (ctx != null) {
            ctx._add_trace("get Tps");
        }

        long miGatewayTps = getGateway().getTps(),
                miWarningGatewayTps = getGateway().getWarningTps(),
                miUserTps = 0, miWarningUserTps = 0;

        if (right != null) {
            miUserTps = right.miTps;
            miWarningUserTps = right.miWarningTps;
        } else {
            miUserTps = getUserRight().miTps;
            miWarningUserTps = getUserRight().miWarningTps;
        }

        Gateway.OVERLOAD_ACTION miGatewayAction = getGateway().getOverloadAction();

        // create tps gateway perfcouter
        if (((getCheckTps() == Gateway.TPS.BOTH) || (getCheckTps() == Gateway.TPS.GATEWAY)) && ((miGatewayTps > 0) || (miWarningGatewayTps > 0))) {
            perfGateway = getGateway().getTpsGateway();
        }

        // create tps user perfcounter
        if (((getCheckTps() == Gateway.TPS.BOTH) || (getCheckTps() == Gateway.TPS.USER)) && ((miUserTps > 0) || (miWarningUserTps > 0))) {
            perfUser = getGateway().getTpsUser(getUserID());
        }

        if (ctx != null) {
            ctx._add_trace("debug tps");
        }

        if (bDebug) {
            if (perfUser != null) {
                logMonitor("User TPS:" + perfUser.getDisplayValue());
            }

            if (perfGateway != null) {
                logMonitor("Gateway TPS:" + perfGateway.getDisplayValue());
            }
        }

        if (ctx != null) {
            ctx._add_trace("check error");
        }

        // check tps gateway
        if (perfGateway != null) {
            double tpsGw = perfGateway.getValue();
            // For example, with a maximum of 100 and a warning of 80, a rate of 90 only logs a
            // warning, while 120 takes the overload action. A limit of 0 turns off that check.
            if ((tpsGw > miGatewayTps) && (miGatewayTps > 0)) {
                logMonitor("Gateway's TPS reached maximum value:"
                        + tpsGw + "/" + miGatewayTps + ",ACTION=" + miGatewayAction);
                // For an overload action other than CLOSE or REJECT, the case is only logged and
                // the call goes on to be counted.
                switch (miGatewayAction) {
                    case CLOSE:
                        close(UNKNOWN_REASON,
                                "Gateway's TPS reached maximum value:" + tpsGw + "/" + miGatewayTps);
                        // Returning here skips incrementing the counters, so a call that closes
                        // the channel is not counted.
                        return;

                    case REJECT:
                        throw GatewayException.makeReachedTpsFault(getGateway().getThreadName());
                }
            } else if ((tpsGw > miWarningGatewayTps) && (miWarningGatewayTps > 0)) {
                logMonitor("Gateway's TPS reached warning value:" + tpsGw + "/" + miWarningGatewayTps);
            }
        }

        // Same checks for the user's counter, using the user's limits but the gateway's overload
        // action.
        if (perfUser != null) {
            // check tps user
            double tpsUser = perfUser.getValue();
            if ((tpsUser > miUserTps) && (miUserTps > 0)) {
                logMonitor("User " + getUserName() + "'s TPS reached maximum value:"
                        + tpsUser + "/" + miUserTps + ",ACTION=" + miGatewayAction);
                switch (miGatewayAction) {
                    case CLOSE:
                        close(UNKNOWN_REASON, "User " + getUserName() + "'s TPS reached maximum value:"
                                + tpsUser + "/" + miUserTps);

                        return;

                    case REJECT:
                        throw GatewayException.makeReachedTpsFault(getUserName(), getGateway().getThreadName());
                }
            } else if ((tpsUser > miWarningUserTps) && (miWarningUserTps > 0)) {
                logMonitor("User " + getUserName() + "'s TPS reached warning value:" + tpsUser + "/" + miWarningUserTps);
            }
        }

        if (ctx != null) {
            ctx._add_trace("update tps call");
        }

        // Counts the call only after both checks passed, so a rejected call leaves both rates
        // unchanged.
        if (perfGateway != null) {
            perfGateway.incrementCall();
        }

        if (perfUser != null) {
            perfUser.incrementCall();
        }
    }

    /**
     * Order is TPS check, then the processor chain, then the stop check, then the subclass. A
     * processor that consumes the message ends the call before the stop check and before
     * processMessage.
     */
    protected void processMessage0(MessageContext ctx, GatewayMessage msg) throws Exception {
        if (isCheckTPSPharse01()) {
            doCheckTps(ctx, null, msg);
        }

        ctx._add_trace("process message");
        if (mOverrideProcessorList != null) {
            for (Processor p : mOverrideProcessorList) {
                if (p.processMessage(ctx, this)) {
                    return;
                }
            }
        }

        if (isStopFlag()) {
            throw GatewayException.makeGatewayStopped();
        }

        processMessage(ctx, msg);
    }

    /**
     * Hook that decides whether processMessage0 runs the TPS check. Here it always returns true.
     */
    protected boolean isCheckTPSPharse01() {
        return true;
    }

    /**
     * The first processor whose handleException returns true takes the exception. If none does, or
     * the list is null, the subclass handleException gets it.
     */
    public void doHandleException(MessageContext msgContext, Exception e) {
        if (mOverrideProcessorList != null) {
            for (Processor p : mOverrideProcessorList) {
                if (p.handleException(this, msgContext, e)) {
                    return;
                }
            }
        }

        handleException(msgContext, e);
    }

    public abstract void handleException(MessageContext ctx, Exception e);

    /**
     * Looks up the exception's text in the error dictionary, falling back to "Unknown error" when
     * there is none, then trims it and removes every CR, LF and tab so it fits on one line. For
     * example, "Timeout\r\n" becomes "Timeout".
     */
    public String decodeException(Exception e) {

        String str = ErrorDictionary.getString(e);
        if ((str == null) || "".equals(str)) {
            str = "Unknown error";
        }

        str = StringUtil.replaceAll(str.trim(), "\r", "");
        str = StringUtil.replaceAll(str, "\n", "");
        str = StringUtil.replaceAll(str, "\t", "");

        return str;
    }

    // waits on the lock until the response is processed or the timeout elapses
    public void waitResponse(MessageContext record, int iTimeout, Object lock) throws CommandFailureException, InterruptedException {
        try {
            synchronized (lock) {
                // Returns without waiting when the receiver has already handled the record. It is
                // checked under the lock, which the receiver takes to notify after marking it.
                if (!record.isProcessed()) {
                    // The check keeps the lock from being listed twice when a caller waits again
                    // on the same lock.
                    if (!lockTable.contains(lock)) {
                        lockTable.add(lock);
                    }

                    // With iTimeout 0 or below, the caller waits with no limit. A wake from close
                    // then returns without any processed check.
                    if (iTimeout > 0) {
                        lock.wait(iTimeout);
                        if (!record.isProcessed()) {
                            // Marking the record lets the receiver see it as done, so a late
                            // response is only logged, not sent.
                            record.setProcessed(true);
                            if (bDebug) {
                                record._add_trace("Wait timed out");
                            }

                            throw CommandFailureException.makeWaitMessageTimeout();
                        }
                    } else {
                        lock.wait();
                    }
                }
            }
        } finally {
            if (bDebug) {
                record._add_trace("return from lock");
            }
        }
    }

    protected void checkGatewayStatus() throws Exception {
        // Any gateway state other than running rejects the request.
        if (getGateway().getState() != Gateway.STATE_RUNNING) {
            throw CommandFailureException.makeGatewayStopped();
        }
    }

    /**
     * attach messagecontext into mesage queue and wait until response is available
     *
     * @param record MessageContext
     * @param iTimeout int
     * @param bSync boolean
     * @throws Exception
     */
    public void attachMessage(MessageContext record, int iTimeout, boolean bSync) throws Exception {
        // Requests are refused unless the gateway is running. A channel missing from the gateway's
        // list is added back while it is neither closed nor stopping.
        checkGatewayStatus();

        log.debug("Check channel is in managed list");

        // check the channel is in managed list
        MessageChannel channel = getGateway().getChannel(getSessionID());

        log.debug("Result = {}", channel);

        if ((channel == null) && !isClosed() && !isStopFlag()) {
            log.debug("ReAdd channel to the managed list {}", this);

            getGateway().addChannel(this);
        }

        // The user right is read once and handed to the executor, which returns its thread permit
        // when it ends.
        UserRight ur = getUserRight();
        // generate to queue
        ExecutorService threadPool = getGateway().getThreadPool();
        // In sync mode the executor also waits for the reply through waitResponse, so both
        // future.get and waitResponse are bounded by iTimeout.
        ChannelExecutor ce = new ChannelExecutor(record, iTimeout, bSync, null, ur);
        if (bSync) {
            Future future = null;
            boolean bPermit = false;
            try {
                if (ur != null) {
                    if (ur.threadNumber != null) {
                        // The thread permit is taken before submission and may itself wait up to
                        // iTimeout. For example, with iTimeout 5000 a caller can wait up to 5 s
                        // for a permit and then up to 5 s more for the result. If submission fails
                        // a permit taken is returned here; otherwise ChannelExecutor returns it
                        // when it finishes.
                        ur.threadNumber.decrement(iTimeout, TimeUnit.MILLISECONDS);
                        bPermit = true;
                    }
                }

                log.debug("call submit with executor hashcode={}", threadPool.hashCode());

                future = threadPool.submit(ce);
            } catch (Exception ex) {
                if (bPermit) {
                    ur.threadNumber.increment();
                }
                throw ex;
            }

            // Bounds the wait for the executor by iTimeout. A timeout becomes the channel's
            // wait-timeout failure, and with iTimeout 0 or below the caller waits until the
            // executor finishes.
            if (iTimeout > 0) {
                try {
                    future.get(iTimeout, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ex) {
                    throw CommandFailureException.makeWaitMessageTimeout();
                }
            } else {
                future.get();
            }
        } else {
            // Non-blocking path. The executor runs without a wait lock, so the call returns once
            // the task is handed to the pool and gives back no result.
            boolean bPermit = false;
            try {
                if (ur != null) {
                    if (ur.threadNumber != null) {
                        ur.threadNumber.decrement(iTimeout,
                                TimeUnit.MILLISECONDS);
                        bPermit = true;
                    }
                }

                threadPool.execute(ce);
            } catch (Exception ex) {
                if (bPermit) {
                    ur.threadNumber.increment();
                }
                throw ex;
            }
        }
    }

    /**
     * Always waits for the reply inside the executor. counter must not be null, because it is
     * counted down here when the executor cannot be started. In that case a permit taken is returned
     * and null is returned instead of a Future. In every outcome the latch is counted down exactly
     * once per call.
     */
    public Future attachMessageAsync(MessageContext record, int iTimeout,
            CountDownLatch counter) throws Exception {
        // Fails at once with the gateway-stopped fault unless the gateway is running. That happens
        // before any permit is taken or the latch is touched.
        checkGatewayStatus();

        Future future = null;

        UserRight ur = getUserRight();
        boolean bPermit = false;

        try {
            if (ur != null) {
                if (ur.threadNumber != null) {
                    ur.threadNumber.decrement(iTimeout, TimeUnit.MILLISECONDS);
                    bPermit = true;
                }
            }
            ExecutorService threadPool = getGateway().getThreadPool();
            // The executor is created with waitMessage true, so it waits for the response itself
            // before counting down the latch.
            ChannelExecutor ce = new ChannelExecutor(record, iTimeout, true, counter, ur);
            future = threadPool.submit(ce);
        } catch (Exception ex) {
            log.error("Cannot start executor", ex);
            counter.countDown();
            if (bPermit) {
                ur.threadNumber.increment();
            }
        }
        return future;
    }

    /**
     * Stamps the session ID, the user's priority and every gateway attribute with a non-empty key
     * onto the outgoing request. Attribute values are cast to String.
     */
    public void prepareMessage(MessageContext msg) throws Exception {
        log.debug("Enter prepareMessage");
        msg.setAttribute(INDEX_CHANNEL, context.mstrSessionID);
        log.debug("Added INDEX_CHANNEL {}", context.mstrSessionID);
        msg.setAttribute(INDEX_USER_PRIORITY, getGatewayManager().getUserPriority(getUserID()));

        // add attributes
        for (Iterator enu = mprtAttribute.entrySet().iterator(); enu.hasNext();) {
            Map.Entry entry = (Map.Entry) enu.next();
            String key = StringUtil.nvl(entry.getKey(), "");

            if (!key.equals("")) {
                String value = (String) entry.getValue();
                msg.setAttribute(key, value);
                log.debug("Added {}={}", key, value);
            }

        }
        log.debug("Leave prepareMessage");
    }

    /**
     * Order matters: the manager's invoke runs first, then the attach time is reset so the time
     * spent in the queue starts now, and then the record goes on the inbound queue.
     */
    public void attachMessage(MessageContext msg) throws Exception {
        invoke(msg);

        // reset attach time
        msg.resetAttachTime();

        // Fetched from the gateway manager on first use.
        if (queueIN == null) {
            queueIN = getGatewayManager().getQueueIN();
        }

        queueIN.attach(msg);
    }

    public abstract boolean isOpen();

    public boolean isClosed() {
        return mbClosed;
    }

    /**
     * Drops every response still queued for this session. A failure is logged and not rethrown.
     */
    public void removeOutMessage() {
        try {
            if (queueOUT == null) {
                queueOUT = getGatewayManager().getQueueOUT();
            }
            queueOUT.remove(context.mstrSessionID);
        } catch (Exception e) {
            log.error("removeOutMessage", e);
        }
    }

    /**
     * Removes this session's queued requests, matched on INDEX_CHANNEL, passing the reason on to
     * the queue.
     */
    public void removeInMessage(Exception reason) {
        Properties prt = new Properties();
        prt.put(INDEX_CHANNEL, getSessionID());
        try {
            getGatewayManager().getQueueIN().removeMessage(prt, reason);
        } catch (Exception e) {
            log.error("Remove message from queue", e);
        }

    }

    public boolean isOpened() {
        return mbOpened;
    }

    /**
     * Waiters are woken and the channel is taken off the gateway's list on every call. The rest
     * runs once, guarded by mbClosed: processors are destroyed, the end record is written, the
     * receiver is stopped and both queues are cleared. The disconnect event and monitor line
     * follow only if the channel was opened.
     */
    public void close(int iReasonID, String strReasonDescription) {
        log.debug("Closing channel sid {} with reason {}", getSessionID(), iReasonID);
        // A timed waiter woken here finds its record unprocessed and throws the wait timeout,
        // while an untimed waiter just returns.
        for (Object o : lockTable) {
            synchronized (o) {
                o.notifyAll();
            }
        }

        getGateway().removeChannel(this);
        // to eliminate close twice
        if (mbClosed) {
            return;
        }

        if (mOverrideProcessorList != null) {
            for (Processor p : mOverrideProcessorList) {
                try {
                    p.destroy();
                } catch (Exception e) {
                    log.error("Error when destroy processor {}", p, e);
                }
            }
        }

        // The end record is written while mbClosed is still false. The flag is set before the
        // receiver is stopped, so the receiver also sees the channel as closed.
        logEndSession(iReasonID, strReasonDescription);
        mbClosed = true;
        stopReceiptMessage();
        // Queued requests are removed with a gateway-stopped reason.
        removeInMessage(GatewayException.makeGatewayStopped());
        removeOutMessage();

        if (mbOpened) {
            getGatewayManager().getEvent().fireGatewayEvent(GWEvent.GW_DISCONNECT, this);

            if (context.mstrUserName != null) {
                logMonitor("User \"" + context.mstrUserName + "\" disconnected("
                        + iReasonID + "):"
                        + StringUtil.nvl(strReasonDescription, "Unkown reason"));
            } else {
                logMonitor("Session disconnected(" + iReasonID + "):"
                        + StringUtil.nvl(strReasonDescription, "Unkown reason"));
            }
        }
    }

    public String getUserID() {
        return context.mstrUserID;
    }

    public String getUserName() {
        return context.mstrUserName;
    }

    public String getSessionID() {
        return context.mstrSessionID;
    }

    public SessionContext getSessionContext() {
        return context;
    }

    public Date getLoginTime() {
        return context.mdtLogin;
    }

    public abstract String getClientAddress();

    //----- Session Logging -----
    public final void logBeginSession() throws Exception {
        // Resets the failure status, stamps the login time and client address, writes the begin
        // record, and allows logEndSession to write later.
        log.debug("LogBeginSession");
        miFailureStatus = 0;
        context.mdtLogin = new Date();
        context.mstrAddress = getClientAddress();
        getGatewayManager().getSessionLogger().logBegin(context);
        bLoggingBegin = true;
    }

    /**
     * Writes a failure record with its login and end times both set to now. Setting the status to
     * 1 stops logEndSession from also writing an end record for this session.
     */
    public final void logFailuredSession(int iReason, String strDescription) throws Exception {
        log.debug("LogFailedSession");
        miFailureStatus = 1;
        context.mdtLogin = new Date();
        context.mdtEnd = new Date();
        context.mstrDescription = strDescription;

        context.mstrAddress = getClientAddress();
        context.iReason = iReason;

        getGatewayManager().getSessionLogger().logFault(context);
        bLoggingBegin = true;
    }

    /**
     * Writes the end time, reason and description only after a begin was logged and no failure was
     * recorded.
     */
    public final void logEndSession(
            int iReason,
            String strReasonDescription) {
        // just logging if there is really logging-session-begin occured
        if (bLoggingBegin) {
            log.debug("LogEndSession");
            if (miFailureStatus == 0) {
                context.mdtEnd = new Date();
                context.iReason = iReason;
                context.mstrDescription = strReasonDescription;
                getGatewayManager().getSessionLogger().logEnd(context);
            }

        }
    }

    /**
     * Fetched from the gateway manager on first use, in checkUserCommand or changePassword.
     */
    private UserManager usermanager;

    /**
     * Runs only when the gateway requires privileges. Checks in order that the user has a right,
     * that the user exists and is inside its access time, that the user is not expired, and that
     * the command appears in the granted list.
     */
    public void checkUserCommand(String strCommand) throws Exception {
        if (getGateway().privilegeRequired()) {
            // get user right
            UserRight right = getUserRight();
            if (right == null) {
                throw new AppException("User " + getUserName() + " does not have right");
            }

            // check User Permision
            if (usermanager == null) {
                usermanager = getGatewayManager().getUserManager();
            }

            UserInformation ui = usermanager.getUser(context.mstrUserName);

            if ((ui == null) || !ui.checkAccessTime()) {
                throw new AppException("MELDEVEL-00013");
            }

            if (ui.isUserExpired()) {
                throw new AppException("User " + getUserName() + " have expired");
            }
            // check whether the command is granted to the user
            if (right.mvtGrantedCommand.indexOf(strCommand) < 0) {
                throw new AppException("User " + getUserName()
                        + " does not have right to execute command " + strCommand);
            }
        }
    }

    /**
     * Throws the not-supported fault when the gateway does not accept the command.
     */
    public void checkGatewayCommand(String strCommand) throws Exception {
        if (!getGateway().isCommandAcceptable(strCommand)) {
            throw GatewayException.makeCommandNotSupportedOnGatewayFault(strCommand, getGateway().getThreadName());
        }
    }

    /**
     * Takes the user's "$EXPIRE_DURATION" policy in seconds. When it is missing, unreadable or 0,
     * the gateway's duration is used. For example, a policy value of "300" sets the expiry to now
     * + 300000 ms. The expired mark is also cleared.
     */
    public void updateExpireTime() {
        mbExpired = false;
        int expireTime = 0;
        try {
            UserRight ur = getUserRight();

            if ((ur != null) && (ur.mpExtPolicy != null)) {
                expireTime = Integer.parseInt(StringUtil.nvl(ur.mpExtPolicy.get("$EXPIRE_DURATION"), "0"));
            }

        } catch (Exception e) {
            ;
        }

        if (expireTime == 0) {
            expireTime = getGateway().getExpireDuration();
        }

        mlExpire = System.currentTimeMillis() + expireTime * 1000;
    }

    /**
     * The reason is not used, so this behaves like updateExpireTime with no argument.
     */
    public void updateExpireTime(String strReason) {
        updateExpireTime();
    }

    /**
     * An expiry time that was never set, 0 or below, counts as not expired.
     */
    public boolean isExpired() {
        return (mlExpire > 0) && (System.currentTimeMillis() > mlExpire);
    }

    /**
     * check expiry at the specified time
     *
     * @param currentTime long
     * @return boolean
     */
    public boolean isExpired(long currentTime) {
        // Same test against a given time, so a caller can check many channels against one clock
        // reading.
        return (mlExpire > 0) && (currentTime > mlExpire);
    }

    /**
     * With privileges required, the server ID must appear exactly in the user's granted server
     * list, or a not-right fault is thrown. Either way the argument is returned unchanged.
     */
    public String checkServerId(String strServerId) throws Exception {
        if (getGateway().privilegeRequired()) {
            UserRight right = getUserRight();
            List vtServer = right.mvtGrantedServer;
            if (vtServer.indexOf(strServerId) < 0) {
                throw GatewayException.makeNotRightOnServerFault(getUserName(), strServerId);
            }
            return strServerId;
        } else {
            return strServerId;
        }
    }

    /**
     * With a prefix set, the prefixed name is used if the user manager knows it, and the plain
     * name otherwise. For example, prefix "gw_" with "u1" logs in as "gw_u1" if that user exists.
     */
    public void login(String originUserName, String strPassword) throws Exception {
        String strUserName;
        if ((getUserPrefix() != null) && (getUserPrefix().length() > 0)) {
            strUserName = getUserPrefix() + originUserName;
            UserInformation ui = getGatewayManager().getUserManager().getUser(strUserName);
            if (ui == null) {
                strUserName = originUserName;
            }
        } else {
            strUserName = originUserName;
        }

        // Renames whichever thread calls login, adding the session ID and protocol to its name.
        Thread.currentThread().setName("MC-" + getSessionID() + "-" + getProtocolName());

        log.debug("User {} attempt to login", strUserName);
        // The channel is marked open and the login event fires before any check, so close later
        // reports a disconnect even for a failed login.
        setOpenState(true);
        log.debug("FireGatewayEvent");
        getGatewayManager().getEvent().fireGatewayEvent(GWEvent.GW_LOGIN, this);
        log.debug("LogMonitor");
        logMonitor("User \"" + strUserName + "\" trying to login from " + getClientAddress());

        // The attempted name is stored first, so failure events and session records carry it.
        context.mstrUserName = strUserName;
        int iReason;

        // A timeout getting the login lock is recorded as SESSION_KILLED. Any other failure there
        // is recorded as UNKNOWN_REASON. Both fire the failure event and are rethrown.
        try {
            log.debug("Enter lock Login");
            getGateway().lockLogin(strUserName);
            log.debug("Release lock Login");
        } catch (TimedoutException ex) {
            getGatewayManager().getEvent().fireGatewayEvent(GWEvent.GW_LOGIN_FAILURE, this);

            logMonitor("User \"" + strUserName + "\" logined fail: "
                    + GWUtil.decodeException(ex));

            logFailuredSession(
                    SESSION_KILLED,
                    ex == null
                    ? "Unknown reason"
                    : GWUtil.decodeException(ex));

            log.debug("Lock login, timeout exception", ex);
            throw ex;
        } catch (Exception ex) {
            getGatewayManager().getEvent().fireGatewayEvent(GWEvent.GW_LOGIN_FAILURE, this);

            logMonitor("User \"" + strUserName + "\" logined fail: "
                    + GWUtil.decodeException(ex));
            logFailuredSession(
                    UNKNOWN_REASON,
                    ex == null
                    ? "Unknown reason"
                    : GWUtil.decodeException(ex));
            log.debug("Lock login, error", ex);
            throw ex;
        }
        // Stays UNKNOWN_REASON unless a connection limit is exceeded.
        iReason = UNKNOWN_REASON;
        // The expiry is set before the user checks run.
        updateExpireTime();
        try {
            log.debug("Get User Information");
            UserInformation ui = getGatewayManager().getUserManager().getUser(strUserName);
            if (ui == null) {
                log.debug("There is no UserInformation for user {}", strUserName);
                throw new AppException("MELDEVEL-00016", "MessageChannel.login");
            }
            log.debug("Check username/password");
            context.mstrUserName = strUserName;
            // verifyPassword returns the user ID, which is stored in the session context and used
            // for the right, priority and TPS lookups.
            context.mstrUserID = ui.verifyPassword(strPassword);
            log.debug("Check IP:{}", getClientAddress());
            ui.checkIP(getClientAddress());
            log.debug("Check Accesstime");
            if (!ui.checkAccessTime()) {
                throw new AppException("MELDEVEL-00013");
            }

            log.debug("Check Right");
            // check user right on the specified gateway
            if (!getGateway().isUserAcceptable(getUserID())) {
                log.debug("User " + getUserName() + " does not have right on gateway " + getGateway().getThreadName());
                throw new AppException("User " + getUserName() + " does not have right on gateway " + getGateway().getThreadName());
            }

            // check number of opended connection exceeds
            if (ui.sessionPerGateway > 0) {
                int iCount = getGateway().getChannelCount(context.mstrUserID);
                if (ui.sessionPerGateway <= iCount) {
                    String strError = "Number of opened connection (" + (iCount + 1)
                            + ") exceeded the maximum connection ("
                            + ui.sessionPerGateway + ") for user " + context.mstrUserName;

                    iReason = MAXIMUM_CONNECTION_EXCEEDED;
                    log.debug("LOGIN ERROR {} {}", getSessionID(), strError);
                    throw new Exception(strError);
                }
            }

            // check number of opended connection exceeds
            if (ui.sessionCount > 0) {
                int iCount = getGatewayManager().getChannelCount(context.mstrUserID);
                if (ui.sessionCount <= iCount) {
                    String strError = "Number of opened connection (" + (iCount + 1)
                            + ") exceeded the maximum connection ("
                            + ui.sessionCount + ") for user " + context.mstrUserName;

                    iReason = MAXIMUM_CONNECTION_EXCEEDED;
                    log.debug("LOGIN ERROR {} {}", getSessionID(), strError);
                    throw new Exception(strError);
                }

            }

            log.debug("Update user priority");
            // set prioit for user
            getGatewayManager().setUserPriority(ui.user_id, ui.priority);
            // check password
            log.debug("Check password expired");
            if (ui.isPasswordExpired(getGatewayManager().getUserManager().getPasswordExpireDuration())) {
                mbPasswordExpired = true;
            }

            // log connect
            logBeginSession();

            // create perfcounter
            log.debug("Create TPS counter");
            // Creates the user's counter that doCheckTps later fetches by user ID.
            getGateway().createTpsUser(getUserID());
        } catch (Exception ex) {
            log.debug("LOGIN ERROR {} {}", getSessionID(), iReason);
            getGatewayManager().getEvent().fireGatewayEvent(GWEvent.GW_LOGIN_FAILURE, this);

            logMonitor("User \"" + strUserName + "\" logined fail: "
                    + GWUtil.decodeException(ex));
            logFailuredSession(iReason, ex == null
                    ? "Unknown reason"
                    : GWUtil.decodeException(ex));
            throw ex;
        }

        getGatewayManager().getEvent().fireGatewayEvent(GWEvent.GW_LOGIN_SUCCESS, this);
        logMonitor("User \"" + strUserName + "\" logined successful");
        log.debug("User {} logined successful.", strUserName);

    }

    /**
     * Looks the right up in the gateway by the current user ID, which is set at login.
     */
    public UserRight getUserRight() throws Exception {
        return getGateway().getUserRight(getUserID());
    }

    public boolean isPasswordExpired() {
        return mbPasswordExpired;
    }

    /**
     * Sets the user ID and name to empty strings rather than null.
     */
    public void clearUserInfo() {
        context.mstrUserID = "";
        context.mstrUserName = "";
    }

    /**
     * Creates a fresh context with the channel's debug flag and the standard session properties,
     * including a new request ID.
     */
    public final MessageContext createMessageContext() throws Exception {
        MessageContext msgContext = MessageContext.createMessageContext();
        msgContext.debug = bDebug;
        applyMessageContext(msgContext);
        return msgContext;
    }

    /**
     * Sets the same properties as applyMessageContext, except that $REQUEST_ID is always written:
     * the given ID, or a new one from the manager's sequence when it is null.
     */
    public final MessageContext createMessageContext(String lRequestId) throws Exception {
        MessageContext msgContext = MessageContext.createMessageContext();
        msgContext.debug = bDebug;

        msgContext.setProperty("$SESSION_ID", getSessionID());
        msgContext.setProperty("$USERNAME", getUserName());
        msgContext.setProperty("$USERID", getUserID());
        msgContext.setProperty("$IPADDRESS", getClientAddress());
        msgContext.setProperty("$GW_ID", getGateway().getThreadID());
        if (lRequestId == null) {
            lRequestId = getGatewayManager().getRequestSequence();
        }
        msgContext.setProperty(
                "$REQUEST_ID", lRequestId);
        msgContext.setProperty("$ClientProtocol", getProtocolName());
        msgContext.setProperty("$MESSAGE_CHANNEL", this);
        msgContext.setProperty("$GATEWAY_TYPE_ID", getGateway().getGatewayClassId());
        msgContext.setProperty("$DISPATCHER_TYPE_ID", "");
        return msgContext;
    }

    /**
     * An existing $REQUEST_ID is kept, so a context passed into receivedMessage keeps its ID.
     * $MESSAGE_CHANNEL points back to this channel.
     */
    public final void applyMessageContext(MessageContext msgContext) throws Exception {

        msgContext.setProperty("$SESSION_ID", getSessionID());
        msgContext.setProperty("$USERNAME", getUserName());
        msgContext.setProperty("$USERID", getUserID());
        msgContext.setProperty("$IPADDRESS", getClientAddress());
        msgContext.setProperty("$GW_ID", getGateway().getThreadID());
        if (msgContext.getProperty("$REQUEST_ID") == null) {
            msgContext.setProperty(
                    "$REQUEST_ID",
                    getGatewayManager().getRequestSequence());
        }
        msgContext.setProperty(
                "$ClientProtocol",
                getProtocolName());
        msgContext.setProperty("$MESSAGE_CHANNEL", this);
        msgContext.setProperty("$GATEWAY_TYPE_ID", getGateway().getGatewayClassId());
        msgContext.setProperty("$DISPATCHER_TYPE_ID", "");
    }

    /**
     * Session, user, protocol, address and expiry joined with "/". The receiver includes this in
     * its error monitor messages.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("s:").append(getSessionID()).append("/");
        buf.append("u:").append(getUserName()).append("/");
        buf.append("p:").append(getProtocolName()).append("/");
        buf.append("a:").append(getClientAddress()).append("/");
        buf.append("e:").append(mlExpire);
        return buf.toString();
    }

    /**
     * Two channels are equal when their session IDs match, and hashCode uses the same ID, so the
     * pair replaces the table-based versions from Hashtable.
     */
    public boolean equals(Object o) {

        if (o == null) {
            return false;
        }

        if (!(o instanceof MessageChannel)) {
            return false;
        }

        return ((MessageChannel) o).context.mstrSessionID.equals(context.mstrSessionID);
    }

    public int hashCode() {
        return context.mstrSessionID.hashCode();
    }

    /**
     * throw exception if user is not login
     *
     * @throws Exception
     */
    public void checkUserLogined() throws Exception {
        // Throws unless the session ID, user ID and user name are all filled in, as they are after
        // a successful login.
        if (GWUtil.isEmpty(context.mstrSessionID)
                || GWUtil.isEmpty(context.mstrUserID)
                || GWUtil.isEmpty(context.mstrUserName)) {
            throw new Exception("User must login first");
        }
    }

    public int getMessageTimeout() {
        return miMessageTimeout;
    }

    /**
     * Sets the message timeout. The value first comes from the gateway in the constructor.
     */
    public void setMessageTimeout(int iMsgTimeout) {
        miMessageTimeout = iMsgTimeout;
    }

    /**
     * Passes the record to the gateway manager's invoke. attachMessage calls this before putting
     * the record on the queue.
     */
    public void invoke(MessageContext msgContext) throws Exception {
        getGatewayManager().invoke(msgContext);
    }

    /**
     * Returns the live attribute map, so changes made through it show up in later prepareMessage
     * calls.
     */
    public Map getAttributes() {
        return mprtAttribute;
    }

    /**
     * Replaces the attribute map with the given object itself.
     */
    public void setAttributes(Properties prop) {
        this.mprtAttribute = prop;
    }

    /**
     * get definition of parameters
     *
     * @return Vector
     */
    public Vector getParameterDefinition() {
        // Returns a new, empty Vector on each call.
        Vector vtReturn = new Vector();

        return vtReturn;
    }

    public void fillParameter() throws AppException {
    }

    /**
     * Spaces one session's commands at least the larger of the user's and the gateway's
     * milliseconds per command. If the user's right cannot be read, only the gateway value
     * applies. For example, with 200 ms, a first call at t sets the next slot to t+200, and a call
     * at t+50 sleeps 150 ms before reserving the following slot.
     */
    protected void waitNextCommandTime() throws Exception {
        // wait next command if required in user setting
        long miMillisecPerCommand = 0;

        try {
            miMillisecPerCommand = getUserRight().miMillisecPerCommand;
        } catch (Exception ex) {
            log.debug("Error get ChannelSpeed", ex);
        }

        // get millisecperCommand on gateway instant
        long miGatewaySpeed = getGateway().getGatewaySpeed();

        long miMaxSpeed = Math.max(miMillisecPerCommand, miGatewaySpeed);
        if (miMaxSpeed > 0) {
            long lDistance = mlCommandTime - System.currentTimeMillis();
            if (lDistance > 0) {
                Thread.sleep(lDistance);
            }

            // When the reserved slot has passed, the next one is counted from now. Otherwise it
            // follows on from the slot just used.
            if (mlCommandTime < System.currentTimeMillis()) {
                mlCommandTime = System.currentTimeMillis() + miMaxSpeed;
            } else {
                mlCommandTime += miMaxSpeed;
            }
        }
    }

    public abstract Map getMappedValues(GatewayMessage msg, TranslateTable table);

    /**
     * Event dispatcher fetched once from the manager and reused by messageReceived and
     * messageSent.
     */
    private GWEvent gwEvent;

    /**
     * Work item run on the gateway thread pool. It puts one record on the inbound queue and, when
     * waitMessage is set, waits for the response. It always returns its thread permit and counts
     * down its latch.
     */
    public class ChannelExecutor implements Runnable {

        private int iTimeout;
        private MessageContext record;
        private boolean waitMessage;
        private CountDownLatch counter;
        private UserRight ur;

        public ChannelExecutor(MessageContext record, int iTimeout, boolean waitMessage, CountDownLatch counter, UserRight ur) {
            this.record = record;
            this.iTimeout = iTimeout;
            this.waitMessage = waitMessage;
            this.counter = counter;
            this.ur = ur;
        }

        public void run() {

            // deposit request
            try {
                // A processor's postProcess can take the record instead of queueing it. The return
                // still passes through the finally, so the latch and permit are released.
                if (mOverrideProcessorList != null) {
                    for (Processor p : mOverrideProcessorList) {
                        if (p.postProcess(record, MessageChannel.this)) {
                            return;
                        }
                    }
                }

                try {
                    if (bDebug) {
                        record._add_trace("Enter attachMessage");
                    }

                    // The processed mark is cleared before queueing, so waitResponse waits for
                    // this round's response.
                    record.setProcessed(false);
                    Object lock = null;

                    // The lock exists only when waiting. It is stored under "$LOCK$" before the
                    // record is queued, so the receiver can always find it and wake this executor.
                    if (waitMessage) {
                        lock = new Object();
                        record.setProperty("$LOCK$", lock);
                    }

                    prepareMessage(record);
                    attachMessage(record);

                    if (bDebug) {
                        record._add_trace("Attached message to queue");
                    }

                    if (waitMessage) {
                        waitResponse(record, iTimeout, lock);
                    }

                } catch (Exception e) {
                    // Stack traces are printed only for exceptions that are not AppException.
                    // Every failure marks the record with status "1", sends it through exception
                    // handling and logs it.
                    if (!(e instanceof AppException)) {
                        e.printStackTrace();
                    }
                    record.setStatus("1");

                    try {
                        log.debug("Command error", e);
                        doHandleException(record, e);
                    } finally {
                        doLogContext(record);
                    }
                }
            } catch (Exception ex) {
                log.error("Error when attach and wait message", ex);
            } finally {
                // Runs on every exit, so the latch from attachMessageAsync and the user's thread
                // permit are each released once per executor.
                if (counter != null) {
                    counter.countDown();
                }
                if (ur != null) {
                    if (ur.threadNumber != null) {
                        ur.threadNumber.increment();
                    }
                }
            }
        }
    }

    /**
     * Fires the requested event for this channel and context. A null context fires nothing.
     */
    public final void messageReceived(MessageContext ctx) {
        if (ctx != null) {
            if (gwEvent == null) {
                gwEvent = getGatewayManager().getEvent();
            }

            gwEvent.fireGatewayEvent(GWEvent.GW_REQUESTED, this, ctx);
        }
    }

    /**
     * Fires the responded event for this channel and context. A null context fires nothing.
     */
    public final void messageSent(MessageContext ctx) {
        if (ctx != null) {
            if (gwEvent == null) {
                gwEvent = getGatewayManager().getEvent();
            }

            gwEvent.fireGatewayEvent(GWEvent.GW_RESPONDED, this, ctx);
        }
    }
}
