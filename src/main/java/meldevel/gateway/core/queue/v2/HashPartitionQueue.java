/*
 * Holds messages in named partitions, each a LinkedBlockingQueue keyed by a string id.
 * createPartition must run for an id before enqueue can use it, and before dequeue or remove find
 * anything under it. enqueue stamps MDT and offers the message with a short wait, throwing when
 * the partition is full. dequeue polls and passes stale messages to onMessageTimedOut.
 * checkTimeout sweeps expired entries from each partition's head. The two remove methods drain one
 * partition or filter all of them through onRemoveMessage, and subclasses decide what these hooks
 * do.
 */
package meldevel.gateway.core.queue.v2;

import com.meldevel.queue.Attributable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HashPartitionQueue {
	public final static String MESSAGE_DATE = "MDT";

	/**
	 * Becomes each partition's capacity when the partition is created. A value of zero or less
	 * gives an unbounded partition.
	 */
	private int miQueueSize = 100;
	private int miTimeout = 30 * 1000;
	private Object mKey = null;

	private Map<String, BlockingQueue<Attributable>> queue = new ConcurrentHashMap<String, BlockingQueue<Attributable>>();

	public HashPartitionQueue(Object key) {
		mKey = key;
	}
	
	public void setMaxQueueSize(int iQueueSize) {
		miQueueSize = iQueueSize;
	}

	public int getMaxQueueSize() {
		return miQueueSize;
	}
	
	public void setTimeOut(int iTimeout) {
		miTimeout = iTimeout;
	}

	public void enqueue(String hashId, Attributable msg) throws Exception {

		
		BlockingQueue<Attributable> partitionQueue = queue.get(hashId);
		if(partitionQueue == null){
			// An unknown id throws instead of creating a partition.
			throw new Exception("Cannot find queue for key " + hashId);
		}
		
		

		// Fails at once on a full partition. With an unbounded partition, remainingCapacity is
		// Integer.MAX_VALUE, so this check never fails.
		if (miQueueSize >= 0 && partitionQueue.remainingCapacity() == 0) {
			throw new Exception("Maximum queue element (" + miQueueSize
					+ ") exceeded");
		}

		Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
		if (dt == null) {
			msg.setAttribute(MESSAGE_DATE, new Date());
		}

		// Waits up to 500 ms for room to free up. An interrupt propagates as an
		// InterruptedException.
		if (!partitionQueue.offer(msg, 500, TimeUnit.MILLISECONDS)) {
			throw new Exception("Maximum queue element (" + miQueueSize
					+ ") exceeded");
		}
	}

	public Attributable dequeue(String hashId) {

		BlockingQueue<Attributable> partitionQueue = queue.get(hashId);
		if(partitionQueue == null){
			return null;
		}
		
		// Returns at once for an empty partition. If another thread takes the last message after
		// this check, poll waits up to 1000 ms and then yields null.
		if (!partitionQueue.isEmpty()) {
			Attributable msg = null;
			try {
				msg = partitionQueue.poll(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				return null;
			}

			if (msg != null && miTimeout > 0) {
				Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
				// Example: a message stamped at 10,000 with a 30,000 timeout counts as expired
				// once the time passes 40,000.
				if ((dt.getTime() + miTimeout) < System.currentTimeMillis()) {
					// Timed out, need to call onMessageTimedOut
					msg = onMessageTimedOut(msg);
				} // if
			} // if

			return msg;
		}
		return null;
	}
	
	protected Attributable onMessageTimedOut(Attributable msg) {
		return msg;
	}
	
	public void onRemoveMessage(Attributable msg, Exception excReason) {
	}
	
	/**
	 * Keeps an existing partition with the same id (splits of one dispatcher share it). The
	 * capacity is the limit in force at this call.
	 */
	public void createPartition(int iHashId) {
		// Example: a limit of 100 gives capacity 100, and a limit of 0 or -1 gives an unbounded
		// partition.
		if(miQueueSize > 0){
			queue.putIfAbsent(String.valueOf(iHashId),
					new LinkedBlockingQueue<Attributable>(miQueueSize));
		}else{
			queue.putIfAbsent(String.valueOf(iHashId),
					new LinkedBlockingQueue<Attributable>());
		}
	}

	public int getQueueSize() {
		int size = 0;
		for (BlockingQueue<Attributable> q : queue.values()) {
			size += q.size();
		}
		return size;
	}
	
	public void remove(String hashId, Exception excp) {
		BlockingQueue<Attributable> partitionQueue = queue.get(hashId);
		if(partitionQueue == null){
			return ;
		}

		ArrayList<Attributable> list = new ArrayList<Attributable>();
		// The partition is emptied first, then the hooks run over the drained copy.
		partitionQueue.drainTo(list);
		for(Attributable attr : list){
			onRemoveMessage(attr, excp);
		}
	}
	
	

	public void clear() {
		for (BlockingQueue<Attributable> q : queue.values()) {
			q.clear();
		}
	}

	public void checkTimeout() {

		// A timeout of zero or less means nothing expires here.
		if (miTimeout <= 0) {// no time out
			return;
		}

		Iterator iter = queue.values().iterator();
		while (iter.hasNext()) {
			Queue<Attributable> q = (BlockingQueue<Attributable>) iter.next();
			if (q.isEmpty()) {
				continue;
			}

			long current = System.currentTimeMillis();
			// Only the head is examined. The sweep stops at the first head that has not expired,
			// even if an entry behind it carries an older stamp.
			synchronized (q) {
				while (!q.isEmpty()) {
					Attributable item = q.peek();
					if (item == null) {
						break;
					}

					Date dt = (Date) item.getAttribute(MESSAGE_DATE);
					
					// The boundary counts as expired here but not in dequeue. Example: a stamp of
					// 0, a timeout of 30,000 and a current time of 30,000 is removed here, while
					// dequeue would still return that message.
					if ((dt.getTime() + miTimeout) > current) {
						break;
					}

					// The return value is ignored here, so expiry is entirely up to
					// onMessageTimedOut. A message that a dequeue took meanwhile is left to that dequeue.
					if (q.remove(item))
						onMessageTimedOut(item);
				}
			}

		}//while
	}

	public void remove(Map mpIndex, Exception excp) {
		for (BlockingQueue<Attributable> q : queue.values()) {
			
			// n is captured first, so the filter visits each original element once. Kept items go
			// back to the tail, which keeps their relative order.
			int n = q.size();
			if(n>0){
				if(mpIndex == null || mpIndex.size() == 0){
					while (!q.isEmpty()){
						// A null or empty index removes everything, reporting each message with
						// excp.
						onRemoveMessage(q.poll(), excp);	
					}
				}else{
					for (int i = n; i > 0; i--) {
						Attributable item = q.poll();
						if (HashPartitionQueue.matchAttributes(item, mpIndex)) {
							onRemoveMessage(item, excp);
						}else{
							/*
							 * put back
							 */
							q.offer(item);
						}
					}
				}
			}
			
		}
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Static, so GatewayQueueIn can match a message against a key's attribute map. A null map
	 * matches everything. Null values and empty Strings are ignored. A List matches by containment
	 * or equality, and any other value must equal the attribute.
	 */
	public static boolean matchAttributes(Attributable msg, Map mpIndex) {
		if (mpIndex == null) {
			return true;
		}

		Iterator enm = mpIndex.keySet().iterator();
		Object objValue;
		Object obj;
		String strKey;

		while (enm.hasNext()) {
			strKey = enm.next().toString();
			objValue = mpIndex.get(strKey);
			if (objValue == null) {
				continue;
			}

			obj = msg.getAttribute(strKey);
			if (objValue instanceof List) {
				if (((List) objValue).indexOf(obj) < 0
						&& objValue != obj && !objValue.equals(obj)) {
					return false;
				}
			} else if (objValue instanceof String && objValue.equals("")) {
				continue;
			} else if (objValue != obj && !objValue.equals(obj)) {
				return false;
			}
		}

		return true;
	}

}
