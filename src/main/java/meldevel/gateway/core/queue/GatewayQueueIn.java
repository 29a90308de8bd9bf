/*
 * Routes incoming messages into per-id sub-queues and serves them to registered keys. addQueueKey
 * creates a MessageQueue for each id in a QueueInKey and records the key on it. removeQueueKey
 * drops the key, and once a sub-queue has no keys left it is unmapped and its pending messages are
 * failed. attach checks the reject flags, finds the sub-queue from the message's "IRI" attribute,
 * requires a matching key that validates the message, then enqueues it. detach hands the caller
 * the first message that matches a key's attributes. Messages that time out or are removed with a
 * reason are passed to the manager's queue OUT together with an exception.
 */
package meldevel.gateway.core.queue;

import com.meldevel.queue.Attributable;
import com.meldevel.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.core.GWEvent;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.log.MessageContext;

public class GatewayQueueIn extends AbstractQueue implements QueueIN {
    private static Logger log = LoggerFactory.getLogger(GatewayQueueIn.class);

    /**
     * Sub-queue for one id; mvtKey holds every QueueInKey registered under that id, and the
     * sub-queue is unmapped when mvtKey becomes empty.
     */
    class MessageQueue extends VectorBoundedIndexedQueue {
        private Vector<QueueInKey> mvtKey = new Vector<QueueInKey>(); //danh sach cac queuekey lien quan toi queue nay

        public MessageQueue(Object key) {
            super(key);
        }

        @Override
        protected Attributable onMessageTimedOut(Attributable msg) {
            // Only MessageContext messages are reported: each fires QUEUE_TIMEOUT and goes to
            // queue OUT with a timeout exception.
            if (msg instanceof MessageContext) {
                getManager().getEvent().fireQueueINEvent(GWEvent.QUEUE_TIMEOUT, GatewayQueueIn.this);
                GatewayQueueIn.this.getManager().getQueueOUT().attach(msg, new Exception("[GW]Message time out"));
            }
            return null;
        }

        @Override
        public void onRemoveMessage(Attributable msg, Exception excReason) {
            // A removal without a reason is not forwarded, so removeMessage(prt) drops messages
            // silently while removeQueueKey's removal reaches queue OUT.
            if (excReason != null && msg instanceof MessageContext) {
                getManager().getEvent().fireQueueINEvent(GWEvent.QUEUE_REMOVED, GatewayQueueIn.this);
                GatewayQueueIn.this.getManager().getQueueOUT().attach(msg, excReason);
            }
        }
    }

    @Override
    public void addQueueKey(QueueInKey qk) {
        log.debug("addQueueKey : {}", qk);
        List vtKeysId = qk.getKeysId();
        // A key with no ids registers nothing and fires no notification.
        if (vtKeysId == null || vtKeysId.size() <= 0) {
            return;
        }
        int iLen = vtKeysId.size();
        for (int i = 0; i < iLen; i++) {
            Object obj = vtKeysId.get(i);
            MessageQueue queue = mapQueue.get(obj);
            if (queue == null) {
                queue = new MessageQueue(obj);
                String strQueueSize = StringUtil.nvl(mpServerQueueSize.get(obj), "");
                int iQueueSize = getMaxQueueSize();
                if (!strQueueSize.equals("")) {
                    try {
                        iQueueSize = Integer.parseInt(strQueueSize);
                    } catch (Exception ex) {
                    }
                }
                queue.setMaxQueueSize(iQueueSize);
                queue.setTimeOut(getTimeOut());
                // A dispatcher registering the same new id at the same time keeps the queue put first.
                MessageQueue queuePrev = mapQueue.putIfAbsent(obj, queue);
                if (queuePrev != null) queue = queuePrev;
            }
            // Vector.add keeps duplicates, so registering the same key twice needs two
            // removeQueueKey calls before the sub-queue can go.
            queue.mvtKey.add(qk);
        }
        if (qk.shouldNotify()) {
            fireQueueChanged();
        }
    }

    @Override
    public Vector getQueueKey() {
        Vector vtReturn = new Vector();
        for (Object key : mapQueue.keySet()) {
            vtReturn.add(key);
        }
        return vtReturn;
    }

