/*
 * Base worker that takes messages from the gateway's inbound queue and passes them to
 * dispatchMessage, an empty hook for subclasses, until its manager closes. It registers as a queue
 * key when it starts and, on exit, unregisters and removes itself from the manager, which lets the
 * manager start a replacement. Responses go to the outbound queue.
 */
package meldevel.gateway.core.flow;

import com.meldevel.queue.Attributable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueOUT;

public class DefaultFlowThread implements FlowProcessor {
	private static final Logger log = LoggerFactory.getLogger(DefaultFlowThread.class);

	protected DefaultFlowManager mdispatcherManager;
	protected GatewayManager mgatewayManager;
	private QueueIN queueIN;
	private QueueOUT queueOUT;
	private Map mpAttributes = new HashMap();
	private int miIdleInterval;

	protected DefaultFlowThread(DefaultFlowManager mgr) {
		mdispatcherManager = mgr;
		mgatewayManager = mgr.getGatewayManager();
		// The queues are fetched once here, so the worker keeps the ones the gateway manager had
		// at construction.
		queueIN = mgatewayManager.getQueueIN();
		queueOUT = mgatewayManager.getQueueOUT();
	}

	public boolean isOpen() {
		return getDispatcherManager().isOpen();

	}

	protected MessageContext detachMessage() {
		return queueIN.detach(this);
	}

	@Override
	public void run() {
		try {
			queueIN.addQueueKey(this);
			// The loop ends only when the manager closes or an exception escapes; either way the
			// finally block releases the queue key and the manager slot.
			while (isOpen()) {
				MessageContext msgContext = detachMessage();
				if (msgContext == null || msgContext.isProcessed()) {
					// For no message or one already processed, sleeps miIdleInterval milliseconds,
					// which stays 0 until setIdleInterval is called.
					Thread.sleep(miIdleInterval);
				} else {
					dispatchMessage(msgContext);
				}
			}
		} catch (Exception e) {
			log.error(GWUtil.decodeException(e), e);
		} finally {
			try {
				queueIN.removeQueueKey(this);
				getDispatcherManager().removeInstance(this);
			} catch (Exception e) {
				log.error("release dispatcher resources", e);
			}
		}
	}

	protected void dispatchMessage(MessageContext msgContext) {
	}

	protected void attachResponseMessage(MessageContext ctx) throws Exception {
		queueOUT.attach(ctx);
	}

	protected void attachResponseMessage(MessageContext ctx, Exception e) {
		// Status becomes 1 only when both an error and a context are present, and this happens
		// before queuing.
		if (e != null && ctx != null) {
			ctx.setStatus("1");
		}
		queueOUT.attach(ctx, e);
	}

	public DefaultFlowManager getDispatcherManager() {
		return mdispatcherManager;
	}

	public GatewayManager getGatewayManager() {
		return mgatewayManager;
	}

	public void clearAttributes() {
		mpAttributes.clear();
	}

	@Override
	public Map getAttributes() {
		return mpAttributes;
	}

	@Override
	public boolean validate(Attributable msg) {
		if (!(msg instanceof MessageContext))
			return false;
		return true;
	}

	@Override
	public List getKeysId() {
		return null;
	}

	@Override
	public List<INConnectionInfo> getKeysInfo() {
		return null;
	}

	@Override
	public boolean shouldNotify() {
		return true;
	}

	@Override
	public void interrupt() {
		
	}

	public void setIdleInterval(int iIdleInterval) {
		miIdleInterval = iIdleInterval;
	}
}
