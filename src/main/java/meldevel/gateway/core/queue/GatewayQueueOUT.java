package meldevel.gateway.core.queue;

import com.meldevel.queue.Attributable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.log.MessageContext;

/**
 * Outbound (reply) queue split into one MessageQueue per client channel session, the message's
 * "ICH" attribute. Each channel's receiver thread polls detach with its own session id.
 */
public class GatewayQueueOUT extends AbstractQueue implements QueueOUT {
	private static final Logger log = LoggerFactory.getLogger(GatewayQueueOUT.class);

	class MessageQueue extends VectorBoundedIndexedQueue {
		public MessageQueue(Object key) {
			super(key);
		}

		/**
		 * A reply nobody fetched in time is only logged; dequeue then hands out nothing.
		 */
		@Override
		protected Attributable onMessageTimedOut(Attributable msg) {
			getManager().getEvent().fireQueueOUTEvent(GWEvent.QUEUE_TIMEOUT, GatewayQueueOUT.this);
			dropMessage(msg, "Message time out in queue out");
			return null;
		}

		@Override
		public void onRemoveMessage(Attributable msg, Exception excReason) {
			getManager().getEvent().fireQueueOUTEvent(GWEvent.QUEUE_REMOVED, GatewayQueueOUT.this);
			dropMessage(msg, "Removed from queue out");
		}
	}

	private final Map<String, MessageQueue> mapQueue = new ConcurrentHashMap<String, MessageQueue>();

	public GatewayQueueOUT(GatewayManager gateway) {
		super(gateway);
	}

	/**
	 * Throws ChannelNotExisted when the session's channel is gone or closed, so that the caller
	 * can log the record itself.
	 */
	@Override
	public void attach(Attributable msg) throws Exception {
		MessageContext ctx = (MessageContext) msg;
		String strSessionId = (String) msg.getAttribute(MessageChannel.INDEX_CHANNEL);
		if (!isChannelAvailable(strSessionId)) {
			// the formatted message needs the request (ChannelNotExisted.toString)
			if (ctx.getRequest() == null)
				throw new ChannelNotExisted(ctx);
			throw new ChannelNotExisted(ctx, "Channel " + strSessionId + " does not exist");
		}
		MessageQueue queue = mapQueue.get(strSessionId);
		if (queue == null) {
			synchronized (mapQueue) {
				queue = mapQueue.get(strSessionId);
				if (queue == null) {
					queue = new MessageQueue(strSessionId);
					queue.setMaxQueueSize(getMaxQueueSize() > 0 ? getMaxQueueSize() : -1);
					queue.setTimeOut(getTimeOut());
					mapQueue.put(strSessionId, queue);
				}
			}
		}
		queue.enqueue(msg);
		getManager().getEvent().fireQueueOUTEvent(GWEvent.QUEUE_ATTACH, this);
	}

	/**
	 * The reason becomes the context's exception, so the channel answers through its exception
	 * handling. Never throws: an undeliverable message is logged.
	 */
	@Override
	public void attach(Attributable msg, Exception reason) {
		if (msg == null)
			return;
		MessageContext ctx = (MessageContext) msg;
		if (reason != null) {
			ctx.setException(reason);
			ctx.setStatus(MessageContext.STATUS_UNKNOWN);
		}
		try {
			attach(msg);
		} catch (ChannelNotExisted ex) {
			log.debug("attach: {}", ex.getMessage());
			dropMessage(msg, "Channel does not exist");
		} catch (Exception ex) {
			log.error("Cannot attach message to queue out", ex);
			dropMessage(msg, ex.getMessage());
		}
	}

	@Override
	public MessageContext detach(String strSessionId) {
		if (strSessionId == null)
			return null;
		MessageQueue queue = mapQueue.get(strSessionId);
		if (queue == null)
			return null;
		Attributable msg = queue.dequeue();
		if (msg == null)
			return null;
		getManager().getEvent().fireQueueOUTEvent(GWEvent.QUEUE_DETACH, this);
		return (MessageContext) msg;
	}

	/**
	 * Drops the session's queue with its pending replies (the channel has closed).
	 */
	@Override
	public void remove(String strSessionId) {
		if (strSessionId == null)
			return;
		MessageQueue queue = mapQueue.remove(strSessionId);
		if (queue != null)
			queue.remove(null, new Exception("[GW]Channel closed"));
	}

	@Override
	public void detachAll() {
		for (MessageQueue queue : mapQueue.values())
			queue.clear();
	}

	@Override
	public int getQueueSize() {
		int iSize = 0;
		for (MessageQueue queue : mapQueue.values())
			iSize += queue.getQueueSize();
		return iSize;
	}

	/**
	 * Also drops empty queues whose channel no longer exists.
	 */
	@Override
	public void checkTimedOut() {
		for (Map.Entry<String, MessageQueue> entry : mapQueue.entrySet()) {
			MessageQueue queue = entry.getValue();
			queue.checkTimeout();
			if (queue.getQueueSize() == 0 && !isChannelAvailable(entry.getKey()))
				mapQueue.remove(entry.getKey(), queue);
		}
	}

	@Override
	public String getName() {
		return "GW_QUEUE_OUT";
	}

	@Override
	public String getQueueInfo(boolean removeNullSize) {
		StringBuilder buf = new StringBuilder();
		for (MessageQueue queue : mapQueue.values()) {
			int i = queue.getQueueSize();
			if (i <= 0 && removeNullSize)
				continue;
			buf.append(queue.mKey.toString()).append(":").append(i).append("\r\n");
		}
		return buf.toString();
	}

	@Override
	public String toString() {
		return "QueueOUT:" + getQueueSize();
	}

	private boolean isChannelAvailable(String strSessionId) {
		if (strSessionId == null || strSessionId.length() == 0)
			return false;
		MessageChannel channel = getManager().getMessageChannel(strSessionId);
		return channel != null && !channel.isClosed();
	}

	/**
	 * A reply that will never reach its client still goes to the transaction log, unless the
	 * channel already handled (and logged) it.
	 */
	private void dropMessage(Attributable msg, String strReason) {
		if (!(msg instanceof MessageContext))
			return;
		MessageContext ctx = (MessageContext) msg;
		log.warn("Reply not delivered ({}): {}", strReason, ctx);
		if (!ctx.isProcessed() && !ctx.isNoLog() && getManager().getLogger() != null)
			getManager().getLogger().attachLogRecord(ctx);
	}
}