    @Override
    public Vector<INConnectionInfo> getQueueKeyInfo() {
        Vector<INConnectionInfo> vtReturn = new Vector<INConnectionInfo>();
        for (MessageQueue queue : mapQueue.values()) {
            Vector<QueueInKey> vt = queue.mvtKey;
            for (int i = 0; i < vt.size(); i++) {
                QueueInKey qk = vt.get(i);
                if (qk != null) {
                    vtReturn.addAll(qk.getKeysInfo());
                }
            }
        }
        return vtReturn;
    }

    /**
     * The "IRI" attribute is cast to String, so only String ids in mapQueue can match; a
     * non-String attribute throws ClassCastException.
     */
    protected MessageQueue getQueue(Attributable msg) {
        String strServerId = (String) msg.getAttribute("IRI");
        return strServerId == null ? null : mapQueue.get(strServerId);
    }

    public GatewayQueueIn(GatewayManager gateway) {
        super(gateway);
    }

    /**
     * Serialises removeQueueKey calls with each other; addQueueKey does not take this lock.
     */
    private ReentrantLock lockRemove = new ReentrantLock();

    @Override
    public void removeQueueKey(QueueInKey qk) {
        lockRemove.lock();
        try {
            List vtKeysId = qk.getKeysId();
            if (vtKeysId == null || vtKeysId.size() <= 0)
                return;
            try {
                for (int i = 0; i < vtKeysId.size(); i++) {
                    Object obj = vtKeysId.get(i);
                    MessageQueue queue = mapQueue.get(obj);
                    if (queue != null) {
                        queue.mvtKey.removeElement(qk);
                        if (queue.mvtKey.size() == 0) {
                            mapQueue.remove(obj);
                            queue.remove(null, new Exception("[GW]No dispatcher available to serve your request"));
                            queue = null;
                        }
                    }
                }
            } finally {
                // Notification sits in finally so it fires even if the loop throws; the early
                // return for a key without ids skips it.
                if (qk.shouldNotify()) {
                    fireQueueChanged();
                }
            }
        } finally {
            lockRemove.unlock();
        }
    }

    @Override
    public int isQueueKeyAvailable(Attributable msg) {
        log.debug("Detecting queue for message...");
        MessageQueue queue = getQueue(msg);
        if (log.isDebugEnabled())
            log.debug("Queue for message : {}", queue);
        if (queue != null) {
            for (int iIndex = 0; iIndex < queue.mvtKey.size(); iIndex++) {
                QueueInKey qk = queue.mvtKey.elementAt(iIndex);
                if (queue.matchAttributes(msg, qk.getAttributes())) {
                    return qk.validate(msg) ? 1 : -1;
                }
            }
        }
        return -1;
    }

    @Override
    public void attach(Attributable msg) throws Exception {
        // Any non-empty reject reason refuses every message before routing.
        String strReason = getRejectReason();
        if (strReason != null && strReason.length() > 0) {
            throw new Exception("[GW]" + strReason);
        }
        log.debug("Attach Message : {}", msg);
        if (isQueueKeyAvailable(msg) == -1) {
            throw new Exception("[GW]No dispatcher available to serve your request");
        }
        // Looked up again because removeQueueKey may unmap the sub-queue after the availability
        // check.
        MessageQueue queue = getQueue(msg);
        if (queue == null) {
            throw new Exception("[GW]No dispatcher available to serve your request");
        }
        getManager().getEvent().fireQueueINEvent(GWEvent.QUEUE_ATTACH, this);
        queue.enqueue(msg);
    }

    /**
     * The int server id is turned into its String form to match the map keys; returns 0 when no
     * sub-queue exists.
     */
    public int getQueueKeyCount(int iServerId) {
        MessageQueue queue = mapQueue.get(String.valueOf(iServerId));
        if (queue == null)
            return 0;
        return queue.mvtKey.size();
    }

