package meldevel.gateway.management.data;

/**
 * Fixed-capacity FIFO of longs on a ring buffer; the oldest values are dropped first.
 * Not synchronized: callers lock the instance.
 */
public class LongQueue {
	private final long[] marrValue;
	private int miHead = 0;
	private int miSize = 0;

	public LongQueue(int iCapacity) {
		marrValue = new long[iCapacity];
	}

	// Appends, then drops the oldest values beyond iMaxSize (and beyond the capacity)
	public void add(long lValue, int iMaxSize) {
		if (miSize == marrValue.length)
			discard(1);
		marrValue[(miHead + miSize) % marrValue.length] = lValue;
		miSize++;
		if (miSize > iMaxSize)
			discard(miSize - iMaxSize);
	}

	public int size() {
		return miSize;
	}

	// Oldest first
	public long[] toArray() {
		long[] arr = new long[miSize];
		for (int i = 0; i < miSize; i++)
			arr[i] = marrValue[(miHead + i) % marrValue.length];
		return arr;
	}

	// Drops the iCount oldest values
	public void discard(int iCount) {
		int n = Math.max(0, Math.min(iCount, miSize));
		miHead = (miHead + n) % marrValue.length;
		miSize -= n;
	}
}
