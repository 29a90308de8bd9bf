/*
 * Serves one cluster node's socket connection: run reads ClusterMessage frames from a buffered
 * input stream, requires a "connect" login checked by TokenChecker, then passes each request into
 * the gateway pipeline until the channel closes or the gateway stops running. processMessage
 * answers keepalive itself, and checks session and request id before attaching any other request.
 * Replies, error responses and system-information updates all go out through sendMessage, which
 * writes under its own lock and, on failure, re-queues the context and closes the channel. Reads
 * and writes use separate locks, so a send never waits on a blocked read.
 */
package meldevel.gateway.subsystem.cluster.listener;

import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.component.StatusClassifier;
import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.GatewaySocket;
import meldevel.gateway.core.gw.SocketMessageChannel;
import meldevel.gateway.core.gw.TranslateTable;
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

public class ClusterSocketChannel extends SocketMessageChannel implements
		ClusterChannel {
	private static final Logger log = LoggerFactory
			.getLogger(ClusterSocketChannel.class);

	private final Lock lockWrite = new ReentrantLock();
	private final Lock lockRead = new ReentrantLock();
	/**
	 * Volatile because updateClientInfo may be called from other threads; it is true only between
	 * a successful serveLogin and the end of run.
	 */
	private volatile boolean bLogined = false;

	private SystemMonitorSS ss;

	private QueueIN queueIn;

	private BufferedInputStream bIn;
	/**
	 * Created in run before the login reply, and sendMessage dereferences it, so run must have
	 * started before any message is sent.
	 */
	private AvgCallsPerTimeCounter perfSend = null;

	private StatusClassifier statusClassifier;

	/**
	 * Leaves bIn and statusClassifier unset, so this instance cannot receive messages or classify
	 * errors.
	 */
	protected ClusterSocketChannel() {
		super();
	}

	public ClusterSocketChannel(Gateway gateway) throws Exception {
		super(gateway, null);
	}

	public ClusterSocketChannel(Gateway gateway, GatewaySocket sck)
			throws Exception {
		super(gateway, sck);
		// receiveMessage parses every incoming message from this buffer, so bytes read ahead for
		// one frame stay available for the next.
		bIn = new BufferedInputStream(sck.getInputStream());
		statusClassifier = gateway.getGatewayManager().getStatusClassifier();
	}

	@Override
	public void handleException(MessageContext msgContext, Exception e) {
		// Without a context there is no request to answer, so the error is only logged.
		if (msgContext == null) {
			ExceptionHelper.printStackTrace(this, new Exception(
					"Message context is null"));
			return;
		}
		String strError = decodeException(e);
		msgContext.setErrorDescription(strError);
		String strDescription = StringUtil.nvl(e.getMessage(), "");
		ClusterMessage msgResponse = new ClusterMessage();
		ClusterMessage msgRequest = (ClusterMessage) msgContext.getRequest();
		// Echoes the request's session, command and request id so the peer can match the error
		// reply to its request.
		if (msgRequest != null) {
			msgResponse.setParameter("session", msgRequest.getParameter("session"));
			msgResponse
					.setParameter("command", msgRequest.getParameter("command"));
			msgResponse.setParameter("requestid",
					msgRequest.getParameter("requestid"));
			msgResponse.setParameter("serverprotocol",
					msgContext.getProperty("serverprotocol"));
			msgResponse.setParameter("servercommand",
					msgContext.getServerCommand());
			msgResponse.setParameter("dspid", msgContext.getDispatcherID());
		} else {
			msgResponse.setParameter("session", "0");
			msgResponse.setParameter("command", "unknown");
			msgResponse.setParameter("requestid", "0");
		}
		// Carriage returns, newlines and tabs are removed before classifying, so a multi-line
		// exception message is matched as a single line.
		String str = StringUtil.replaceAll(strDescription.trim(), "\r", "");
		str = StringUtil.replaceAll(str, "\n", "");
		str = StringUtil.replaceAll(str, "\t", "");
		try
		{
			msgResponse.setParameter("status", String.valueOf(statusClassifier.classifyIntError(str, "")));
		}
		catch (Exception ex1)
		{
			msgResponse.setParameter("status", "-1");
		}
		// In every branch the reply message is strError; existing response content is only logged
		// for debugging.
		if(msgContext.getClientResponse() != null)
		{
			try
			{
				String strContent = msgContext.getClientResponse().getContent();
				log.debug("Exception occured after making response, the created response is {}", strContent);
				msgResponse.setParameter("message", strError);
			}
			catch (Exception ex)
			{
				//Content failed
				log.error("Fill error message", ex);
				msgResponse.setParameter("message", strError);
			}
		}
		else
		{
			msgResponse.setParameter("message", strError);
		}

		// Replaces any earlier response, so the context records the error reply that is actually
		// sent.
		msgContext.setClientResponse(msgResponse);

		// Status is already set here, so sendMessage leaves it as it is instead of copying the
		// context status.
		sendMessage(msgContext, msgResponse);
	}

	@Override
	public void close(int iReasonID, String strReasonDescription) {
		// Dropped before the base close so later reads cannot reach the stream.
		bIn = null;
		super.close(iReasonID, strReasonDescription);
	}

	@Override
	public void login(String strUserName, String strToken) throws Exception {
		// Open state and expiry are set before the token check, so a mismatched token still leaves
		// the channel open; serveLogin then closes it.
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
		lockRead.lock();
		try {
			// The constructor reads one whole message from bIn; the lock keeps two readers from
			// splitting a frame between them.
			ClusterMessage cm = new ClusterMessage(bIn);
			log.debug("Received message:{}", cm);
			return cm;
		} finally {
			lockRead.unlock();
		}
	}

	/**
	 * Returns true only after a successful connect reply has been sent. Any failure sends status
	 * "1" with an empty session, closes the channel as interrupted and returns false.
	 */
	protected boolean serveLogin() throws Exception {
		ClusterMessage msg = null;
		String strNode = null;
		try {
			msg = receiveMessage();
			strNode = (String) msg.getParameter("node");
			getGateway().logMonitor("Recept connect request from " + strNode);
			String strCommand = (String) msg.getParameter("command");
			// A message without "command" throws a NullPointerException here, which takes the same
			// failure path as a wrong command.
			if (strCommand.equals("connect")) {
				String strToken = (String) msg.getParameter("token");
				login(strNode, strToken);
			} else {
				throw new AppException("Invalid connect command");
			}
			// The success reply reuses the request object, adding status "0" and the session id
			// that login produced.
			msg.setParameter("status", "0");
			msg.setParameter("session", getSessionContext().mstrSessionID);
			sendMessage(null, msg);
			getGateway().logMonitor(
					"Accepted connect request from " + strNode + "-"
							+ getSessionContext().mstrSessionID);
			return true;
		} catch (Exception e) {
			log.error("Cluster login error", e);
			msg = new ClusterMessage();
			msg.setParameter("command", "connect");
			// If the read itself failed, strNode is still null, so the reply carries no node.
			msg.setParameter("node", strNode);
			msg.setParameter("status", "1");
			msg.setParameter("session", "");
			sendMessage(null, msg);
			close(CLIENT_CONNECTION_INTERRUPTED, e.getMessage());
		}
		return false;
	}

	@Override
	public void run() {
		bLogined = false;
		try {
			startReceiptMessage();

			// Set up before serveLogin because the login reply already goes through sendMessage;
			// it counts calls per second over samples of up to 10000 calls or 5000 ms.
			perfSend = new AvgCallsPerTimeCounter();
			perfSend.setTimePrecision(PerfUtils.TimePrecision.Sec);
			perfSend.setSampleSize(10000);
			perfSend.setSampleDuration(5000L);

			if (!serveLogin()) {
				return;
			}
			bLogined = true;

			// Expiry is refreshed after login, and the node gets the current system information
			// before any request is read.
			updateExpireTime();
			updateClientInfo();
			while (isOpen() && getGateway().getState() == Gateway.STATE_RUNNING) {
				ClusterMessage msgRequest = receiveMessage();
				if (msgRequest == null) {
					// A null read yields for 1 ms so the loop does not spin.
					Thread.sleep(1);
				} else {
					// The state is checked again after the read returns, so a message that arrives
					// during shutdown is dropped rather than processed.
					if (getGateway().getState() != Gateway.STATE_RUNNING) {
						break;
					}
					receivedMessage(null, msgRequest);
				}
			}

			close(CLIENT_CONNECTION_INTERRUPTED, "Unknown reason");
		} catch (SocketTimeoutException e) {
			// A read timeout closes as expired; other failures as interrupted.
			close(CLIENT_CONNECTION_EXPIRED, e.getMessage());
		} catch (IOException e) {
			close(CLIENT_CONNECTION_INTERRUPTED, e.getMessage());
		} catch (Exception e) {
			close(CLIENT_CONNECTION_INTERRUPTED, e.getMessage());
			ExceptionHelper.printStackTrace(this, e);
		} finally {
			bLogined = false;
			stopReceiptMessage();
			// If the gateway still holds a channel under this session id after the closes above,
			// another close is issued.
			if (getGateway().getChannel(getSessionID()) != null) {
				close(CLIENT_CONNECTION_INTERRUPTED, "");
			}
		}
	}

	@Override
	public void sendMessage(MessageContext ctx, GatewayMessage msg) {
		// Every call is counted, including messages that are dropped because the gateway is
		// stopping.
		perfSend.incrementCall();
		log.debug("Enter sendMessage:{}msg:{}", perfSend.getDisplayValue(), msg);
		try {
			// When the gateway is not running the message is dropped, but messageSent still
			// runs for the context.
			if (getGateway().getState() == Gateway.STATE_RUNNING) {
				ClusterMessage cMsg = (ClusterMessage) msg;
				// An error reply keeps the status handleException classified.
				if (ctx != null && cMsg.getParameter("status") == null) {
					cMsg.setParameter("status", ctx.getStatus());
				}
				// With no socket nothing is written and the send flag stays false, but messageSent
				// still runs for the context.
				if (getSocket() != null) {
					lockWrite.lock();
					try {
						OutputStream out = getSocket().getOutputStream();
						cMsg.store(out);
						out.flush();
					} finally {
						lockWrite.unlock();
					}
					msg.setSendFlag(true);
				}
				log.debug("Sent message:{}", msg);
			} else {
				log.debug("Gateway is stopping");
			}
			if (ctx != null) {
				messageSent(ctx);
			}
		} catch (Exception e) {
			log.error("Error when send message", e);
			try {
				log.debug("Re attach message to queue");
				// The context is put back on the outbound queue; if ctx is null or the attach
				// fails, the failure is only logged before the channel closes.
				getGatewayManager().getQueueOUT().attach(ctx);
			} catch (Exception e2) {
				log.debug("Attach message to queue failed");
			}
			close(CLIENT_CONNECTION_INTERRUPTED, e.getMessage());
		} finally {
			log.debug("Release sendMessage");
		}
	}

	@Override
	public String getProtocolName() {
		return "CLUSTER_GW";
	}

	@Override
	public Map getMappedValues(GatewayMessage gatewayMessage,
			TranslateTable table) {
		// Cluster messages carry no translated values, so every table lookup gets an empty map.
		return Collections.emptyMap();
	}

	@Override
	public void updateClientInfo(SystemInformation si, GatewayInformation gi,
			Vector vtServerSupported) {
		// Updates are skipped until login has finished, because the reply needs the session id.
		if (bLogined == false) return;
		ClusterMessage msg = new ClusterMessage();
		msg.setParameter("command", "updateSystemInfo");
		msg.setParameter("session", getSessionContext().mstrSessionID);
		msg.setParameter("status", "0");
		// These objects travel as system parameters inside the message rather than as plain string
		// parameters.
		msg._setSystemParameter("SystemInformation", si);
		msg._setSystemParameter("GatewayInformation", gi);
		msg._setSystemParameter("ServerSupported", vtServerSupported);
		sendMessage(null, msg);
	}

	public void updateClientInfo() {
		if (bLogined) {
			// The monitor subsystem and the inbound queue are looked up on first use and cached in
			// fields for later calls.
			if (ss == null) {
				ss = (SystemMonitorSS) getGatewayManager().getSubSystem(
						SystemMonitorSS.SUB_SYSTEM_NAME);
			}
			SystemInformation si = ss.getSystemInformation();
			GatewayInformation gi = ss.getGatewayInformation();
			if (queueIn == null) {
				queueIn = mgateway.getGatewayManager().getQueueIN();
			}
			Vector<INConnectionInfo> vtServerSupported = queueIn
					.getQueueKeyInfo();
			// Both information objects pass through ClusterListener.clearUnNecesseary before they
			// are sent to the node.
			si = ClusterListener.clearUnNecesseary(si);
			gi = ClusterListener.clearUnNecesseary(gi);
			updateClientInfo(si, gi, vtServerSupported);
		}
	}

	@Override
	public void attachMessage(MessageContext msg) throws Exception {
		// invoke runs before the attach time is reset and the context is queued, so queue timing
		// starts after invoke returns.
		invoke(msg);
		msg.resetAttachTime();
		if (queueIn == null) {
			queueIn = mgateway.getGatewayManager().getQueueIN();
		}
		queueIn.attach(msg);
	}

	@Override
	public void checkGatewayCommand(String strCommand) throws Exception {

	}

	@Override
	public String checkServerId(String strServerId) throws Exception {
		// Server ids are accepted unchanged.
		return strServerId;
	}

	@Override
	public void checkUserCommand(String strCommand) throws Exception {

	}

	@Override
	protected void processMessage(MessageContext msgContext, GatewayMessage msg)
			throws Exception {
		ClusterMessage msgRequest = (ClusterMessage) msg;
		String strRequestId = (String) msgRequest.getParameter("requestid");
		// The request id goes into the context before the keepalive branch, so even keepalives
		// carry it.
		msgContext.setRequestID(strRequestId);
		String strCommandLower = StringUtil.nvl(msgRequest
				.getParameter("command"), "").toLowerCase();
		String strCommandId = StringUtil.nvl(msgRequest.getParameter("cmdid"),
				"").toLowerCase();
		msgContext.setCommand(strCommandLower);
		msgContext.setCommandID(strCommandId);
		if (strCommandLower.equals("keepalive")) {
			// A keepalive is echoed back with status "0" and no session check; it is sent without
			// a context, so messageSent is not called.
			msgRequest.setParameter("status", "0");
			sendMessage(null, msgRequest);
		} else {
			String strSession = (String) msgRequest.getParameter("session");
			// The session must equal the id assigned at login; a missing or different one is
			// rejected before anything is queued.
			if (strSession == null
					|| !getSessionContext().mstrSessionID.equals(strSession)) {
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
			// Queued with the channel's message timeout; the reply returns later through
			// sendMessage with this context.
			attachMessage(msgContext, getMessageTimeout(), false);
		}
	}

}
