// Stand-in for the maker's library (com.meldevel.thread.counter.Counter): a liveness counter that
// remembers when it was last counted; the expected value is the longest gap allowed (ms).
package com.meldevel.thread.counter;

public class Counter {
	protected long mlExpectedValue;
	protected volatile long mlLastCount = System.currentTimeMillis();

	public Counter(long lExpectedValue) {
		mlExpectedValue = lExpectedValue;
	}

	public void count() {
		mlLastCount = System.currentTimeMillis();
	}

	public long getExpectedValue() {
		return mlExpectedValue;
	}
}
