// Stand-in for the maker's library (com.meldevel.thread.counter.IntervalTimeCounter): each count()
// notifies the listeners with (name, message) once the expected time (ms) has passed since the last
// reset or notification.
package com.meldevel.thread.counter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntervalTimeCounter extends Counter {
	private final String mstrName;
	private final String mstrMessage;
	private final List<Notifier> mvtListener = new CopyOnWriteArrayList<Notifier>();
	private volatile long mlStart = System.currentTimeMillis();

	public IntervalTimeCounter(long lExpectedValue, String strName, String strMessage) {
		super(lExpectedValue);
		mstrName = strName;
		mstrMessage = strMessage;
	}

	public void addListener(Notifier n) {
		mvtListener.add(n);
	}

	public void resetCounter() {
		mlStart = System.currentTimeMillis();
	}

	@Override
	public void count() {
		super.count();
		if (mlExpectedValue <= 0 || mlLastCount - mlStart < mlExpectedValue)
			return;
		mlStart = mlLastCount;
		for (Notifier n : mvtListener)
			n.notify(mstrName, mstrMessage);
	}
}
