/*
 * Routes inbound gateway messages into one MessageQueue per id. Each MessageQueue is split into
 * partitions named by the hash code of a dispatcher key's attribute map. addQueueKey registers a
 * QueueInKey under each of its ids and creates the queues and partitions it needs. attach picks
 * the queue from the message's IRI attribute, finds the first registered key that matches, and
 * enqueues into that key's partition. detach takes from the calling key's partition.
 * removeQueueKey drops a key, and once a queue has no keys left it fails that queue's messages.
 * Expired and removed messages are sent to the manager's QUEUE_OUT with an error. Reject flags
 * block attach altogether.
 */
package meldevel.gateway.core.queue.v2;

import com.meldevel.queue.Attributable;
import com.meldevel.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.queue.AbstractQueue;
import meldevel.gateway.core.queue.INConnectionInfo;
import meldevel.gateway.core.queue.QueueEventListener;
import meldevel.gateway.core.queue.QueueIN;
import meldevel.gateway.core.queue.QueueInKey;

public class GatewayQueueIn extends AbstractQueue implements QueueIN {
	private static Logger log = LoggerFactory.getLogger(GatewayQueueIn.class);

	/**
	 * getQueue and getQueueKeyCount look queues up by String. A message can therefore only reach a
	 * queue registered under a String id equal to its IRI value.
	 */
	private final Map<Object, MessageQueue> mapQueue = new ConcurrentHashMap<Object, MessageQueue>();
	/**
	 * Per-id capacity overrides, read only when addQueueKey first creates a queue for that id.
	 * Queues that already exist keep their limit.
	 */
	private Map mpServerQueueSize = new HashMap();

	private List<QueueEventListener> eventList = new CopyOnWriteArrayList<QueueEventListener>();

	/**
	 * Maps each reject code to its reason. rejectReason holds one of these values for attach to
	 * check quickly.
	 */
	private final Map<Integer, String> mapReject = new ConcurrentHashMap<Integer, String>();
	private String rejectReason = null;

	/**
	 * mvtKey lists the dispatcher keys registered for this id. Partitions stay in place when an
	 * individual key leaves.
	 */
	class MessageQueue extends HashPartitionQueue {
		private CopyOnWriteArrayList<QueueInKey> mvtKey = new CopyOnWriteArrayList<QueueInKey>();

		public MessageQueue(Object key) {
			super(key);
		}

		/**
		 * Returns null so that dequeue hands nothing out for this message. A MessageContext is
		 * instead sent to QUEUE_OUT with a time-out error, and any other message is simply
		 * dropped. checkTimeout ignores the returned value.
		 */
		protected Attributable onMessageTimedOut(Attributable msg) {
			if (msg instanceof MessageContext) {
				getManager().getEvent().fireQueueINEvent(
						GWEvent.QUEUE_TIMEOUT, GatewayQueueIn.this);
				getManager()
						.getQueueOUT()
						.attach(msg,
								new Exception("[GW]Message time out"));
			} // if
			return null;
		}

		/**
		 * Only removals that come with a reason are reported and sent to QUEUE_OUT. clear and
		 * removals with a null reason discard messages without notice.
		 */
		public void onRemoveMessage(Attributable msg, Exception excReason) {
			if (excReason != null) {
				if (msg instanceof MessageContext) {
					getManager().getEvent().fireQueueINEvent(
							GWEvent.QUEUE_REMOVED, GatewayQueueIn.this);
					getManager().getQueueOUT().attach(msg, excReason);
				} // if
			} // if
		}
	}

	public void addQueueKey(QueueInKey qk) {
		log.debug("addQueueKey : {}", qk);
		MessageQueue queue;

		List vtKeysId = qk.getKeysId();
		// A key with no ids changes nothing and fires no queue-changed event.
		if (vtKeysId == null || vtKeysId.size() <= 0) {
			return;
		}

		int iLen = vtKeysId.size();
		Object obj;
		String strQueueSize;
		for (int i = 0; i < iLen; i++) {
			obj = vtKeysId.get(i);
			queue = mapQueue.get(obj);

			if (queue == null) {
				queue = new MessageQueue(obj);
				strQueueSize = StringUtil.nvl(
						mpServerQueueSize.get(obj), "");

				// Example: with overrides {"7":"50"}, queue 7 gets capacity 50. An override such
				// as "abc", or no override at all, keeps getMaxQueueSize().
				int iQueueSize = getMaxQueueSize();
				if (!strQueueSize.equals("")) {
					try {
						iQueueSize = Integer.parseInt(strQueueSize);
					} catch (Exception ex) {
					}
				}
				queue.setMaxQueueSize(iQueueSize);
				// The timeout is copied into the queue only when it is created.
				queue.setTimeOut(getTimeOut());

				// A dispatcher registering the same new id at the same time keeps the queue put first.
				MessageQueue queuePrev = mapQueue.putIfAbsent(obj, queue);
				if (queuePrev != null)
					queue = queuePrev;
			}

			queue.mvtKey.add(qk);
			// Keys with equal attribute maps share one partition. That partition's capacity is the
			// queue limit at the time the partition was first created.
			queue.createPartition(qk.getAttributes().hashCode());
		}

		if (qk.shouldNotify()) {
			fireQueueChanged();
		}
	}