    @Override
    public MessageContext detach(QueueInKey qk) {
        List vtKeysId = qk.getKeysId();
        if (vtKeysId != null && vtKeysId.size() > 0) {
            for (int i = 0; i < vtKeysId.size(); i++) {
                Object obj = vtKeysId.get(i);
                MessageQueue queue = mapQueue.get(obj);
                if (queue != null) {
                    Attributable attr = queue.dequeue(qk.getAttributes());
                    if (attr != null) {
                        getManager().getEvent().fireQueueINEvent(GWEvent.QUEUE_DETACH, this);
                        return (MessageContext) attr;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }


    @Override
    public void removeMessage(Properties prt) {
        removeMessage(prt, null);
    }

    @Override
    public void removeMessage(Properties prt, Exception reason) {
        // Applies the property filter to every sub-queue.
        Iterator iter = mapQueue.values().iterator();
        while (iter.hasNext()) {
            MessageQueue queue = (MessageQueue) iter.next();
            queue.remove(prt, reason);
        }
    }
    /**
     * True as soon as any sub-queue reports availability for the properties.
     */
    public boolean isAvailable(Properties prt) {
        Iterator iter = mapQueue.values().iterator();
        while (iter.hasNext()) {
            MessageQueue queue = (MessageQueue) iter.next();
            if(queue.isAvailable(prt)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "QueueIN:" + getQueueSize();
    }
    //------remove All----------------------------
    @Override
    public void detachAll() {
        // Empties each sub-queue; the sub-queues and their key registrations stay in place.
        Iterator iter = mapQueue.values().iterator();
        while (iter.hasNext()) {
            MessageQueue queue = (MessageQueue) iter.next();
            queue.clear();
        }
    }

    /**
     * Per-id size overrides, read only when addQueueKey creates a sub-queue; existing sub-queues
     * keep their sizes.
     */
    private Map mpServerQueueSize = new HashMap();

    @Override
    public void setMaxQueueSize(Map mpServerQueueSize) {
        this.mpServerQueueSize.clear();
        if (mpServerQueueSize != null) {
            this.mpServerQueueSize.putAll(mpServerQueueSize);
        }
    }

    /**
     * Listeners, kept free of duplicates by the contains checks below.
     */
    private Vector<QueueEventListener> eventList = new Vector<QueueEventListener>();

    @Override
    public void addQueueListener(QueueEventListener lsn) {
        if (!eventList.contains(lsn)) {
            eventList.add(lsn);
        }
    }

    @Override
    public void removeQueueListener(QueueEventListener lsn) {
        if (eventList.contains(lsn)) {
            eventList.remove(lsn);
        }
    }

    /**
     * Called synchronously from addQueueKey and removeQueueKey.
     */
    protected void fireQueueChanged() {
        for (QueueEventListener lsn : eventList) {
            lsn.queueChanged(this);
        }
    }

    @Override
    public int getQueueSize() {
        int iSize = 0;
        for (MessageQueue queue : mapQueue.values()) {
            iSize += queue.getQueueSize();
        }
        return iSize;
    }

    @Override
    public void checkTimedOut() {
        Iterator iter = mapQueue.values().iterator();
        while (iter.hasNext()) {
            MessageQueue queue = (MessageQueue) iter.next();
            queue.checkTimeout();
        }
    }

    @Override
    public String getName() {
        return "GW_QUEUE_IN";
    }

    @Override
    public String getQueueInfo(boolean removeNullSize) {
        StringBuilder buf = new StringBuilder();
        Iterator iter = mapQueue.values().iterator();
        while (iter.hasNext()) {
            MessageQueue queue = (MessageQueue) iter.next();
            int i = queue.getQueueSize();
            if (i <= 0 && removeNullSize) continue;
            buf.append(queue.mKey.toString()).append(":").append(i).append("\r\n");
        }
        return buf.toString();
    }

    /**
     * Maps id to sub-queue; ConcurrentHashMap lets the loops above iterate while keys are added or
     * removed without ConcurrentModificationException.
     */
    private final Map<Object, MessageQueue> mapQueue = new ConcurrentHashMap<Object, MessageQueue>();
    /**
     * Maps reject code to reason; rejectReason caches one of these reasons for attach.
     */
    private final Map<Integer, String> mapReject = new ConcurrentHashMap<Integer, String>();
    private String rejectReason = null;

    @Override
    public void addRejectFlag(int iCode, String reason) {
        mapReject.put(iCode, reason);
        if (rejectReason == null) rejectReason = reason;
    }

    @Override
    public void removeRejectFlag(int iCode) {
        mapReject.remove(iCode);
        if (mapReject.size() == 0) {
            rejectReason = null;
        } else {
            rejectReason = mapReject.values().iterator().next();
        }
    }

    @Override
    public String getRejectReason() {
        return rejectReason;
    }

    @Override
    public boolean isRejectBy(int iCode) {
        return mapReject.containsKey(iCode);
    }
}
