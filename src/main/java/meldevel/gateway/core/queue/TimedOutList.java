/*
 * Keeps a bounded list of item timestamps: putItem refuses new items at capacity, and checkExpired
 * drops items older than miTimeout milliseconds, freeing room.
 */
package meldevel.gateway.core.queue;

import java.util.Vector;

public class TimedOutList {
    private Vector<TimedOutItem> vtItem = new Vector<TimedOutItem>();
    private int miMaxSize;
    private int miTimeout;

    public TimedOutList(int iMaxSize, int iTimeout) {
        miMaxSize = iMaxSize;
        miTimeout = iTimeout;
    }

    public void putItem() throws TimedoutException {
        synchronized (vtItem) {
            if (vtItem.size() >= miMaxSize) {
                throw new TimedoutException("Max queue item");
            }
            vtItem.add(new TimedOutItem());
        }
    }

    public void checkExpired() {
        synchronized (vtItem) {
            if (vtItem.size() > 0) {
                long current = System.currentTimeMillis();
                // Walks backwards so removing index i does not shift the items still to visit.
                for (int i = vtItem.size() - 1; i >= 0; i--) {
                    TimedOutItem item = vtItem.get(i);
                    if (item == null) continue;
                    // A timeout of zero or less never expires items. With 5000, an item stamped at
                    // 1000 goes once the current time passes 6000.
                    if (miTimeout > 0) {
                        if (item.time + miTimeout < current) {
                            vtItem.remove(i);
                        }
                    }
                }
            }
        }
    }

    class TimedOutItem {
        public TimedOutItem() {
            time = System.currentTimeMillis();
        }

        long time;
    }
}