	public Vector getQueueKey() {
		Vector vtReturn = new Vector();
		synchronized (vtReturn) {
			for (Object key : mapQueue.keySet()) {
				vtReturn.add(key);
			}
		}
		return vtReturn;
	}

	public Vector<INConnectionInfo> getQueueKeyInfo() {
		MessageQueue queue;
		QueueInKey qk;
		List vt;
		Vector<INConnectionInfo> vtReturn = new Vector<INConnectionInfo>();

		Collection<MessageQueue> queues = mapQueue.values();
		for (Iterator<MessageQueue> it = queues.iterator(); it.hasNext();) {
			queue = it.next();
			vt = queue.mvtKey;
			for (int i = 0; i < vt.size(); i++) {
				qk = (QueueInKey) vt.get(i);
				vtReturn.addAll(qk.getKeysInfo());
			}
		}

		return vtReturn;
	}

	/**
	 * The IRI attribute picks the queue. A message without it has no queue, and attach then
	 * rejects it.
	 */
	private MessageQueue getQueue(Attributable msg) {
		String strServerId = (String) msg
				.getAttribute("IRI");
		return strServerId == null ? null : mapQueue.get(strServerId);
	}

	private ReentrantLock lockRemove = new ReentrantLock();

	public void removeQueueKey(QueueInKey qk) {
		Exception ex = new Exception(
				"[GW]No dispatcher available to serve your request");

		List vtKeysId;
		MessageQueue queue;
		Object obj;
		log.debug("Enter removeQueueKey");

		try {
			log.debug("Get list vtKeyId");
			vtKeysId = qk.getKeysId();
			if (vtKeysId == null || vtKeysId.size() <= 0) {
				return;
			}

			try {
				for (int i = 0; i < vtKeysId.size(); i++) {
					obj = vtKeysId.get(i);

					log.debug("R:getQueue");
					queue = mapQueue.get(obj);
					if (queue == null) {
						continue;
					}

					log.debug("R:QueueRemoveKey");

					// Remove queueKey
					queue.mvtKey.remove(qk);
					// Once the last key is gone the queue leaves the map first, so no new message
					// can reach it. Every partition, also those of keys that left before, is then
					// drained with a "no dispatcher" error.
					if (queue.mvtKey.size() == 0) {
						// No Queue QueueKey remove all messages of queue
						mapQueue.remove(obj);
						// The cast selects the Map overload. With a null map, every partition is
						// drained with the "no dispatcher" error.
						queue.remove((Map) null, ex);
						queue = null;
					}
					log.debug("R:QueueRemoveKey");
				} // for i
			} finally {

				log.debug("Notify");
				// This sits in finally, so listeners are told even when the loop over ids throws.
				if (qk.shouldNotify()) {
					fireQueueChanged();
				}
			}
		} finally {
			log.debug("Release removeQueueKey");
		}
	}

	/**
	 * Returns the partition id of the first key whose attributes match. If that key's validate
	 * fails, it returns -1 without trying later keys. Example: keys A{T:"x"} then B{}, and a
	 * message with T=x that A rejects, gives -1.
	 */
	public int isQueueKeyAvailable(Attributable msg) {
		QueueInKey qk;
		MessageQueue queue;

		log.debug("Detecting queue for message...");
		queue = getQueue(msg);

		if (log.isDebugEnabled()) {
			log.debug("Queue for message : {}", queue);
		}

		if (queue != null) {
			for (int iIndex = 0; iIndex < queue.mvtKey.size(); iIndex++) {
				qk = queue.mvtKey.get(iIndex);
				if (MessageQueue.matchAttributes(msg, qk.getAttributes())) {
					if (qk.validate(msg)) {
						return qk.getAttributes().hashCode();
					} else {
						return -1;
					}
				} // if
			} // for i

			return -1;
		} else {
			return -1;
		}
	}

	public void attach(Attributable msg) throws Exception {
		// Any reject flag refuses the message before routing is attempted.
		String strReason = getRejectReason();
		if (strReason != null && strReason.length() > 0) {
			throw new Exception("[GW]" + strReason);
		}
		log.debug("Attach Message : {}", msg);
		int hashId = isQueueKeyAvailable(msg);
		if (hashId == -1) {
			throw new Exception(
					"[GW]No dispatcher available to serve your request");
		}

		MessageQueue queue = getQueue(msg);
		// QUEUE_ATTACH fires before enqueue, so it fires even when enqueue throws because the
		// partition is full.
		getManager().getEvent().fireQueueINEvent(
				GWEvent.QUEUE_ATTACH, this);
		// The id is passed as text, matching the String.valueOf form that createPartition stored.
		queue.enqueue(String.valueOf(hashId), msg);
	}

