/*
 * Keeps Attributable messages in one list with a size limit. enqueue stamps a message with an MDT
 * date if it has none, and refuses it when the list is full. dequeue takes either the head or the
 * first message whose attributes match an index map, and passes a stale message through
 * onMessageTimedOut. checkTimeout sweeps the list for expired messages, and remove drains all or
 * matching messages through onRemoveMessage. Subclasses override these two hooks, and the methods
 * that check and then remove hold the list's monitor while they work.
 */
package meldevel.gateway.core.queue;

import com.meldevel.queue.Attributable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorBoundedIndexedQueue {

	private final static Logger log = LoggerFactory
			.getLogger(VectorBoundedIndexedQueue.class);
	/**
	 * enqueue checks this limit. A negative value disables it, and zero makes every enqueue fail,
	 * because a size is always at least 0.
	 */
	private int miQueueSize = 100;
	/**
	 * Age in milliseconds after which a message counts as expired. At zero or less, dequeue and
	 * checkTimeout skip expiry entirely.
	 */
	private int miTimeout = 30 * 1000;
	public final static String MESSAGE_DATE = "MDT";
	private List vtData = new CopyOnWriteArrayList();
	protected Object mKey = null;

	public VectorBoundedIndexedQueue(Object key) {
		mKey = key;
	}

	public int getMaxQueueSize() {
		return miQueueSize;
	}

	public void setMaxQueueSize(int iQueueSize) {
		miQueueSize = iQueueSize;
	}

	public int getQueueSize() {
		return vtData.size();
	}

	public void enqueue(Attributable msg) throws Exception {
		// Example: with a limit of 100 and 100 stored, the 101st enqueue throws and the list is
		// unchanged.
		if (miQueueSize >= 0 && getQueueSize() >= miQueueSize) {
			throw new Exception("Maximum queue element (" + miQueueSize
					+ ") exceeded");
		}

		// A date the message already carries is kept, so the message's age counts from that date
		// and not from this call.
		Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
		if (dt == null) {
			msg.setAttribute(MESSAGE_DATE, new Date());
		}
		vtData.add(msg);
	}

	public Attributable dequeue() {
		return dequeue(null);
	}

	public void checkTimeout() {
		// A cheap check done without the lock. It is repeated inside the lock because another
		// thread may empty the list in between.
		if (getQueueSize() < 1) {
			return;
		}

		synchronized (vtData) {
			if (getQueueSize() < 1) {
				return;
			}

			Attributable msg;
			long current = System.currentTimeMillis();
			Date dt;

			// Walks from the end so that removing index i does not shift any element still to be
			// visited.
			for (int i = vtData.size() - 1; i >= 0; i--) {
				msg = (Attributable) vtData.get(i);

				if (msg != null && miTimeout > 0) {
					dt = (Date) msg.getAttribute(MESSAGE_DATE);
					// Example: a message stamped at 1,000 with a 30,000 timeout expires once
					// current passes 31,000. A message with no MDT date would fail here, and
					// enqueue is what sets one.
					if ((dt.getTime() + miTimeout) < current) {
						// Timed out, need to call onMessageTimedOut
						vtData.remove(i);
						onMessageTimedOut(msg);
					} // if
				} // if
			} // for
		}
	}

	public Attributable dequeue(Map mpIndex) {
		if (getQueueSize() < 1) {
			return null;
		}

		synchronized (vtData) {
			if (getQueueSize() < 1) {
				return null;
			}

			Object obj;
			Attributable msg = null;
			Date dt;

			// A null or empty index takes the oldest message, giving FIFO order. Otherwise the
			// earliest matching message wins.
			if (mpIndex == null || mpIndex.size() == 0) {
				msg = (Attributable) vtData.remove(0);
			} else {
				for (int i = 0; i < vtData.size(); i++) {
					obj = vtData.get(i);
					if (matchAttributes((Attributable) obj, mpIndex)) {
						msg = (Attributable) vtData.remove(i);
						break;
					}
				}
			}

			// An expired message has already left the list. The hook's result is what gets
			// returned, so a subclass can make this method return null.
			if (msg != null && miTimeout > 0) {
				dt = (Date) msg.getAttribute(MESSAGE_DATE);
				if ((dt.getTime() + miTimeout) < new Date().getTime()) {
					// Timed out, need to call onMessageTimedOut
					msg = onMessageTimedOut(msg);
				} // if
			} // if

			return msg;
		}
	}

	public boolean isAvailable(Map mpIndex) {
		if (getQueueSize() < 1) {
			return false;
		}

		synchronized (vtData) {
			if (getQueueSize() < 1) {
				return false;
			}

			Object obj;

			// With no index, any stored message counts as available.
			if (mpIndex == null || mpIndex.size() == 0) {
				return true;
			} else {
				for (int i = 0; i < vtData.size(); i++) {
					obj = vtData.get(i);
					if (matchAttributes((Attributable) obj, mpIndex)) {
						return true;
					}
				}
			}
		}

		return false;

	}

	public void remove(Map mpIndex, Exception excp) {
		if (getQueueSize() < 1) {
			return;
		}

		synchronized (vtData) {
			if (getQueueSize() < 1) {
				return;
			}

			Object obj;
			Attributable msg = null;

			// With no index, every message is removed. Each one is reported with excp, working
			// from the newest back to the oldest.
			if (mpIndex == null || mpIndex.size() == 0) {
				for (int i = vtData.size() - 1; i >= 0; i--) {
					obj = vtData.remove(i);
					onRemoveMessage((Attributable) obj, excp);
				}
			} else {
				for (int i = vtData.size() - 1; i >= 0; i--) {
					obj = vtData.get(i);
					if (matchAttributes((Attributable) obj, mpIndex)) {
						vtData.remove(i);
						onRemoveMessage((Attributable) obj, excp);
					}
				}
			}
		}
	}

	public void clear() {
		vtData.clear();
	}

	public void onRemoveMessage(Attributable msg, Exception excReason) {
	}

	protected Attributable onMessageTimedOut(Attributable msg) {
		return msg;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		List<?> copyVtData = new ArrayList();
		copyVtData.addAll(vtData);

		buf
				.append(mKey.toString())
				.append(":")
				.append(copyVtData.size());

		return buf.toString();
	}

	public void setTimeOut(int iTimeout) {
		miTimeout = iTimeout;
	}

	/**
	 * A null map matches everything. An entry whose value is null, or an empty String, is ignored.
	 * A List value matches when it contains the attribute or equals it. Any other value must equal
	 * the attribute. Example: {T:""} matches any message.
	 */
	public boolean matchAttributes(Attributable msg, Map mpIndex) {
		if (mpIndex == null) {
			return true;
		}

		Iterator enm = mpIndex.keySet().iterator();
		Object objValue;
		Object obj;
		String strKey;

		while (enm.hasNext()) {
			// The value is looked up again by the key's string form, not by the original key
			// object.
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