	public int getQueueKeyCount(int iServerId) {
		// A numeric id is converted to its String form to find the queue.
		MessageQueue queue = mapQueue.get(String.valueOf(iServerId));
		if (queue == null) {
			return 0;
		} else {
			return queue.mvtKey.size();
		}
	}

	public MessageContext detach(QueueInKey qk) {
		List vtKeysId = qk.getKeysId();
		if (vtKeysId == null || vtKeysId.size() <= 0) {
			return null;
		}

		// Ids are tried in the key's order, and the first one that yields a message wins.
		for (int i = 0; i < vtKeysId.size(); i++) {
			Object obj = vtKeysId.get(i);
			MessageQueue queue = mapQueue.get(obj);
			if (queue == null) {
				continue;
			}

			// An expired message comes back as null, because onMessageTimedOut returns null. The
			// loop then goes on to the key's next id.
			Attributable attr = queue.dequeue(String.valueOf(qk.getAttributes()
					.hashCode()));
			if (attr != null) {
				getManager().getEvent().fireQueueINEvent(
						GWEvent.QUEUE_DETACH, this);
				return (MessageContext) attr;
			}
		}
		return null;
	}

	public void removeMessage(Properties prt) {
		removeMessage(prt, null);
	}

	public String toString() {
		return "QueueIN:" + getQueueSize();
	}

	public void detachAll() {
		MessageQueue queue;

		Iterator iter = mapQueue.values().iterator();
		while (iter.hasNext()) {
			queue = (MessageQueue) iter.next();
			// clear bypasses onRemoveMessage, so the queued messages are dropped without any error
			// reply.
			queue.clear();
		}
	}

	/**
	 * Replaces all overrides at once. Only queues created after this call use them.
	 */
	public void setMaxQueueSize(Map mpServerQueueSize) {
		this.mpServerQueueSize.clear();
		if (mpServerQueueSize != null)
			this.mpServerQueueSize.putAll(mpServerQueueSize);
	}

	public GatewayQueueIn(GatewayManager gateway) {
		super(gateway);
	}

	public void addQueueListener(QueueEventListener lsn) {
		// Adding a listener that is already registered does nothing.
		if (!eventList.contains(lsn)) {
			eventList.add(lsn);
		}
	}

	public void removeQueueListener(QueueEventListener lsn) {
		if (eventList.contains(lsn)) {
			eventList.remove(lsn);
		}
	}

	protected void fireQueueChanged() {
		QueueEventListener lsn;
		for (int i = 0; i < eventList.size(); i++) {
			lsn = eventList.get(i);
			lsn.queueChanged(this);
		}
	}

	/**
	 * The sum of every partition size at the moment each one is read.
	 */
	public int getQueueSize() {
		MessageQueue queue;
		int iSize = 0;

		Collection<MessageQueue> queues = mapQueue.values();
		for (Iterator<MessageQueue> it = queues.iterator(); it.hasNext();) {
			queue = it.next();
			iSize += queue.getQueueSize();
		}

		return iSize;
	}

	public void checkTimedOut() {
		MessageQueue queue;

		Iterator iter = mapQueue.values().iterator();
		while (iter.hasNext()) {
			queue = (MessageQueue) iter.next();
			queue.checkTimeout();
		} // while
	}

	public String getName() {
		return "GW_QUEUE_IN";
	}

	public String getQueueInfo(boolean removeNullSize) {
		// Always empty, whatever removeNullSize is.
		return "";
	}

	public void removeMessage(Properties prt, Exception reason) {
		MessageQueue queue;
		Iterator iter = mapQueue.values().iterator();
		while (iter.hasNext()) {
			queue = (MessageQueue) iter.next();
			// Properties is a Map, so the attribute-filter overload runs. Empty properties drain
			// every partition of every queue.
			queue.remove(prt, reason);
		} // while
	}

	/**
	 * The first reason stays in force. Adding further codes does not replace it while any flag
	 * remains.
	 */
	public void addRejectFlag(int iCode, String reason) {
		mapReject.put(iCode, reason);
		if (rejectReason == null)
			rejectReason = reason;
	}

	/**
	 * Example: add 1 "A", then add 2 "B", and the reason is "A". Remove 1 and the reason becomes
	 * "B". Remove 2 and the reason is null, so attach accepts again.
	 */
	public void removeRejectFlag(int iCode) {
		mapReject.remove(iCode);
		if (mapReject.size() == 0) {
			rejectReason = null;
		} else {
			rejectReason = mapReject.values().iterator().next();
		}
	}

	public String getRejectReason() {
		return rejectReason;
	}

	public boolean isRejectBy(int iCode) {
		return mapReject.containsKey(iCode);
	}
}
